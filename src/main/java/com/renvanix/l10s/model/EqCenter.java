/*
 * Maps numeric epicenter codes to EqCenter records holding a code and an area name, loaded lazily
 * from the eq_center raw XML resource. Both fromCode overloads check the shared static map and,
 * when it is empty, run the pull-parser loader. The loader reads each point element's code and
 * name texts and stores one record per point. The string overload rejects empty or non-digit input
 * after that load and then defers to the int overload, so each lookup ends as a plain map get that
 * yields null for unknown codes.
 */
package com.renvanix.l10s.model;

import android.text.TextUtils;
import android.util.Xml;

import com.renvanix.l10s.L10SApplication;
import com.renvanix.l10s.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 震源地のコードとエリア名を表します。
 * 一覧は raw リソースの eq_center から読み込みます。
 */
public class EqCenter {
    private static final String TAG = EqCenter.class.getSimpleName();
    /**
     * Filled only by initializeCodeToEqCenterMap; a code that appears twice keeps the later entry.
     * A map that is still empty on lookup triggers loading the raw resource again, so a resource
     * with no point entries is re-read on every call.
     */
    private static final Map<Integer, EqCenter> CODE_EQ_CENTER_MAP = new HashMap<>();
    /**
     * Digits only, with no sign or spaces: "012" passes and parses to 12, while "-1" or " 12" is
     * refused; a digit run too long for int still reaches Integer.parseInt and throws
     * NumberFormatException.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^[0-9]+$");

    public final int code;
    public final String name;

    EqCenter(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Any parser or read failure is rethrown wrapped in RuntimeException, and an incomplete point
     * raises IllegalStateException; points stored before such a failure stay in the map.
     */
    private static void initializeCodeToEqCenterMap() {
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            is = L10SApplication.getInstance().getResources().openRawResource(R.raw.eq_center);
            reader = new InputStreamReader(is);
            try {
                parser.setInput(reader);
            } catch(XmlPullParserException ex) {
                throw new RuntimeException(ex);
            }
            try {
                // Holds the name of the latest start tag until the next one, so non-blank text is
                // credited to that element even after its end tag.
                String tag = "";
                int code = -1;
                String name = null;
                for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    switch(eventType) {
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();
                            if("point".equals(tag)) {
                                // Resetting to -1 and null per point keeps the previous point's
                                // values from leaking in; these are the unset markers tested at
                                // the end tag.
                                code = -1;
                                name = null;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            String text = parser.getText();
                            // Indentation and line breaks between elements arrive as
                            // whitespace-only text and are skipped so they never overwrite code or
                            // name.
                            if(text.trim().length() == 0) {
                                break;
                            }

                            if("code".equals(tag)) {
                                // Not caught below: code text with surrounding spaces or letters
                                // makes parseInt throw NumberFormatException straight out of the
                                // loader.
                                code = Integer.parseInt(text);
                            } else if("name".equals(tag)) {
                                name = text;
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if("point".equals(parser.getName())) {
                                // Only a negative code counts as missing, so code 0 is accepted.
                                if(code < 0 || name == null) {
                                    throw new IllegalStateException("EqCenterの情報が不完全です。");
                                }
                                EqCenter center = new EqCenter(code, name);
                                CODE_EQ_CENTER_MAP.put(center.code, center);
                            }
                            break;
                    }
                }
            } catch(XmlPullParserException ex) {
                throw new RuntimeException(ex);
            } catch(IOException ex) {
                throw new RuntimeException(ex);
            }
        } finally {
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch(IOException ignore) {
            }
            try {
                if(is != null) {
                    is.close();
                }
            } catch(IOException ignore) {
            }
        }
    }

    @Override
    public String toString() {
        return "{ code: " + code + ", name: " + name + " }";
    }

    /**
     * API から返された震源地のコードに対応するエリア名を取得します。
     * @param code API から返された震源地のコード
     * @return 対応する EqCenter（見つからない場合は null）
     */
    public static EqCenter fromCode(String code) {
        // Loading comes before the input checks, so even a null or empty code fills the map first.
        if(CODE_EQ_CENTER_MAP.isEmpty()) {
            initializeCodeToEqCenterMap();
        }

        if(TextUtils.isEmpty(code)) return null;
        if(!NUMBER_PATTERN.matcher(code).matches()) return null;
        return fromCode(Integer.parseInt(code));
    }

    /**
     * API から返された震源地のコードに対応するエリア名を取得します。
     * @param code API から返された震源地のコード
     * @return 対応する EqCenter（見つからない場合は null）
     */
    public static EqCenter fromCode(int code) {
        if(CODE_EQ_CENTER_MAP.isEmpty()) {
            initializeCodeToEqCenterMap();
        }

        return CODE_EQ_CENTER_MAP.get(code);
    }
}
