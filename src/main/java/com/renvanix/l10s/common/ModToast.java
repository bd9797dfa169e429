/*
 * Shows short toasts: centred, at the platform's default position, or centred only in debug
 * builds.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.renvanix.l10s.BuildConfig;

/**
 *　Toast表示ユーティリティ
 */
public class ModToast {
	// TOAST(画面の真ん中)出力
	public static final void center( Context context, String text ){
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		// Centres the toast with no offset; bottom leaves the gravity unset, so the default
		// position applies there.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	// TOAST(画面の下の方)出力
	public static final void bottom( Context context, String text ){
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	// TOAST(画面の真ん中)出力をデバッグだけにしたい場合用 debugかどうかによってON/OFFする
	public static final void debug( Context context, String text ){
		if(BuildConfig.DEBUG) {
			Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
}
