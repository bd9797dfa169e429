/*
 * Reports the OS release and API level from Build, the app's versionName through PackageManager,
 * and the SIM operator name through TelephonyManager. The last two need the constructor's Context
 * and fall back to "" and "unknown" respectively when it is null or the lookup fails.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class UtilApkInfo {
    private static final String UNKNOWN = "unknown";
    private Context context = null;

    public UtilApkInfo(Context context) {
        this.context = context;
    }

    /**
     * AndroidOSのバージョン取得
     *
     * @return AndroidOSのバージョン
     */
    public String getAndroidVer() {
        return Build.VERSION.RELEASE;
    }

    /**
     * AndroidOSのAPIレベルを取得
     *
     * @return AndroidOSのAPIレベル
     */
    public int getAndroidAPILevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * 貧弱端末か判別
     *
     * @return 貧弱端末の場合true
     */
    public boolean isPoorDevice() {
        // True only below API 14 (Ice Cream Sandwich); any newer level gives false.
        if (getAndroidAPILevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * アプリのバージョンを取得.
     */
    public String getApkVersion() {
        // "" is returned when context is null, package info is null or the package is not found;
        // otherwise versionName is returned as given.
        String result = "";
        if (context == null) return result;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (packageInfo == null) return result;
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //パッケージ情報が取れない場合は次の処理へ
        }

        return result;
    }

    /**
     * Returns the SIM operator name, or "unknown" when there is no context, no telephony service,
     * a null or empty name, or any exception during the lookup.
     */
    public String getNetworkType() {
        String networkType = UNKNOWN;
        if (context == null) return networkType;
        try {
            TelephonyManager tm = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return networkType;
            }
            String simOperator = tm.getSimOperatorName();
            if (simOperator == null || simOperator.equals("")) {
                return networkType;
            }
            networkType = simOperator;
        } catch (Exception exp) {
            return networkType;
        }
        return networkType;
    }


}
