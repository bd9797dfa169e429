/*
 * Runs a GET on a background thread and reports the body to an OnHttpTaskListener through the
 * inherited callbackStarted and callbackFinished. doInBackground tries HttpClientUtil.getString up
 * to three times with retries disabled inside it, and onPostExecute maps the outcome to a result
 * code.
 */
package com.renvanix.libwnihttp;

import android.content.Context;

/**
 * Get通信の非同期処理
 */
public class HttpGetTask extends HttpTaskBase {

  private static final int RETRY_COUNT = 3;

  /**
   * With a null context or listener, the constructor returns before storing the listener or
   * checking the network.
   */
  public HttpGetTask(final Context context, final HttpListener.OnHttpTaskListener onHttpTaskListener) {
    super();

    if (context == null || onHttpTaskListener == null) {
      return;
    }

    isNetworkError = false;
    this.onHttpTaskListener = onHttpTaskListener;

    // ネットワークチェックを行う。
    isNetworkError = !isConnected(context);
  }

  public HttpGetTask(final HttpListener.OnHttpTaskListener onHttpTaskListener) {
    super();

    if (onHttpTaskListener == null) {
      return;
    }

    this.onHttpTaskListener = onHttpTaskListener;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    callbackStarted();
  }

  @Override
  protected String doInBackground(final String... params) {
    if (isNetworkError) {
      return null;
    }

    if (params == null) {
      return null;
    }

    final String urlParam = params[0];
    if (urlParam == null) {
      return null;
    }

    // Each failure passes the remaining count to the inherited sleep: three failures give
    // sleep(2), sleep(1), sleep(0), and then the loop ends with a null body.
    int count = RETRY_COUNT;
    String body = null;
    while (count > 0) {
      try {
        // maxRetry 0 means a single attempt inside getString, so the three tries here are the only
        // retries.
        body = HttpClientUtil.getString(urlParam, 0);
        if (null == body) {
          count--;
          sleep(count);
        } else {
          count = 0;
        }
      } catch (final RuntimeException e) {
        // An interrupt cause is treated as cancellation, and no further attempt is made.
        if (e.getCause() instanceof InterruptedException) {
          body = null;
          break;
        } else {
          count--;
          sleep(count);
        }
      } catch (final Exception e) {
        count--;
        sleep(count);
      }
    }

    return body;
  }

  @Override
  protected void onProgressUpdate(final Integer... values) {
    super.onProgressUpdate(values);
  }

  @Override
  protected void onPostExecute(final String result) {
    HttpListener.HttpResult resultType = HttpListener.HttpResult.RES_ERROR;
    if (result != null) {
      resultType = HttpListener.HttpResult.RES_OK;
    }
    // A network error found in the constructor overrides the body check.
    if (isNetworkError) {
      resultType = HttpListener.HttpResult.RES_ERR_NETWORK;
    }

    callbackFinished(resultType, result);
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();

    callbackFinished(HttpListener.HttpResult.RES_CANCEL, null);
  }

}
