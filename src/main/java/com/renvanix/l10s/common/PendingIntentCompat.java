package com.renvanix.l10s.common;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Android 12 から PendingIntent に FLAG_IMMUTABLE または FLAG_MUTABLE が必須となったため
 * 当アプリでは必ず FLAG_IMMUTABLE にする。
 */
public class PendingIntentCompat {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private PendingIntentCompat() {}

    /**
     * flags に FLAG_IMMUTABLE を付与した値を返す。
     * その際、Android のバージョンが 12 以降でない場合はフラグを付与しない。
     * @param flags PendingIntent のフラグ (FLAG_IMMUTABLE を付与しないフラグを指定する事)
     * @return flags に FLAG_IMMUTABLE を付与した値
     */
    public static int addFlagImmutable(int flags) {
        // Android 12 (S) requires FLAG_IMMUTABLE or FLAG_MUTABLE, so it is added only from S
        // onward. Below S the flags are returned unchanged: 0 stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flags | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return flags;
        }
    }
}
