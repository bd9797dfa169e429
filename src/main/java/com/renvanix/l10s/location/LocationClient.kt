/*
 * Gets one device location through the fused location provider and reports it to an
 * OnLocationClientListener. start first checks for fine or coarse permission, then requests a
 * current fix at balanced-power priority. If that fix is null or fails, it falls back to the last
 * known location, and onFailure is called only when the fallback also yields nothing. A separate
 * static helper checks whether the location settings satisfy the same priority, and falls back to
 * the state of the providers.
 */
package com.renvanix.l10s.location

import android.Manifest.permission
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.CancellationTokenSource
import com.renvanix.l10s.common.Logger

class LocationClient(
    private val context: Context,
    private val callback: OnLocationClientListener
) {

    interface OnLocationClientListener {
        fun onSuccess(location : Location)
        fun onFailure()
    }

    interface OnLocationSettingListener {
        fun onFinishCheck(enabled:Boolean, e: Exception? = null)
    }

    private val fusedLocationProviderClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    private val cancellationTokenSource = CancellationTokenSource()

    companion object {
        private const val TAG = "LocationClient"

        // start and checkLocationSettings share this priority, so the settings check tests the
        // same accuracy level that start later requests.
        private const val LOCATION_REQUEST_PRIORITY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

        /**
         * 位置サービスの設定状態を確認する
         */
        @JvmStatic
        fun checkLocationSettings(activity: Activity, listener: OnLocationSettingListener) {
            val request = LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LOCATION_REQUEST_PRIORITY))

            LocationServices.getSettingsClient(activity)
                .checkLocationSettings(request.build())
                .addOnSuccessListener {
                    listener.onFinishCheck(true)
                }
                .addOnFailureListener {
                    // 確認に失敗した場合はプロバイダの有効状態で判定する
                    val isEnabled = isProviderEnabled(activity)
                    // If a provider is enabled, the listener gets true with no exception.
                    // Otherwise the settings-client exception is handed on with false.
                    if (isEnabled) {
                        listener.onFinishCheck(true)
                    } else {
                        listener.onFinishCheck(false, it)
                    }
                }
        }

        // Returns true when either the network or the GPS provider is on. For example, GPS off and
        // network on gives true.
        private fun isProviderEnabled(context: Context): Boolean {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return listOf(
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER
            ).any { provider ->
                manager.isProviderEnabled(provider)
            }
        }
    }

    /**
     * 位置情報取得開始
     */
    fun start() {
        Logger.d(TAG, "LocationClient:start()")
        // If neither fine nor coarse permission is granted, the method returns without calling
        // onSuccess or onFailure, so the listener hears nothing.
        if (ActivityCompat.checkSelfPermission(context, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(context, permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        // The result arrives later on the task listeners, not as a return value, so callers must
        // wait for the callback.
        fusedLocationProviderClient.getCurrentLocation(LOCATION_REQUEST_PRIORITY, cancellationTokenSource.token)
            .addOnSuccessListener { location : Location? ->
                if (location != null) {
                    Logger.d(TAG, "getCurrentLocation():$location")
                    callback.onSuccess(location)
                } else {
                    // A successful request can still yield a null location, so that case takes the
                    // same fallback as a failure.
                    getLastLocation()
                }
            }
            .addOnFailureListener {
                Logger.d(TAG, "getCurrentLocation():Failure")
                getLastLocation()
            }
    }

    /**
     * This is the last step of start. A null result and a failed task both end in onFailure.
     */
    private fun getLastLocation() {
        fusedLocationProviderClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null) {
                    Logger.d(TAG, "lastLocation:$location")
                    callback.onSuccess(location)
                } else {
                    Logger.d(TAG, "lastLocation:Failure")
                    callback.onFailure()
                }
            }
            .addOnFailureListener {
                Logger.d(TAG, "lastLocation:Failure")
                callback.onFailure()
            }
    }
}
