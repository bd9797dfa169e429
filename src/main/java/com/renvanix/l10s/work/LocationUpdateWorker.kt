/*
 * Keeps a stored latitude and longitude fresh by running a location fix inside WorkManager jobs.
 * start() asks WorkManager whether the unique work "LocationPeriodicWork" is enqueued or running;
 * if not, it schedules that work every 60 minutes, and if so it only queues a one-off run whose
 * input data carries the one-time flag. Each run, periodic or one-off, goes through doWork, which
 * starts a LocationClient whose success callback saves the fix through UtilProf. stop() cancels
 * only the periodic unique work, and the permission check compares the granted permissions against
 * a set chosen by OS version.
 */
package com.renvanix.l10s.work

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.renvanix.l10s.common.Logger
import com.renvanix.l10s.common.UtilProf
import com.renvanix.l10s.location.LocationClient
import com.renvanix.l10s.model.PermissionSet
import java.util.concurrent.TimeUnit

/**
 * 位置情報を更新するワーカー.
 */
class LocationUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {

    /**
     * The LocationClient is only started here and success is returned right away, so the run's
     * result never depends on whether a fix arrives or fails.
     */
    override fun doWork(): Result {
        val context = applicationContext
        // 単発起動か (入力データ LocationOneTimeWork). ログ出力にのみ利用.
        val isOneTime = inputData.getBoolean(ONETIME_WORK_KEY, false)

        Logger.d(TAG, ">>>>>>>>>> doWork(): onetime=$isOneTime")
        LocationUpdateWorkerLog.addLog(context, "doWork(): onetime=%s", isOneTime)

        LocationClient(context, object : LocationClient.OnLocationClientListener {
            // The coordinates are saved first, so the stored value is updated even if the logging
            // calls after it fail.
            override fun onSuccess(location: Location) {
                updateLocation(context, location)
                Logger.d(TAG, "LocationClient: lat=${location.latitude}, lon=${location.longitude}")
                LocationUpdateWorkerLog.addLog(
                        context, "%f / %f", location.latitude, location.longitude)
            }

            override fun onFailure() {
                Logger.d(TAG, "LocationClient: Failure")
                LocationUpdateWorkerLog.addLog(context, "Failure")
            }
        }).start()

        return Result.success()
    }

    private fun updateLocation(context: Context, location: Location) {
        UtilProf(context).updateLatLon(location, 0)
    }

    companion object {
        private val TAG = LocationUpdateWorker::class.java.simpleName

        /** バックグラウンド位置情報取得に必要な権限リスト. バージョンによっても権限は異なる. */
        @JvmField
        val BACKGROUND_LOCATION_BY_VERSION = when {
            // R is tested before Q because every device on R or later also satisfies the Q test;
            // for example SDK 30 gets the OS11 set, 29 the background set and 28 the plain
            // location set. The set is fixed once, when the companion is first loaded.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // OS11 以上.
                PermissionSet.BACKGROUND_LOCATION_OS11_OR_ABOVE
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                // OS10.
                PermissionSet.BACKGROUND_LOCATION
            }
            else -> {
                PermissionSet.LOCATION
            }
        }

        /** 定期的に取得を行う際のワーク名. */
        private const val PERIODIC_WORK_NAME = "LocationPeriodicWork"
        /** 単発で取得を行うときに入力データに設定するキー. */
        private const val ONETIME_WORK_KEY = "LocationOneTimeWork"
        /** 定期起動間隔(分). */
        private const val PERIODIC_INTERVAL_MINUTES = 60L

        /**
         * 指定のコンテキストに於いて利用に必要な権限が許可されているかチェックします.
         * @param context コンテキスト
         * @return true=許可されている
         */
        @JvmStatic
        fun isPermissionGranted(context: Context): Boolean {
            // The result is true only if every permission in the version's set is granted; an
            // empty set would also yield true.
            return with(BACKGROUND_LOCATION_BY_VERSION) {
                permissions.all {
                    ActivityCompat.checkSelfPermission(context, it) ==
                            PackageManager.PERMISSION_GRANTED
                }
            }
        }

        /**
         * まず常時位置情報を取得中か確認します.
         * 取得中でない場合は、ワーカーによる定期取得を開始します.
         * 取得中の場合は、ワーカーでワンタイムで位置情報を取得し更新リクエストするのみです.
         * @param context コンテキスト
         */
        @JvmStatic
        fun start(context: Context) {
            Logger.d(TAG, "start()")
            val workManager = WorkManager.getInstance(context)
            // Enqueuing the periodic work again with REPLACE would cancel the existing schedule,
            // so while it is enqueued or running only an extra one-off fix is queued.
            if (isWorking(workManager)) {
                Logger.d(TAG, "単発起動開始")
                startOneTimeWork(workManager)
            } else {
                Logger.d(TAG, "定期起動開始")
                startPeriodicWork(workManager)
            }
        }

        /**
         * ワーカーによる常時位置取得を停止します.
         * @param context コンテキスト
         */
        @JvmStatic
        fun stop(context: Context) {
            Logger.d(TAG, "stop()")
            val workManager = WorkManager.getInstance(context)
            // Cancellation is attempted only when the periodic work is enqueued or running.
            if (isWorking(workManager)) {
                val operation = workManager.cancelUniqueWork(PERIODIC_WORK_NAME)
                Logger.d(TAG, "cancelUniqueWork() : ${operation.result}")
            } else {
                Logger.d(TAG, "動作中でない")
            }
        }

        /**
         * ワーカーによる位置取得が動作中か取得します.
         * @param context コンテキスト
         * @return true=動作中
         */
        @JvmStatic
        fun isWorking(context: Context): Boolean {
            val workManager = WorkManager.getInstance(context)
            return isWorking(workManager)
        }

        /**
         * get() blocks the calling thread until WorkManager answers. Any state other than RUNNING
         * or ENQUEUED, or no work under the name at all, gives false.
         */
        private fun isWorking(workManager: WorkManager): Boolean {
            val workInfos =
                    workManager.getWorkInfosForUniqueWork(PERIODIC_WORK_NAME).get()
            return workInfos.any {
                (it.state == WorkInfo.State.RUNNING) || (it.state == WorkInfo.State.ENQUEUED)
            }
        }

        private fun startOneTimeWork(workManager: WorkManager) {
            // The flag is read back in doWork only for its log lines.
            val data = Data.Builder().putBoolean(ONETIME_WORK_KEY, true).build()
            // This is a plain enqueue rather than unique work, so each call adds another one-off
            // request.
            workManager.enqueue(
                    OneTimeWorkRequest
                            .Builder(LocationUpdateWorker::class.java)
                            .setInputData(data)
                            .build())
        }

        private fun startPeriodicWork(workManager: WorkManager) {
            val workRequest: PeriodicWorkRequest =
                    PeriodicWorkRequest
                            .Builder(
                                    LocationUpdateWorker::class.java,
                                    PERIODIC_INTERVAL_MINUTES,
                                    TimeUnit.MINUTES)
                            .build()

            // This is only reached when nothing under the name is enqueued or running, so REPLACE
            // here only supersedes a finished or cancelled entry.
            workManager.enqueueUniquePeriodicWork(
                    PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, workRequest)
        }
    }
}
