/*
 * Starts BgService with the action "start" when the device finishes booting, and ignores any other
 * broadcast or a null intent.
 */
package com.renvanix.l10s.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.renvanix.l10s.service.BgService;

/**
 * Android OS起動完了時に、BGサービスを起動させるブロードキャストクラス
 */
public class MainActivityStartar extends BroadcastReceiver {
    private static final String TAG = "MainActivityStartar";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if ( TextUtils.equals(action, Intent.ACTION_BOOT_COMPLETED) ) {
            Intent sIntent = new Intent(context, BgService.class);
            sIntent.setAction("start");
            // From Android 8 a background start needs startForegroundService, and BgService then
            // calls startForeground in onStartCommand.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                context.startForegroundService( sIntent );
            }
            else {
                context.startService( sIntent );
            }
        }
    }
}
