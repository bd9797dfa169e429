/*
 * Derives one hashed device identifier from the first non-empty source among the subscriber ID,
 * the Wi-Fi MAC address and the Android ID, hashed with MD5. Each private lookup returns null when
 * its source is unavailable, which makes getHashDevid fall through to the next source. The class
 * also exposes the OS release, a fixed app version string, the device model and the SIM operator
 * name.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UtilDeviceId {


    /**
     * Device Idを取得
     *
     * @return Device ID
     */
    @SuppressWarnings("deprecation")
    private static String getDeviceId(Context ctx) {

        // On Q and later no subscriber ID is read, and the null makes the caller try the Wi-Fi
        // MAC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null;

        String deviceId = null;

        try {

            TelephonyManager telephonyManager = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) return null;

            // Exceptions from this call, such as a missing permission, are logged and null is
            // returned.
            deviceId = telephonyManager.getSubscriberId();

        } catch (Exception e) {
            DebugLog.e("util ::: catch Exception : " + e);
        }

        return deviceId;
    }

    /**
     * MD5ハッシュしたDevice ID を取得
     *
     * @return deviceId hash
     */
    public static String getHashDevid(Context ctx) {
        String plainDevid;

        // デバイスID
        plainDevid = getDeviceId(ctx);

        if (TextUtils.isEmpty(plainDevid)) {
            // WiFiのMACアドレス
            plainDevid = getWifiMac(ctx);

            if (TextUtils.isEmpty(plainDevid)) {
                // AndroidID
                plainDevid = getRawAndroidId(ctx);
            }
        }

        // null only when all three sources are empty.
        if (TextUtils.isEmpty(plainDevid)) return null;

        // md5
        return md5(plainDevid);
    }

    /**
     * MD5ハッシュIDを返す
     *
     * @return md5 hash
     */
    private static String md5(String str) {
        if (str == null) {
            return null;
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        // Uses the platform default charset; the 16-byte digest goes to BinaryHexConverter.
        digest.update(str.getBytes());

        return BinaryHexConverter.bytesToHexString(digest.digest());
    }

    /**
     * WiFiのMACアドレスを取得
     */
    private static String getWifiMac(Context context) {
        if (context == null) return null;

        WifiManager wifiMan = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiMan == null) return null;

        WifiInfo wifi = wifiMan.getConnectionInfo();

        if (wifi == null) return null;

        String mac = wifi.getMacAddress();

        // 02:00:00:00:00:00 is the fixed value newer Android versions report instead of the real
        // address, so it is treated as absent and the Android ID is used.
        if (mac == null || "02:00:00:00:00:00".equals(mac)) {
            return null;
        }
        return mac;
    }

    /**
     * Return AndroidID raw data.
     */
    private static String getRawAndroidId(Context context) {
        if (context == null)
            return null;

        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Return AndroidID.
     *
     * @return md5 hash
     */
    static String getAndroidId(Context context) {
        // null when context is null, because md5 passes null through.
        return md5(getRawAndroidId(context));
    }

    public static String getOsVer() {
        return Build.VERSION.RELEASE;
    }

    public static String getAppVer() {
        return "2.0.20";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSimOperator(Context context) {
        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // Falls back to "unknown" when there is no telephony service or the name is null.
        if(tm != null && tm.getSimOperatorName() != null){
            return tm.getSimOperatorName();
        }
        return "unknown";
    }
}
