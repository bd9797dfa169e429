/*
 * Builds a URL by appending query parameters one at a time to baseUrl. String values are encoded
 * as UTF-8 form data and booleans are written as "1" or "0". A parameter is dropped silently when
 * baseUrl or key is empty, or when a string value is empty or fails to encode.
 */
package com.renvanix.l10s.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UtilUrl {
    private static final String ON = "1";
    private static final String OFF = "0";
    private String baseUrl = null;

    /**
     * constructer.
     */
    public UtilUrl(String baseUrl) {
        setBaseUrl(baseUrl);
    }

    /**
     * base URLを設定.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * URL取得.
     */
    public String getUrl() {
        return baseUrl;
    }

    /**
     * パラメータセット.
     */
    public void addParam(String key, String value) {
        if (isEmpty(baseUrl) || isEmpty(key)
                || isEmpty(value)) {
            return;
        }

        String encodedVal = urlEncode(value);
        if (encodedVal == null) {
            return;
        }

        // The separator depends on the current URL. Example: base "/list" with ("q","a b") gives
        // "/list?q=a+b", and then ("all",true) gives "/list?q=a+b&all=1". Keys are not encoded.
        baseUrl += String.format("%s%s=%s", getSeparator(), key, encodedVal);
    }

    /**
     * booleanで設定するパラメータ.
     */
    public void addParam(String key, boolean value) {
        if (isEmpty(baseUrl) || isEmpty(key)) {
            return;
        }

        baseUrl += String.format("%s%s=%s", getSeparator(), key, (value) ? ON : OFF);
    }

    /**
     * encode.
     */
    private String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * パラメータ用のセパレータ.
     */
    private String getSeparator() {
        if (baseUrl == null) {
            return "";
        }
        if (baseUrl.indexOf("?") != -1) {
            return "&";
        }
        return "?";
    }

    /**
     * 空文字判定.
     */
    private boolean isEmpty(String str) {
        return (str == null || str.equals(""));
    }

}
