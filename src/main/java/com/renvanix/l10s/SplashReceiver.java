/*
 * Receives a broadcast and starts SplashActivity in a new task, passing on its "akey" extra
 * together with a restore flag set to true.
 */
package com.renvanix.l10s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvanix.l10s.activity.SplashActivity;
import com.renvanix.l10s.common.DebugLog;

public class SplashReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String _action = intent.getAction();
		String _akey = intent.getStringExtra("akey");
		DebugLog.e("SplashReceiver ::: _akey received");
		Intent splashIntent = new Intent(context, SplashActivity.class);
    	// NEW_TASK is required because the receiver's context is not an activity.
    	splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	splashIntent.putExtra("akey", _akey);
    	splashIntent.putExtra("restore", true); // 復元フラグを付けて起動
		context.startActivity(splashIntent);
	}
}
