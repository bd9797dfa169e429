/*
 * Fills a DisplayMetrics from the default display of the window service, returning null when the
 * context gives no window manager.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class Devices {
	
	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		if (windowManager == null) {
			return null;
		} else {
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(metrics);
			
			return metrics;
		}
	}
}
