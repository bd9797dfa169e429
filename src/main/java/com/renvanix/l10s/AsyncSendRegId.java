/*
 * Background task that fetches JSON from the URL in params[0] and, when its status is "OK", stores
 * the returned login and password through UtilProf. A failed attempt is retried until three
 * attempts have been made. The Boolean result is true on success and false after three failures,
 * and onPostExecute does nothing beyond the superclass call.
 */
package com.renvanix.l10s;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.loader.JsonUtil;
import com.renvanix.l10s.payment.BillingUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSendRegId extends AsyncTask<String, Void, Boolean> {

    private UtilProf utilProf = null;
    private Context context;

    public AsyncSendRegId(final Context context) {
        this.context = context;
        this.utilProf = new UtilProf(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // Every failed attempt costs one count. A null response or a status other than "OK"
        // decrements the count and continues, and a caught exception falls through to the
        // decrement at the end of the loop, so at most three fetches run.
        int cnt = 3;
        while (cnt > 0) {
            try {
                // An empty params array throws here, because the loop does not catch that
                // exception.
                String response = BillingUtil.getStringFromUrl(new URL(params[0]));
                if (response == null) {
                    cnt--;
                    continue;
                }

                // 指定URLからのレスポンス(JSON形式)を解析
                JSONObject json = new JSONObject(response);

                // Jsonのノードのタグをチェックし、解析していく
                String status = JsonUtil.getString(json, "status");

                // A missing status field counts as a failed attempt, just like any value other
                // than "OK".
                if (status == null || !status.equals("OK")) {
                    cnt--;
                    continue;
                }

                String login = JsonUtil.getString(json, "login");
                String password = JsonUtil.getString(json, "password");

                DebugLog.e("AsyncGetId: utilProf ::: login : " + login);

                utilProf.setMailAddress(login);
                utilProf.setPassword(password);

                DebugLog.e("AsyncGetId: utilProf ::: login : " + utilProf.getMailAddress());

                return true;

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cnt--;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
    }
}
