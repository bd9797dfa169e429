/*
 * Base for the HTTP tasks: an AsyncTask that takes a URL string and yields a String, with retry
 * constants, a connectivity check, a backoff sleep and helpers that post listener callbacks. The
 * handler is created on the thread that constructs the task, so callbacks run on that thread's
 * Looper. Subclasses override doInBackground and call callbackStarted and callbackFinished. start
 * either reports RES_ERROR at once for a missing URL or executes the task with the URL as
 * params[0].
 */
package com.renvanix.libwnihttp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;

public class HttpTaskBase extends AsyncTask<String, Integer, String> {
    private static final int SEC = 1000;
    protected static final int RETRY_CNT = 3;
    protected static final int TIMEOUT_CONNECTION = 30 * SEC;
    protected static final int TIMEOUT_SOCKET = 30 * SEC;

    protected Handler handler = new Handler();
    protected boolean isNetworkError = false;
    protected HttpListener.OnHttpTaskListener onHttpTaskListener = null;

    public boolean isConnected(Context context) {
        boolean net = false;
        if (context == null) {
            return net;
        }

        try {
            // Any exception here yields false, as does having no active network.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null) {
                net = connectivityManager.getActiveNetworkInfo().isConnected();
            }
        } catch (Exception e) {
        }

        return net;
    }

    protected boolean isValid(String url) {
        if (url == null || url.length() == 0)
            return false;
        else
            return true;
    }

    protected int sleep(int retry) {
        try {
            // The wait grows as fewer attempts remain and is never under one second: retry 2 gives
            // 1000 ms, 1 gives 2000 ms, 0 gives 3000 ms. Returns the time slept, or 0 if
            // interrupted.
            int sleepTime = Math.max((RETRY_CNT - retry) * SEC, SEC);
            Thread.sleep(sleepTime);
            return sleepTime;
        } catch (InterruptedException ie) {
        }

        return 0;
    }

    protected void callbackStarted() {
        // Without a listener both callback helpers do nothing. Posting runs the listener call on
        // the handler's thread, not the worker thread.
        if (handler != null && onHttpTaskListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onHttpTaskListener.onStart();
                }
            });
        }
    }

    protected void callbackFinished(final HttpListener.HttpResult resultCode, final String result) {
        if (handler != null && onHttpTaskListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onHttpTaskListener.onFinish(resultCode, result);
                }
            });
        }
    }

    public void start(final String url) {
        // An empty URL reports RES_ERROR without executing, so onPreExecute runs and onStart is
        // never sent for it.
        if (url == null || url.equals("")) {
            callbackFinished(HttpListener.HttpResult.RES_ERROR, null);
        } else {
            execute(url);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return null;
    }
}
