/*
 * Builds OkHttp clients with fixed 10-second connect, read and write timeouts, redirect following
 * and an application interceptor that retries a request after exceptions, and uses a fresh client
 * of this kind for every call. The get* helpers check that the URI scheme is http or https, run a
 * blocking GET, and turn any failure or non-2xx status into null. execute and openConnection pass
 * the same kind of client to OkHttp's Apache and HttpURLConnection adapters instead. Logging stays
 * off until setDebug(true), and the flag is read at each request, so it also affects clients
 * already built.
 */
package com.renvanix.libwnihttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.apache.OkApacheClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP クライアントのラッパーユーティリティクラス。
 */
public class HttpClientUtil {
  /**
   * DEBUG 用。
   */
  private static final String TAG = HttpClientUtil.class.getSimpleName();

  /**
   * タイムアウトの初期値（ミリ秒）。接続タイムアウト。
   */
  public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

  /**
   * タイムアウトの初期値（ミリ秒）。読み取りタイムアウト。
   */
  public static final int DEFAULT_READ_TIMEOUT = 10000;

  /**
   * タイムアウトの初期値（ミリ秒）。書き込みタイムアウト。
   */
  public static final int DEFAULT_WRITE_TIMEOUT = 10000;

  /**
   * リトライの初期値（回数）。
   */
  public static final int DEFAULT_RETRY = 5;

  /**
   * リトライの初期値（ミリ秒）。
   */
  public static final long DEFAULT_RETRY_WAIT = 100;

  /**
   * リダイレクトを有効にするかどうかの初期値。
   */
  public static final boolean DEFAULT_FOLLOW_REDIRECT = true;

  /**
   * Shared by every getBitmap call; the static block at the end of the class sets it to RGB_565,
   * which stores two bytes per pixel and drops alpha.
   */
  private static final BitmapFactory.Options DEFAULT_BITMAP_OPTION = new BitmapFactory.Options();

  /**
   * ログ出力を行うかどうか。
   */
  private static boolean DEBUG = false;

  /**
   * Private so the class is used only through its static methods.
   */
  private HttpClientUtil() {
    // none.
  }

  /**
   * デフォルトの {@link OkHttpClient} インスタンスを生成する。
   */
  public static OkHttpClient createDefaultClient() {
    return createDefaultClient(DEFAULT_RETRY, DEFAULT_RETRY_WAIT);
  }

