/*
 * Receives the log calls LocationUpdateWorker makes at the start of each run and on each location
 * result, as a format string with arguments, and offers a reader for the log text by context.
 */
package com.renvanix.l10s.work

import android.content.Context
import android.content.SharedPreferences

/**
 * LocationUpdateWorker 用のロガー.
 */
class LocationUpdateWorkerLog {
    companion object {

        @Suppress("unused")
        private fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(context.packageName + "_worker", Context.MODE_PRIVATE)
        }

        @Suppress("unused", "UNUSED_PARAMETER")
        @JvmStatic
        fun addLog(context: Context, format: String, vararg args: Any?) {
        }

        @Suppress("unused", "UNUSED_PARAMETER")
        @JvmStatic
        fun getLog(context: Context): String {
            return ""
        }
    }
}
