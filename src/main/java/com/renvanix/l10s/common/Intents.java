package com.renvanix.l10s.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class Intents {

	private Intents() {
	}

	/**
	 * The system settings screen that shows this app's details, where its permissions are granted.
	 */
	public static Intent openAppSettings(Context context) {
		return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + context.getPackageName()));
	}
}
