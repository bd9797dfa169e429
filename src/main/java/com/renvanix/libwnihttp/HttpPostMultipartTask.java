/*
 * Sends a multipart/form-data POST of text fields and image files on a background thread and hands
 * the response body to an OnHttpTaskListener. Callers add the fields with setStringValue and
 * setImageFile before executing. doInBackground then opens a connection through HttpClientUtil,
 * writes every part and the closing boundary, and reads the reply, repeating up to the inherited
 * RETRY_CNT times. The connection, its output stream and hpmtResult are instance state shared by
 * those steps, and every listener call is posted to the Handler created in the constructor.
 */
package com.renvanix.libwnihttp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * マルチパートのPost通信
 * <p>
 *
 * 画像等ファイルを送信する場合はこのタスクを使用する。<br>
 * setStringValue()でパラメータ指定、setImageFile()でファイル指定を行う。
 */
public class HttpPostMultipartTask extends HttpTaskBase {

  /**
   * Must match the URL's scheme, because HTTPS casts the opened connection to HttpsURLConnection.
   */
  public enum HpmtMode {
    HTTP, HTTPS
  }

  private HttpURLConnection conHttp;
  private HttpsURLConnection conHttps;
  private DataOutputStream dataOutputStream;
  /**
   * Content-Type carries this value, and each part starts with "--" plus this value, since a
   * multipart delimiter is two hyphens followed by the boundary; the closing delimiter adds two
   * more hyphens after it.
   */
  private String BOUNDARY = "--12345678901234567890";
  private String END = "\r\n";
  private String HYPHENS = "--";
  private String DQ = "\"";
  /**
   * Set on a non-200 reply or an unsupported file, and to RES_OK by a 200 reply read in full. If it
   * is left at RES_INITIAL, onPostExecute derives the result from the body.
   */
  private HttpListener.HttpResult hpmtResult = HttpListener.HttpResult.RES_INITIAL;

  /**
   * Because these are HashMaps, a repeated name replaces the earlier value, and parts are written
   * in hash order, not in the order they were set.
   */
  private HashMap<String, String> stringValue = new HashMap<String, String>();
  private HashMap<String, String> imageFiles = new HashMap<String, String>();

  private HpmtMode hpmtMode = HpmtMode.HTTP;
  private Handler handler;

  public HttpPostMultipartTask(final Context context, final HpmtMode mode, final HttpListener.OnHttpTaskListener onHttpTaskListener) {
    super();

    if (context == null || onHttpTaskListener == null) {
      return;
    }

    this.hpmtMode = mode;
    this.onHttpTaskListener = onHttpTaskListener;
    // A Handler created here is bound to the constructing thread's Looper, so every posted
    // listener call runs on that thread.
    handler = new Handler();
    conHttp = null;
    conHttps = null;
    dataOutputStream = null;

    if (!isConnected(context)) {
      // The task reports this alone: once executed it calls no listener and sends nothing.
      isNetworkError = true;
      handler.post(new Runnable() {
        @Override
        public void run() {
          HttpPostMultipartTask.this.onHttpTaskListener.onFinish(HttpListener.HttpResult.RES_ERR_NETWORK, null);
        }
      });
      return;
    }

  }

