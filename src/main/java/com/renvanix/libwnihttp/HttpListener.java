/*
 * Declares the result codes and callback interfaces that the tasks in this package report through:
 * onStart before the work, then onFinish with a result and either the response body or a bitmap.
 */
package com.renvanix.libwnihttp;

import android.graphics.Bitmap;

/**
 * HTTPリクエストのListener。<br>
 */
public class HttpListener {

  /**
   * HTTP処理結果。<br>
   */
  public enum HttpResult {
    /**
     * Marks a result not yet decided; HttpPostMultipartTask replaces it in onPostExecute.
     */
    RES_INITIAL, // 初期値
    RES_OK, // 通信処理成功
    RES_CANCEL, // キャンセル
    RES_ERROR, // 通信処理失敗
    RES_ERR_NETWORK, // ネットワーク未接続
    RES_ERR_SEND, // 送信エラー
    RES_ERR_MIMETYPE // MIMEタイプエラー
  }

  /**
   * HTTP非同期処理のリスナー。
   */
  public interface OnHttpTaskListener {
    public abstract void onStart();

    public abstract void onFinish(HttpResult result, String body);
  }

  /**
   * HTTP非同期処理のリスナー。
   */
  public interface OnHttpMultipartTaskListener extends HttpListener.OnHttpTaskListener {
    public abstract void onProgress(int progress);
  }

  /**
   * 画像用の非同期処理のリスナー
   */
  public interface OnImageGetTaskListener {
    public abstract void onStart();

    public abstract void onFinish(HttpResult result, Bitmap bitmap);
  }

}
