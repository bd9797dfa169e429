package com.renvanix.l10s;

import android.content.Intent;
import android.os.Bundle;

/**
 * Intentからデータを取り出す
 */
public class IntentExtra {

    public static final String KEY_BOOLEAN_LOGOUT = "logout";			// Boolean Key
    public static final String KEY_BOOLEAN_IS_LOGIN = "islogin";			// Boolean Key

    public static final String KEY_STRING_TITLE = "title";				// String Key
    public static final String KEY_STRING_LABEL = "label";				// String Key
    public static final String KEY_STRING_VALUE = "value";				// String Key
    public static final String KEY_STRING_RESULT = "result";			// String Key
    public static final String KEY_STRING_AKEY = "akey";					// String Key
    public static final String KEY_STRING_URL = "url";
    public static final String KEY_STRING_VALIDTM = "valid_tm";

    /**
     * This key and the next carry array resource ids, not the arrays themselves.
     */
    public static final String KEY_INT_RESID_PREF_VALUE_LIST = "pref_value_list"; // R.array.〜_value
    public static final String KEY_INT_RESID_PREF_LABEL_LIST = "pref_list";			// R.array.〜

    private Bundle bundle = null;
    private boolean valid = false;

    /**
     * valid stays false when the intent or its extras are null. Every getter then returns its
     * default without touching the bundle.
     */
    public IntentExtra(Intent intent) {
        if (intent == null) return;
        bundle = intent.getExtras();
        if (bundle == null) return;
        valid = true;
    }

    /**
     * 有効かどうかを返します。
     * @return 有効である場合true
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Bundleから文字列を取得します。
     * @param key キー
     * @return 対応する値、取得に失敗した場合はnull
     */
    public String getString(String key) {
        if (!isValid()) return null;
        try {
            // Any exception from the bundle becomes the documented default instead of being passed
            // on.
            return bundle.getString(key);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Bundleからbooleanを取得します。
     * @param key キー
     * @param def デフォルト値
     * @return 対応する値、取得に失敗した場合はdef
     */
    public boolean getBoolean(String key, boolean def) {
        if (!isValid()) return def;
        try {
            return bundle.getBoolean(key, def);
        } catch(Exception e) {
            return def;
        }
    }

    /**
     * Bundleから整数を取得します。
     * @param key キー
     * @return 対応する値、取得に失敗した場合は0
     */
    public int getInt(String key) {
        if (!isValid()) return 0;
        try {
            // A missing key also gives 0, so the caller cannot tell a missing key from a stored
            // zero.
            return bundle.getInt(key);
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Bundleから整数を取得します。
     * @param key キー
     * @param def デフォルト値
     * @return 対応する値、取得に失敗した場合はdef
     */
    public int getInt(String key, int def) {
        if (!isValid()) return def;
        try {
            return bundle.getInt(key, def);
        } catch(Exception e) {
            return def;
        }
    }

    /**
     * Bundleからlong値を取得します。
     * @param key キー
     * @return 対応する値、取得に失敗した場合は0
     */
    public long getLong(String key) {
        if (!isValid()) return 0;
        try {
            // A missing key gives 0, the same as a stored zero.
            return bundle.getLong(key);
        } catch(Exception e) {
            return 0;
        }
    }
}