  private boolean isHttp() {
    return (hpmtMode == HpmtMode.HTTP);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    if (isNetworkError) {
      return;
    }

    // onStart is posted rather than called, so it runs later on the Handler's thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        HttpPostMultipartTask.this.onHttpTaskListener.onStart();
      }
    });
  }

  @Override
  protected String doInBackground(final String... params) {
    if (params == null || isNetworkError) {
      return null;
    }

    final String url = params[0];
    if (url == null) {
      return null;
    }

    // Each pass rebuilds the connection and rewrites the whole body, because append_final closed
    // the previous stream.
    int count = RETRY_CNT;
    String result = null;
    while (count > 0) {
      try {
        setConnection(url);

        for (final String key : stringValue.keySet()) {
          append_string(key, stringValue.get(key));
        }
        for (final String key : imageFiles.keySet()) {
          // An unsupported file extension stops the task without further attempts and reports
          // RES_ERR_MIMETYPE.
          if (!append_image(key, imageFiles.get(key))) {
            hpmtResult = HttpListener.HttpResult.RES_ERR_MIMETYPE;
            return null;
          }
        }

        append_final();

        // doConnect returns -1 when no connection is open, which falls into the default branch
        // like any non-200 status.
        switch (doConnect()) {
          case HttpURLConnection.HTTP_OK:
            final BufferedReader input = readInput();
            String readLine = "";
            result = "";
            // readLine drops line breaks, so a multi-line reply arrives as one joined string.
            while ((readLine = input.readLine()) != null) {
              result += readLine;
            }
            hpmtResult = HttpListener.HttpResult.RES_OK;
            count = 0;
            break;
          default:
            disconnect();
            // This is replaced by RES_OK if a later attempt gets 200; if every attempt fails this
            // way, RES_ERR_SEND reaches the listener with a null body.
            hpmtResult = HttpListener.HttpResult.RES_ERR_SEND;
            count--;
            sleep(count);
            continue;
        }

        disconnect();

      } catch (final IOException e) {
        count--;
        sleep(count);
        e.printStackTrace();
        disconnect();
        // 途中まで読んだ応答は破棄する
        result = null;
      }
    }

    return result;
  }

  @Override
  protected void onProgressUpdate(final Integer... values) {
    super.onProgressUpdate(values);
  }

  @Override
  protected void onPostExecute(final String result) {
    if (isNetworkError) {
      return;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        HttpListener.HttpResult postResult = hpmtResult;

        if (postResult == HttpListener.HttpResult.RES_INITIAL) {
          if (result != null) {
            postResult = HttpListener.HttpResult.RES_OK;
          } else {
            postResult = HttpListener.HttpResult.RES_ERROR;
          }
        }

        HttpPostMultipartTask.this.onHttpTaskListener.onFinish(postResult, result);
      }
    });
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();

    // Unlike the other callbacks, this posts even when isNetworkError is set, so an offline task
    // that is cancelled reports RES_CANCEL as well as the earlier RES_ERR_NETWORK.
    handler.post(new Runnable() {
      @Override
      public void run() {
        HttpPostMultipartTask.this.onHttpTaskListener.onFinish(HttpListener.HttpResult.RES_CANCEL, null);
      }
    });
  }

  public void setStringValue(final String name, final String value) {
    // Values rejected by the inherited isValid are dropped without notice.
    if (!isValid(value)) {
      return;
    }
    stringValue.put(name, value);
  }

  /**
   * value is a file path; its extension decides the part's Content-Type when the body is written.
   */
  public void setImageFile(final String name, final String value) {
    if (!isValid(value)) {
      return;
    }
    imageFiles.put(name, value);
  }

  private void setConnection(final String url) throws IOException {
    final URL parseUrl = new URL(url);

    if (isHttp()) {
      // Both modes open through HttpClientUtil, so the OkHttp timeouts and retry interceptor apply
      // underneath the inherited URLConnection timeouts set next.
      conHttp = HttpClientUtil.openConnection(parseUrl);
      conHttp.setConnectTimeout(TIMEOUT_CONNECTION);
      conHttp.setReadTimeout(TIMEOUT_SOCKET);
      conHttp.setDoOutput(true);
      conHttp.setDoInput(true);

      conHttp.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
      conHttp.setRequestProperty("Charset", "UTF-8");
      conHttp.setRequestMethod("POST");
      // getOutputStream starts the request, so every header setting must come before it.
      dataOutputStream = new DataOutputStream(conHttp.getOutputStream());

    } else {
      conHttps = (HttpsURLConnection) HttpClientUtil.openConnection(parseUrl);
      conHttps.setConnectTimeout(TIMEOUT_CONNECTION);
      conHttps.setReadTimeout(TIMEOUT_SOCKET);
      conHttps.setDoOutput(true);
      conHttps.setDoInput(true);

      conHttps.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
      conHttps.setRequestProperty("Charset", "UTF-8");
      conHttps.setRequestMethod("POST");
      dataOutputStream = new DataOutputStream(conHttps.getOutputStream());
    }
  }

  private void append_string(final String name, final String value) throws UnsupportedEncodingException, IOException {
    // A text part is written as UTF-8: the delimiter line, a Content-Disposition line with the
    // field name, a blank line, then the value and CRLF.
    dataOutputStream.write((HYPHENS + BOUNDARY + END).getBytes("UTF8"));
    dataOutputStream.write(("Content-Disposition: form-data; name=" + DQ + name + DQ + END + END).getBytes("UTF8"));
    dataOutputStream.write((value + END).getBytes("UTF8"));
  }

  private boolean append_image(final String name, final String value) throws UnsupportedEncodingException, IOException {
    final String mimeType = getMimeType(value);
    if (mimeType == null) {
      return false;
    }

    Log.i("append_image", "name:" + name + "  value:" + value);

    dataOutputStream.write((HYPHENS + BOUNDARY + END).getBytes("UTF8"));
    // The filename attribute carries the full path passed to setImageFile.
    dataOutputStream.write(("Content-Disposition: form-data; name=" + DQ + name + DQ + "; filename=" + DQ + value + DQ + END).getBytes("UTF8"));
    dataOutputStream.write(("Content-Type: " + mimeType + END + END).getBytes("UTF8"));

    final File file = new File(value);
    final FileInputStream fileInputStream = new FileInputStream(file);

    try {
      // A missing file throws FileNotFoundException, which is an IOException, so the retry loop
      // handles it like a network failure.
      final byte[] buffer = new byte[1024];
      int read = 0;
      while ((read = fileInputStream.read(buffer)) != -1) {
        dataOutputStream.write(buffer, 0, read);
      }

      dataOutputStream.write(END.getBytes("UTF8"));
    } finally {
      fileInputStream.close();
    }

    return true;
  }

  private void append_final() throws IOException {
    if (dataOutputStream == null) {
      return;
    }

    dataOutputStream.write((HYPHENS + BOUNDARY + HYPHENS + END).getBytes("UTF8"));

    dataOutputStream.flush();
    // Closing the stream finishes the request body before doConnect reads the status.
    dataOutputStream.close();
  }

  private String getMimeType(final String filePath) {
    // Matching uses indexOf > 0, so the extension can appear anywhere after the first character:
    // "photo.JPG" gives image/jpeg, "a.png.txt" gives image/png, and a path that is just ".png"
    // gives null.
    final String filePathLow = filePath.toLowerCase();

    if (filePathLow.indexOf(".jpg") > 0 || filePathLow.indexOf(".jpeg") > 0) {
      return "image/jpeg";
    }

    if (filePathLow.indexOf(".png") > 0) {
      return "image/png";
    }

    if (filePathLow.indexOf(".gif") > 0) {
      return "image/gif";
    }

    return null;
  }

  private int doConnect() throws IOException {
    int response = -1;

    if (isHttp()) {
      if (conHttp == null) {
        return response;
      }
      conHttp.connect();
      response = conHttp.getResponseCode();
    } else {
      if (conHttps == null) {
        return response;
      }
      conHttps.connect();
      response = conHttps.getResponseCode();
    }

    return response;
  }

  private void disconnect() {
    if (isHttp()) {
      if (conHttp != null) {
        conHttp.disconnect();
      }
      conHttp = null;
    } else {
      if (conHttps != null) {
        conHttps.disconnect();
      }
      conHttps = null;
    }

    // The stream is cleared along with the connection, so the next attempt must call setConnection
    // before writing anything.
    dataOutputStream = null;
  }

  private BufferedReader readInput() throws IOException {
    BufferedReader reader = null;
    if (isHttp()) {
      reader = new BufferedReader(new InputStreamReader(conHttp.getInputStream()));
    } else {
      reader = new BufferedReader(new InputStreamReader(conHttps.getInputStream()));
    }

    return reader;
  }

}
