package com.renvanix.l10s.common;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilConvert {
    private static final String TAG = "UtilConvert";
    public static final int MAX_INT_DIGIT = 1000000000;

    private UtilConvert() {
    }

    /**
     * NDIdをNotifyIdにする.
     *
     * @param ndid NDID
     * @return NotifyId if the value greater than MAX_INT_DIGIT
     */
    public static int convertNDIdtoNotifyId(String ndid) {
        //NDIDからunixtimeは取得できないので 日時だけをparseして転換
        if (TextUtils.isEmpty(ndid)) {
            return 0;
        }
        // Keeps only digits and parses the leading yyyyMMddHHmmss in the default time zone. Gives
        // 0 for empty or unparsable input.
        ndid = ndid.replaceAll("[^0-9]", "");
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
        Date date;
        try {
            date = df.parse(ndid);
        } catch (ParseException e) {
            return 0;
        }
        long unixtime = date.getTime();
        unixtime = unixtime / 1000;
        // The cast binds before %, so the long is narrowed to int first. Example: 1700000000
        // seconds gives 700000000.
        return (int) unixtime % MAX_INT_DIGIT;
    }

    /**
     * convert unixtime to NotifyId.
     *
     * @param unixtime time value . ms ; 13 digits , s ; 10 digits
     * @return NotifyId if the value greater than MAX_INT_DIGIT
     */
    public static int converUnixTimetoNotifyId(long unixtime) {
        if (unixtime == 0) {
            return 0;
        }
        // Modulo first, then narrowing, so a millisecond time keeps its low nine digits. Input 0
        // returns 0.
        return (int) (unixtime % MAX_INT_DIGIT);
    }

    /**
     * Returns null for null or unparsable input instead of throwing.
     */
    public static Long toLong( String value ) {
        if ( value == null ) {
            return null;
        }

        try {
            return Long.parseLong( value );
        } catch ( Exception _Ex ) {
            return null;
        }
    }
}
