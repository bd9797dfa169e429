/*
 * Wraps one shared Gson instance for turning objects into JSON strings and back. getGson builds it
 * lazily on first use with two changes: Date values are carried as epoch milliseconds through
 * UnixTimeAdapter, and state belonging to java.util.Observable is left out, though only when
 * serializing. serialize and the two deserialize overloads deal with null or empty input before
 * handing over to Gson.
 */
package com.renvanix.l10s.common;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Observable;

/**
 * JSON 関連ユーティリティ
 */
public class Json {

    /**
     * Built once by getGson and reused by every call afterwards.
     */
    private static Gson sGson;

    /**
     * コンストラクタ
     */
    private Json() {
        // only for static
    }

    /**
     * JSON 文字列にシリアライズする。Observable はフィールド一覧から除外される
     *
     * @param o JSON 変換するオブジェクト
     * @return JSON 文字列
     */
    public static String serialize(Object o) {
        // A null object yields a null string rather than the JSON text "null".
        if (o == null) {
            return null;
        }

        return getGson().toJson(o);
    }

    /**
     * Json をデシリアライズ
     *
     * @param jsonString 文字列
     * @param classOfT   クラス型
     * @param <T>        デシリアライズ型
     * @return デシリアライズ後のオブジェクト
     */
    public static <T> T deserialize(String jsonString, Class<T> classOfT) {
        // An empty string yields null without parsing; a null string still goes to Gson.
        if (jsonString != null && jsonString.length() == 0) {
            return null;
        }

        return getGson().fromJson(jsonString, classOfT);
    }

    /**
     * Json をデシリアライズ
     *
     * @param jsonString     文字列
     * @param classOfT       クラス型
     * @param defaultOnNullT デフォルト値
     * @param <T>            デシリアライズ型
     * @return デシリアライズ後のオブジェクト
     */
    public static <T> T deserialize(String jsonString, Class<T> classOfT, T defaultOnNullT) {
        if (jsonString != null && jsonString.length() == 0) {
            return defaultOnNullT;
        }

        T obj = getGson().fromJson(jsonString, classOfT);
        // A null result from Gson, for example for the JSON text "null", also yields the default.
        if (obj == null) {
            return defaultOnNullT;
        }

        return obj;
    }

    /**
     * Gson のシングルトンインスタンスを取得
     *
     * @return Gson のインスタンス
     */
    static Gson getGson() {
        if (sGson == null) {
            // The exclusion strategy is registered for serialization only, so Observable fields
            // present in JSON input are still read.
            sGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new UnixTimeAdapter())
                    .addSerializationExclusionStrategy(new ObservableExclusionStrategy())
                    .create();
        }
        return sGson;
    }

    /**
     * Observable のフィールドをシリアライズさせないための ExclusionStrategy
     */
    static class ObservableExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Compares the declaring class exactly, so only fields declared by Observable itself
            // are dropped, not those of its subclasses.
            return f.getDeclaringClass() == Observable.class;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // Skips any field whose type is exactly Observable.
            return clazz == Observable.class;
        }

    }

    /**
     * {@link java.util.Date#getTime()} を Json シリアライズに使用するためのアダプタ
     */
    static class UnixTimeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Arrays, objects and JSON null give null instead of an exception; a quoted "1500"
            // also gives null because it is not a number.
            if (!json.isJsonPrimitive()) {
                return null;
            }
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            if (!primitive.isNumber()) {
                return null;
            }
            // Example: the number 1500 becomes a Date 1500 ms after the epoch.
            return new Date(json.getAsLong());
        }

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            if (src == null) {
                return JsonNull.INSTANCE;
            } else {
                // Example: a Date 1500 ms after the epoch is written as the JSON number 1500.
                return context.serialize(src.getTime());
            }
        }
    }
}
