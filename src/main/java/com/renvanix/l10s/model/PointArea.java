/*
 * Resolves area codes to PointArea records loaded lazily from the city_point raw XML resource into
 * one static map shared by all lookups. The loader builds a two-level tree: each point element
 * yields a parent with code, name, latitude and longitude. Each area element that follows its
 * child element yields a child with code and name that points back to that parent. Parents and
 * children go into the same map, so one code space serves both levels, and fromCode(int) loads the
 * map on first use and returns null for unknown codes.
 */
package com.renvanix.l10s.model;

import android.text.TextUtils;
import android.util.Xml;

import com.renvanix.l10s.L10SApplication;
import com.renvanix.l10s.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 地域のコードから地域を表すインスタンスを取得するためのクラスです。
 * 一覧は raw リソースの city_point から読み込みます。
 */
public class PointArea {

    private static final String TAG = PointArea.class.getSimpleName();

    private static final Map<Integer, PointArea> CODE_CITYPOINT_MAP = new HashMap<>();

    public final int code;
    public final String name;
    public final Float latitude;
    public final Float longitude;
    public final PointArea parent;
    public final List<PointArea> children;

    /**
     * Child form: no coordinates, an empty immutable child list, and a link to its parent.
     */
    PointArea(int code, String name, PointArea parent) {
        this.code = code;
        this.name = name;
        this.latitude = null;
        this.longitude = null;
        this.parent = parent;
        this.children = Collections.emptyList();
    }

    /**
     * Parent form: the list is wrapped, not copied, so areas the loader adds to it after this call
     * still appear through children.
     */
    PointArea(int code, String name, Float latitude, Float longitude, List<PointArea> children) {
        this.code = code;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.parent = null;
        this.children = Collections.unmodifiableList(children);
    }

    /**
     * Parser and read failures are rethrown wrapped in RuntimeException; incomplete parents or
     * children raise IllegalStateException, and entries stored before that stay in the map.
     */
    private static void initializeCodeCityPointMap() {
        InputStream is = null;
        InputStreamReader reader = null;
        try {
            is = L10SApplication.getInstance().getResources().openRawResource(R.raw.city_point);
            reader = new InputStreamReader(is);
            XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setInput(reader);
            } catch (XmlPullParserException ex) {
                throw new RuntimeException(ex);
            }
            try {
                // <area> タグをまとめる
                List<PointArea> children = new ArrayList<>();
                int eventType = parser.getEventType();
                PointArea point = null;
                int code = -1;
                String name = null;
                Float lat = null;
                Float lon = null;
                String tag = null;
                for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tag = parser.getName();
                            if ("point".equals(tag)) {
                                // A fresh list per point keeps the previous parent's children view
                                // from receiving this point's areas.
                                children = new ArrayList<>();
                                point = null;
                                code = -1;
                                name = null;
                                lat = null;
                                lon = null;
                            } else if ("child".equals(tag)) {
                                // The point's code, name, lat and lon elements have to come before
                                // its child element, since the parent is built right here.
                                if (code < 0 || TextUtils.isEmpty(name) || lat == null || lon == null) {
                                    throw new IllegalStateException("CityPointの親を作るための情報が不足しています。");
                                }
                                // Registered at once so areas parsed afterwards can link to it;
                                // its list is still empty and fills as area end tags arrive.
                                point = new PointArea(code, name, lat, lon, children);
                                CODE_CITYPOINT_MAP.put(point.code, point);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            String text = parser.getText();
                            if (text.trim().length() == 0) {
                                break;
                            }
                            // After the parent exists, code and name are reused for each area, so
                            // they are cleared when non-blank text appears directly under an area
                            // element.
                            if ("area".equals(tag)) {
                                code = -1;
                                name = null;
                                break;
                            } else if ("code".equals(tag)) {
                                code = Integer.parseInt(text);
                            } else if ("name".equals(tag)) {
                                name = text;
                            } else if ("lat".equals(tag)) {
                                lat = Float.parseFloat(text);
                            } else if ("lon".equals(tag)) {
                                lon = Float.parseFloat(text);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("area".equals(parser.getName())) {
                                // point is null when an area ends before any child start tag in
                                // the current point, because the point start tag resets it.
                                if (code < 0 || TextUtils.isEmpty(name) || point == null) {
                                    throw new IllegalStateException("CityPointの子を作るための情報が不足しています。");
                                }
                                PointArea child = new PointArea(code, name, point);
                                children.add(child);
                                // A child whose code equals a parent's code replaces it in the
                                // shared map, since both levels use one key space.
                                CODE_CITYPOINT_MAP.put(child.code, child);
                            }
                            break;
                    }
                }
            } catch (XmlPullParserException ex) {
                throw new RuntimeException(ex);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignore) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ ")
                .append("code: ").append(code).append(", ")
                .append("name: ").append(name);
        // Only parents carry coordinates, so children print without them.
        if (latitude != null && longitude != null) {
            builder.append(", latitude: ").append(latitude).append(", ")
                    .append("longitude: ").append(longitude);
        }
        if (parent != null) {
            builder.append(", parent: ").append(parent.code);
        }
        if (children.size() > 0) {
            builder.append(", children: [ ");
            for (PointArea child : children) {
                builder.append(child.code).append(", ");
            }
            // Removes the trailing separator: children 101 and 102 print as "children: [ 101, 102
            // ]".
            builder.delete(builder.length() - 2, builder.length()).append(" ]");
        }
        builder.append(" }");
        return builder.toString();
    }

    /**
     * 指定したコードに一致する PointArea を取得します。
     *
     * @param code API から返された地域のコード（文字列）
     * @return 対応する PointArea （見つからない場合は null）
     */
    public static PointArea fromCode(String code) {
        // Null, empty or non-numeric text yields null without loading the map; a signed value such
        // as "-5" parses and then finds no entry, as the loader never stores negative codes.
        try {
            return fromCode(Integer.parseInt(code));
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * 指定したコードに一致する PointArea を取得します。
     *
     * @param code API から返された地域のコード
     * @return 対応する PointArea （見つからない場合は null）
     */
    public static PointArea fromCode(int code) {
        if (CODE_CITYPOINT_MAP.isEmpty()) {
            initializeCodeCityPointMap();
        }
        return CODE_CITYPOINT_MAP.get(code);
    }
}
