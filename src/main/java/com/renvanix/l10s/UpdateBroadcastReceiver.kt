/*
 * Restarts periodic location updates after this app is updated. When the package-replaced
 * broadcast arrives, it starts LocationUpdateWorker only if the worker is not already running and
 * the stored autoGPS setting is on.
 */
package com.renvanix.l10s

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.renvanix.l10s.common.Logger
import com.renvanix.l10s.common.UtilProf
import com.renvanix.l10s.work.LocationUpdateWorker

class UpdateBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.d(TAG, "UpdateBroadcastReceiver")
        context ?: return
        when (intent?.action) {
            // アプリがアップデートされたタイミング
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // Checking isWorking first means the worker is never started a second time when it
                // is already running.
                if (LocationUpdateWorker.isWorking(context)) {
                    Logger.d(TAG, "定期位置情報取得 動作中")
                } else {
                    val prof = UtilProf(context)
                    // If autoGPS is off, nothing is started and the broadcast is ignored.
                    if (prof.autoGPS) {
                        Logger.d(TAG, "定期位置情報取得 開始")
                        LocationUpdateWorker.start(context)
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "LocationUpdateWorker"
    }
}