  /**
   * デフォルトの {@link OkHttpClient} インスタンスを生成する。
   *
   * @param maxRetry
   *          最大リトライ回数。0 を指定するとリトライしない。
   * @param retryWait
   *          リトライ時のインターバル時間（ミリ秒）。
   */
  public static OkHttpClient createDefaultClient(final int maxRetry, final long retryWait) {
    // A new client with its own interceptor list is built on every call, so the retry settings of
    // one caller never carry over to another.
    OkHttpClient client = new OkHttpClient();
    client.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);  // コネクションタイムアウト。
    client.setReadTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.MILLISECONDS);           // データをとってくる時のタイムアウト。
    client.setWriteTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);         // リクエストを送る時のタイムアウト。
    client.setFollowRedirects(DEFAULT_FOLLOW_REDIRECT);

    // リトライ設定
    if (maxRetry > 0) {
      // Enabled only when retries are allowed; with maxRetry 0 the library's own setting is left
      // as it is.
      client.setRetryOnConnectionFailure(true);
    }

    // 通信ログ・リトライ処理
    client.interceptors().add(new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        if (chain == null) {
          return null;
        }

        final Request request = chain.request();
        if (request == null) {
          return null;
        }

        Response response = null;
        // start is needed only for the elapsed time in the debug log, so it stays 0 when logging
        // is off.
        long start = 0;
        if (DEBUG) {
          start = System.currentTimeMillis();
          Log.i(TAG, "ダウンロード開始: " + request.url().toString());
        }

        int retry = 0;
        // Only exceptions cause another attempt; any response, whatever its status, ends the loop.
        // With maxRetry 5 and retryWait 100, a request that keeps failing is tried 6 times with a
        // 100 ms sleep after each failure, the last one included, which adds up to about 600 ms of
        // waiting.
        while (response == null && retry <= maxRetry) {
          // リクエスト実行
          try {
            response = chain.proceed(request);

          } catch (final Exception e) {
            // An interrupt ends the loop at once, so a cancelled caller is not held up by further
            // attempts; control falls through to the built failure response below.
            if ((e instanceof InterruptedIOException) || (e instanceof InterruptedException)) { // 中断はリトライしない
              if (DEBUG) {
                Log.d(TAG, "ダウンロード中断: " + request.url().toString());
              }
              break;
            }

            if (DEBUG) {
              Log.w(TAG, "ダウンロード中にエラー: " + request.url().toString(), e);
            }
            retry += 1;

            // リトライまで待機
            try {
              // The wait is in milliseconds and blocks the calling thread.
              Thread.sleep(retryWait);

            } catch (final InterruptedException e1) {
              if (DEBUG) {
                Log.w(TAG, "リトライのための待機が中断されました。");
              }
              break;
            }
          }
        } // while

        // 失敗
        if (response == null) {
          if (DEBUG) {
            Log.e(TAG, "ダウンロード失敗: " + request.url().toString());
          }

          // When every attempt failed or was interrupted, a 408 response with HTTP/1.0 and no body
          // is returned instead of an exception, so the caller's isSuccessful() check fails and
          // the get* helpers return null.
          final Response.Builder builder = new Response.Builder();
          return builder
              .request(request)
              .protocol(Protocol.HTTP_1_0)
              .code(HttpURLConnection.HTTP_CLIENT_TIMEOUT)
              .build();
        }

        if (DEBUG) {
          final String message = "ダウンロード完了（" + (System.currentTimeMillis() - start) + "ms, リトライ " + retry + " 回）: " + response.request().url();
          // A success that needed at least one retry is logged at warning level so that it stands
          // out.
          if (retry == 0) {
            Log.i(TAG, message);
          } else {
            Log.w(TAG, message);
          }
        }
        return response;
      }
    });

    return client;
  }

  /**
   * URI の正当性を検証する。
   *
   * @param uri
   *          URI
   * @throws IllegalArgumentException
   *           URI が http(s) ではない場合。
   */
  private static void validateUri(final String uri) {
    final String scheme = Uri.parse(uri).getScheme();
    if ("http".equals(scheme)) {
      // OK
    } else if ("https".equals(scheme)) {
      // OK
    } else {
      throw new IllegalArgumentException("uri = " + uri);
    }
  }

  /**
   * URI のレスポンスデータを文字列として取得する。
   */
  public static String getString(final String uri) {
    return getString(uri, DEFAULT_RETRY, DEFAULT_RETRY_WAIT);
  }

  /**
   * URI のレスポンスデータを文字列として取得する。
   */
  public static String getString(final String uri, final int maxRetry) {
    return getString(uri, maxRetry, DEFAULT_RETRY_WAIT);
  }

  /**
   * URI のレスポンスデータを文字列として取得する。
   */
  public static String getString(final String uri, final int maxRetry, final long retryWait) {
    try {
      // An invalid scheme is reported as null, the same as a network failure, so callers cannot
      // tell the two apart.
      validateUri(uri);
    } catch (final IllegalArgumentException e) {
      if (DEBUG) {
        Log.e(TAG, e.getMessage());
      }
      return null;
    }

    final OkHttpClient client = createDefaultClient(maxRetry, retryWait);

    Response response = null;
    try {
      // The "connection: close" header asks the server not to keep the connection open after this
      // response.
      final Request request = new Request.Builder()
          .addHeader("connection", "close")
          .get()
          .url(uri)
          .build();
      // execute() blocks until the interceptor returns, including all retries and sleeps, so this
      // must run off the main thread, as in HttpGetTask.doInBackground.
      response = client.newCall(request).execute();

    } catch (final Exception e) { // see execute()
      if (DEBUG) {
        Log.e(TAG, e.getMessage(), e);
      }
      return null;
    }

    if (response == null) {
      return null;
    }

    // Non-2xx statuses, including the interceptor's 408, yield null; the body is closed first, and
    // any error while closing is ignored.
    if (!response.isSuccessful()) {
      try {
        response.body().close();
      } catch (final Exception ignored) {
        // none.
      }
      return null;
    }

    try {
      // string() reads the whole body into memory; the finally block closes the body after the
      // return value has been computed.
      return response.body().string();

    } catch (final Exception e) { // see Response.body()
      if (DEBUG) {
        // An interrupted read is expected on cancellation, so it is not logged.
        if (!(e instanceof InterruptedIOException)) {
          Log.e(TAG, e.getMessage(), e);
        }
      }
      return null;

    } finally {
      try {
        response.body().close();
      } catch (final Exception ignored) {
        // none.
      }
    }
  }

  /**
   * URI のレスポンスデータをビットマップとして取得する。
   */
  public static Bitmap getBitmap(final String uri) {
    return getBitmap(uri, DEFAULT_RETRY, DEFAULT_RETRY_WAIT);
  }

  /**
   * URI のレスポンスデータをビットマップとして取得する。
   */
  public static Bitmap getBitmap(final String uri, final int maxRetry) {
    return getBitmap(uri, maxRetry, DEFAULT_RETRY_WAIT);
  }

  /**
   * URI のレスポンスデータをビットマップとして取得する。
   */
  public static Bitmap getBitmap(final String uri, final int maxRetry, final long retryWait) {
    try {
      validateUri(uri);
    } catch (final IllegalArgumentException e) {
      if (DEBUG) {
        Log.e(TAG, e.getMessage());
      }
      return null;
    }

    final OkHttpClient client = createDefaultClient(maxRetry, retryWait);

    Response response = null;
    try {
      final Request request = new Request.Builder()
          .addHeader("connection", "close")
          .get()
          .url(uri)
          .build();
      response = client.newCall(request).execute();

    } catch (final Exception e) { // see execute()
      if (DEBUG) {
        Log.e(TAG, e.getMessage(), e);
      }
      return null;
    }

    if (response == null) {
      return null;
    }

    if (!response.isSuccessful()) {
      try {
        response.body().close();
      } catch (final Exception ignored) {
        // none.
      }
      return null;
    }

    InputStream in = null;
    try {
      in = response.body().byteStream();
      // decodeStream returns null when the bytes are not a decodable image, and that null is
      // passed on to the caller.
      return BitmapFactory.decodeStream(in, null, DEFAULT_BITMAP_OPTION);

    } catch (final Exception e) { // see Response.body()
      if (DEBUG) {
        if (!(e instanceof InterruptedIOException)) {
          Log.e(TAG, e.getMessage(), e);
        }
      }
      return null;

    } finally {
      // Both the stream and the body are closed, and errors from either are ignored.
      if (in != null) {
        try {
          in.close();
        } catch (final IOException ignored) {
          // none.
        }
      }

      try {
        response.body().close();
      } catch (final Exception ignored) {
        // none.
      }
    }
  }

  /**
   * URI のレスポンスデータをバイトデータとして取得する。
   */
  public static byte[] getBytes(final String uri) {
    return getBytes(uri, DEFAULT_RETRY, DEFAULT_RETRY_WAIT);
  }

  /**
   * URI のレスポンスデータをバイトデータとして取得する。
   */
  public static byte[] getBytes(final String uri, final int maxRetry) {
    return getBytes(uri, maxRetry, DEFAULT_RETRY_WAIT);
  }

  /**
   * URI のレスポンスデータをバイトデータとして取得する。
   */
  public static byte[] getBytes(final String uri, final int maxRetry, final long retryWait) {
    try {
      validateUri(uri);
    } catch (final IllegalArgumentException e) {
      if (DEBUG) {
        Log.e(TAG, e.getMessage());
      }
      return null;
    }

    final OkHttpClient client = createDefaultClient(maxRetry, retryWait);

    Response response = null;
    try {
      final Request request = new Request.Builder()
          .addHeader("connection", "close")
          .get()
          .url(uri)
          .build();
      response = client.newCall(request).execute();

    } catch (final Exception e) { // see execute()
      if (DEBUG) {
        Log.e(TAG, e.getMessage(), e);
      }
      return null;
    }

    if (response == null) {
      return null;
    }

    if (!response.isSuccessful()) {
      try {
        response.body().close();
      } catch (final Exception ignored) {
        // none.
      }
      return null;
    }

    try {
      // bytes() buffers the entire body in one array.
      return response.body().bytes();

    } catch (final Exception e) { // see Response.body()
      if (DEBUG) {
        if (!(e instanceof InterruptedIOException)) {
          Log.e(TAG, e.getMessage(), e);
        }
      }
      return null;

    } finally {
      try {
        response.body().close();
      } catch (final Exception ignored) {
        // none.
      }
    }
  }

  /**
   * 指定の {@link HttpUriRequest} を実行する。
   */
  public static HttpResponse execute(final HttpUriRequest request) throws IOException {
    return execute(request, DEFAULT_RETRY, DEFAULT_RETRY_WAIT);
  }

  /**
   * 指定の {@link HttpUriRequest} を実行する。
   */
  public static HttpResponse execute(final HttpUriRequest request, final int maxRetry) throws IOException {
    return execute(request, maxRetry, DEFAULT_RETRY_WAIT);
  }

  /**
   * 指定の {@link HttpUriRequest} を実行する。
   */
  public static HttpResponse execute(final HttpUriRequest request, final int maxRetry, final long retryWait) throws IOException {
    // Unlike the get* helpers, there is no scheme check and no null on failure: IOExceptions from
    // the adapter reach the caller, and exhausted retries show up as a 408 HttpResponse.
    return new OkApacheClient(createDefaultClient(maxRetry, retryWait)).execute(request);
  }

  /**
   * URL を開く。
   */
  public static HttpURLConnection openConnection(final URL url) {
    return openConnection(url, DEFAULT_RETRY, DEFAULT_RETRY_WAIT);
  }

  /**
   * URL を開く。
   */
  public static HttpURLConnection openConnection(final URL url, final int maxRetry) {
    return openConnection(url, maxRetry, DEFAULT_RETRY_WAIT);
  }

  /**
   * URL を開く。
   */
  public static HttpURLConnection openConnection(final URL url, final int maxRetry, final long retryWait) {
    // The connection is created but not yet connected; the caller sets the method and headers and
    // then connects, as HttpPostMultipartTask does.
    return new OkUrlFactory(createDefaultClient(maxRetry, retryWait)).open(url);
  }

  /**
   * DEBUG を変更する
   */
  public static void setDebug(final boolean bDebug) {
    // The field is static, so this switches logging for every client, including the interceptors
    // of clients already built.
    DEBUG = bDebug;
  }

  static {
    // Runs at class load, before any getBitmap call can use the options.
    DEFAULT_BITMAP_OPTION.inPreferredConfig = Bitmap.Config.RGB_565;
  }
}
