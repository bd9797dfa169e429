/*
 * Sends form-encoded POST requests on an AsyncTask and reports the outcome through the listener
 * held by HttpTaskBase. Callers add fields with setPostValue or setPostValues before calling
 * start(url), because doInBackground reads them when it runs. doInBackground encodes the fields as
 * UTF-8 and retries up to RETRY_CNT times after a non-200 status or an exception. It returns the
 * body as a UTF-8 string, or null. onPostExecute maps that string to an HttpResult and onCancelled
 * reports RES_CANCEL, both through the base class handler.
 */
package com.renvanix.libwnihttp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class HttpPostTask extends HttpTaskBase {
    private Context context = null;
    private List<NameValuePair> nameValuePair = null;

    // POST
    public HttpPostTask(Context context, HttpListener.OnHttpTaskListener listener) {
        // With a null context or listener nothing is stored, so no callbacks are posted and
        // isNetworkError stays false. Connectivity is checked once here, not when the request
        // runs.
        if (context != null && listener != null) {
            this.context = context;
            this.onHttpTaskListener = listener;
            isNetworkError = !isConnected(context);
        }
    }

    public void setPostValue(String key, String value) {
        // Null or empty values are dropped without notice, so a key whose value is "" never
        // reaches the request. Duplicate keys are kept as separate pairs.
        if (value != null && !value.equals("")) {
            if (nameValuePair == null) {
                nameValuePair = new ArrayList<NameValuePair>();
            }
            nameValuePair.add(new BasicNameValuePair(key, value));
        }
    }

    /**
     * Replaces any pairs added earlier with a copy of the given list, so later changes to the
     * caller's list do not alter the request.
     */
    public void setPostValues(List<NameValuePair> nameValuePairArg) {
        nameValuePair = new ArrayList<NameValuePair>(nameValuePairArg);
    }

    private String getVersionName() {
        if (context == null) {
            return null;
        }

        String strVersion = "0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            strVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return strVersion;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        callbackStarted();
    }

    @Override
    protected String doInBackground(String... params) {
        // Each early return yields null. onPostExecute reports that as RES_ERROR, or as
        // RES_ERR_NETWORK when the constructor found no connection. A task with no post values
        // never sends anything.
        if (isNetworkError) {
            return null;
        }

        if (params == null) {
            return null;
        }

        if (params[0] == null || nameValuePair == null) {
            return null;
        }

        HttpResponse httpResponse = null;
        int retry = RETRY_CNT;
        String strHttpResponse = null;
        ByteArrayOutputStream baos = null;

        // Each failed attempt decrements retry and then calls sleep(retry): 1000 ms with two
        // attempts left, 2000 ms with one, and 3000 ms after the last failure. Three failures
        // therefore take about six seconds before null is returned.
        while (retry > 0) {
            try {
                // 接続設定
                HttpPost httpPost = new HttpPost(params[0]);
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));

                // 中断チェック
                if (isCancelled()) {
                    return null;
                }

                // リクエスト
                httpResponse = HttpClientUtil.execute(httpPost);

                // 中断チェック
                if (isCancelled()) {
                    return null;
                }

                // Only a 200 status counts as success; setting retry to 0 ends the loop with the
                // decoded body.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // レスポンスからstring取得
                    baos = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(baos);
                    strHttpResponse = baos.toString("UTF-8");
                    retry = 0;
                } else {
                    strHttpResponse = null;
                    retry--;
                    sleep(retry);
                }

                // 中断チェック
                if (isCancelled()) {
                    return null;
                }

            } catch (Exception e) {
                // Any exception, for example from the connection or the entity read, is handled
                // like a non-200 response and retried. strHttpResponse is not reset here.
                retry--;
                sleep(retry);
            } finally {
                // Runs on every pass, so the buffer from a successful read is closed and cleared
                // before the loop condition is tested again.
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    baos = null;
                }
            }
        }

        return strHttpResponse;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }

    @Override
    protected void onPostExecute(String result) {
        HttpListener.HttpResult res = (result != null) ? HttpListener.HttpResult.RES_OK
                : HttpListener.HttpResult.RES_ERROR;

        // isNetworkError takes precedence over the result, though in that case doInBackground has
        // already returned null.
        callbackFinished(isNetworkError ? HttpListener.HttpResult.RES_ERR_NETWORK : res, result);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute for a cancelled task, so the listener gets
        // a single finish callback with RES_CANCEL and no body.
        super.onCancelled();

        callbackFinished(HttpListener.HttpResult.RES_CANCEL, null);
    }
}
