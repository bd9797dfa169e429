/*
 * Static helpers: MD5 as lowercase hex, a Cookie request header taken from the WebView cookie
 * store, a compact local timestamp with its UTC offset, and the default display height.
 */
package com.renvanix.l10s.common;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class Utility {

    // MD5 hashing
    public static String md5(byte byteStr[]) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(byteStr);

            byte tmpDigest[] = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int idx = 0; idx < tmpDigest.length; idx++)
            {
                // Masking keeps negative bytes from sign-extending, and values below 0x10 get a
                // leading 0, so byte 0x0a becomes "0a" and every digest is 32 characters. Any
                // exception yields "".
                int intVal = tmpDigest[idx] & 0xff;
                if (intVal < 0x10)
                    sb.append("0");
                sb.append(Integer.toHexString(intVal));
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    // MD5 hashing
    public static String md5(String strValue) {
        // Encodes with the platform default charset before hashing.
        return md5(strValue.getBytes());
    }

    // create cookie header
    public static Header createHeader(Context context, String url)
    {
        // The sync manager is created before the cookie store is read; null comes back when no
        // cookie exists for url, so callers must handle a missing header.
        CookieSyncManager.createInstance(context);

        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);

        if (cookie != null) {
            return new BasicHeader("Cookie", cookie);
        }

        return null;
    }

    public static String getATFDate(Date date) {
        // Formats local time in the default zone as 15 characters (date, literal T, time),
        // followed by the 5-character offset built below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.JAPAN);
        String result = sdf.format(date);

        TimeZone tz = TimeZone.getDefault();
        // Appends the offset as ±HHMM. +9 h gives "+0900"; −3:30 gives "-03" plus abs(−30), so
        // "-0330". The offset at that date includes daylight saving.
        String offsetText = String.format("%1$+03d", tz.getOffset(date.getTime()) / 3600000) + String.format("%1$02d", Math.abs((tz.getOffset(date.getTime()) % (3600000)) / 60000));


        result += offsetText;

        return result;
    }

    public static int getDisplayHeightPixels(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Height in pixels of the default display, as reported by getMetrics.
        return metrics.heightPixels;
    }
}
