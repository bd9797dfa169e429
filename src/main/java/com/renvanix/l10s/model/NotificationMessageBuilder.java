/*
 * Builds the Japanese notification text for an earthquake early-warning alert through chained
 * with-methods that each set one field and return the same builder. Scale codes are turned into
 * display text as they are set, using a static code-to-label table filled once in the static
 * block. build then chooses between a short cancellation message and a full report with date,
 * area, magnitude and both scales, prefixed with a training marker when flagged.
 */
package com.renvanix.l10s.model;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NotificationMessageBuilder {

    private static final String TAG = NotificationMessageBuilder.class.getSimpleName();

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy年MM月dd日 HH時mm分", Locale.JAPAN);
    /**
     * One decimal place: 6 formats as "6.0" and 4.87 as "4.9".
     */
    private static final NumberFormat MAGNITUDE_FORMAT = new DecimalFormat("0.0");
    private static final Map<String, String> SEISMIC_TO_SHINDO_MAP = new HashMap<>();

    private Date date = null;
    private String area = null;
    /**
     * -1 is the unset value; build prints whatever magnitude is held without checking it.
     */
    private float magnitude = -1;
    private String estimateScale = null;
    private String maxScale = null;
    private boolean isTraining = false;
    private boolean isCancel = false;

    public NotificationMessageBuilder withDate(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // month arrives 1-based and Calendar counts from 0, so month 1 becomes index 0; seconds
        // and milliseconds are not set and keep the values of the current time.
        cal.set(year, month - 1, day, hour, minute);
        date = cal.getTime();
        return this;
    }

    public NotificationMessageBuilder withArea(String area) {
        this.area = area;
        return this;
    }

    public NotificationMessageBuilder withMagnitude(float magnitude) {
        this.magnitude = magnitude;
        return this;
    }

    public NotificationMessageBuilder withMaxScale(String seismicScale) {
        this.maxScale = convertSeismicToShindo(seismicScale);
        return this;
    }

    public NotificationMessageBuilder withEstimateScale(String seismicScale) {
        this.estimateScale = convertSeismicToShindo(seismicScale);
        return this;
    }

    public NotificationMessageBuilder withTraining(boolean isTraining) {
        this.isTraining = isTraining;
        return this;
    }

    public NotificationMessageBuilder withCancel(boolean isCancel) {
        this.isCancel = isCancel;
        return this;
    }

    /**
     * 通知テキストをビルドします。
     * @return ビルドされた通知テキスト
     */
    public String build() {
        // A cancel ignores date, magnitude and scales, and mentions the area only when one is set.
        if(isCancel) {
            if(TextUtils.isEmpty(area)) {
                return "先ほどの緊急地震速報は、取り消されました。";
            } else {
                return "先ほどの" + area + "の緊急地震速報は、取り消されました。";
            }
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("緊急地震速報 ")
                    .append(DATE_FORMAT.format(date))
                    .append("、")
                    .append(area)
                    .append("でM")
                    .append(MAGNITUDE_FORMAT.format(magnitude))
                    .append("の地震がありました。")
                    .append("最大震度は")
                    .append(maxScale)
                    .append("です。")
                    .append("推定震度は").append(estimateScale)
                    .append("です。");

            if(isTraining) {
                // Inserted after the body is composed so the training marker precedes the whole
                // message.
                builder.insert(0, "【訓練】");
            }
            return builder.toString();
        }
    }

    /**
     * A null or unlisted code falls back to the same label the table gives for "98".
     */
    public static String convertSeismicToShindo(String seismic) {
        String shindo = SEISMIC_TO_SHINDO_MAP.get(seismic);
        return null != shindo ? shindo : "不明";
    }

    static {
        // Keys are two-character codes: numeric intensities are zero-padded, and levels 5 and 6
        // are split into lower and upper halves by a - or + suffix.
        SEISMIC_TO_SHINDO_MAP.put("98", "不明");
        SEISMIC_TO_SHINDO_MAP.put("99", "1未満");
        SEISMIC_TO_SHINDO_MAP.put("01", "1");
        SEISMIC_TO_SHINDO_MAP.put("02", "2");
        SEISMIC_TO_SHINDO_MAP.put("03", "3");
        SEISMIC_TO_SHINDO_MAP.put("04", "4");
        SEISMIC_TO_SHINDO_MAP.put("5-", "5弱");
        SEISMIC_TO_SHINDO_MAP.put("5+", "5強");
        SEISMIC_TO_SHINDO_MAP.put("6-", "6弱");
        SEISMIC_TO_SHINDO_MAP.put("6+", "6強");
        SEISMIC_TO_SHINDO_MAP.put("07", "7");
    }
}
