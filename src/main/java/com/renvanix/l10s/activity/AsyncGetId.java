/*
 * Fetches a JSON document on a background thread from the URL passed to execute. When the
 * document's status field is "OK", it stores the login and password values through UtilProf. Up to
 * three attempts are made. An empty response, a status other than "OK", or a JSON, URL or I/O
 * exception moves on to the next attempt. The Boolean result tells whether the values were stored,
 * and onPostExecute takes no further action with it.
 */
package com.renvanix.l10s.activity;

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

public class AsyncGetId extends AsyncTask<String, Void, Boolean> {
    private Context context;

    private UtilProf utilProf = null;

    public AsyncGetId(Context context) {
        this.context = context;
        utilProf = new UtilProf(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // attemptsLeft counts 3, 2, 1. The first "OK" response returns true; after the third
        // failure the loop ends and false is returned.
        for (int attemptsLeft = 3; attemptsLeft > 0; attemptsLeft--) {
            try {
                // params[0] must hold the URL string, and it is parsed again on every attempt.
                URL url = new URL(params[0]);
                String jsonStr = BillingUtil.getStringFromUrl(url);

                if (jsonStr == null) {
                    continue;
                }

                JSONObject json = new JSONObject(jsonStr);
                String status = JsonUtil.getString(json, "status");
                if (status != null && status.equals("OK")) {
                    String login = JsonUtil.getString(json, "login");
                    String password = JsonUtil.getString(json, "password");
                    DebugLog.e("AsyncGetId: utilProf ::: login : " + login);
                    utilProf.setMailAddress(login);
                    utilProf.setPassword(password);
                    DebugLog.e("AsyncGetId: utilProf ::: login : " + utilProf.getMailAddress());
                } else {
                    continue;
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
    }

}
