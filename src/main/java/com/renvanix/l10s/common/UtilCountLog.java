/*
 * Keeps a startup count and a kiyaku count in a private SharedPreferences file named after the
 * package plus "_l10s_count". sendLog reports both counts, with the app version, registration id
 * and kind, in a GET request. Each public method opens the preferences lazily first, so any of
 * them can be called first.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvanix.l10s.R;
import com.renvanix.l10s.loader.HttpGetTask;
import com.renvanix.l10s.loader.HttpTaskBase;

public class UtilCountLog {
    private static final String PREFERENCE_NAME = "_l10s_count";
    private static final String PREF_STARTUP_COUNT = "startup_count";
    private static final String PREF_KIYAKU_COUNT = "kiyaku_count";

    private SharedPreferences preferences = null;

    /**
     * 初期設定.
     */
    private void initPreference(Context context) {
        // Opened once per instance; later calls reuse it even when given another Context.
        if (preferences == null) {
            preferences = context.getSharedPreferences(
                    context.getPackageName() + PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * 起動回数を加算.
     */
    public void setStartupCount(Context context) {
        initPreference(context);
        // Read, increment and write back; commit writes synchronously before returning.
        int count = getStartupCount(context);
        count++;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_STARTUP_COUNT, count);
        editor.commit();
    }

    /**
     * 起動回数取得.
     */
    public int getStartupCount(Context context) {
        initPreference(context);
        return preferences.getInt(PREF_STARTUP_COUNT, 0);
    }

    /**
     * 規約カウント数を加算.
     */
    public void setKiyaku(Context context) {
        initPreference(context);
        int count = getKiyaku(context);
        count++;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_KIYAKU_COUNT, count);
        editor.commit();
    }

    /**
     * 規約カウント数を取得.
     */
    public int getKiyaku(Context context) {
        initPreference(context);
        return preferences.getInt(PREF_KIYAKU_COUNT, 0);
    }

    /**
     * ログ送信.
     */
    public void sendLog(final Context context, final String kind) {
        // Incremented before the URL is built, so the kiyak_count that is sent already includes
        // this call.
        if (kind.equals("kiyaku")) {
            setKiyaku(context);
        }
        // Both callbacks are empty, so nothing reacts to the outcome of the request.
        final HttpGetTask task = new HttpGetTask(context, new HttpTaskBase.OnHttpTaskListener() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onFinished(HttpTaskBase.HttpTaskResult result, String json_data) {
            }
        });
        final StringBuilder url = new StringBuilder();
        url.append(context.getString(R.string.url_count_log));
        // car is a fixed value; the other values are appended as their getters return them.
        url.append("?car=GOOG");
        url.append("&ver=" + new UtilApkInfo(context).getApkVersion());
        url.append("&type=" + kind);
        url.append("&regid=" + new UtilProf(context).getGcmRegId());
        url.append("&intro_count=" + getStartupCount(context));
        url.append("&kiyak_count=" + getKiyaku(context));
        task.execute(url.toString());
    }
}
