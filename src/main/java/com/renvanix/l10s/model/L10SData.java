/*
 * Immutable holder for one alert's ndid, maximum and estimated scale texts and magnitude, all set
 * once in the constructor; only the ndid and estimated scale have getters here.
 */
package com.renvanix.l10s.model;

public class L10SData {

    public static final String TAG = L10SData.class.getSimpleName();

    private final String ndid;
    private final String maxScale;
    private final String estimateScale;
    private final float magnitude;

    public L10SData(String ndid, String maxScale, String estimateScale, float magnitude) {
        this.ndid = ndid;
        this.maxScale = maxScale;
        this.estimateScale = estimateScale;
        this.magnitude = magnitude;
    }

    public String getNdid() {
        return ndid;
    }

    public String getEstimateScale() {
        return estimateScale;
    }
}
