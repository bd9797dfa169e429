/*
 * Shared base for the HTTP tasks: retry and timeout limits, a connectivity check, a growing retry
 * wait, and listener callbacks posted through a Handler. Subclasses set onHttpTaskListener and
 * override doInBackground. The base version returns null.
 */
package com.renvanix.l10s.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.renvanix.l10s.common.DebugLog;

public class HttpTaskBase extends AsyncTask<String, Integer, String> {
  public enum HttpTaskResult {
    RES_INITIAL,
    RES_OK,
    RES_CANCEL,
    RES_ERROR,
    RES_ERR_NETWORK,
    RES_ERR_SEND,
    RES_ERR_MIMETYPE,
  }

  private static final int SEC = 1000;
  protected static final int RETRY_CNT = 3;
  protected static final int TIMEOUT_CONNECTION = 30 * SEC;
  protected static final int TIMEOUT_SOCKET = 30 * SEC;
	
  /**
   * The no-argument Handler binds to the looper of the thread that constructs the task, so
   * listener calls run on that thread.
   */
  protected Handler handler = new Handler();
  protected OnHttpTaskListener onHttpTaskListener = null;
  
  public interface OnHttpTaskListener {
    public void onStarted();
    public void onFinished(HttpTaskResult resultCode, String result);
  }
  
  public boolean isConnected(Context ctx) {
    if (ctx == null) return false;
    try {
      ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      // Without an active network this falls through to false. Any exception, such as a failed
      // system service lookup, also yields false after logging.
      if (cm.getActiveNetworkInfo() != null)
        return cm.getActiveNetworkInfo().isConnected();

    } catch (Exception e) {
      DebugLog.e("getSystemService(CONNECTIVITY_SERVICE): " + e.toString());
    }
    return false;
  }
  
  protected boolean isValid(String str) {
    if (str == null) return false;
    if (str.length() == 0) return false;
    return true;
  }

	/**
	 * スリープ（ミリ秒）
	 * @param retry リトライ回数
	 */
	protected int sleep(int retry) {
	  try {
      // With RETRY_CNT 3, a retry value of 2 gives 1000 ms, 1 gives 2000 ms and 0 gives 3000 ms.
      // Values of 3 or more are held at 1000 ms.
      int wait = Math.max(SEC * (RETRY_CNT - retry), SEC); // 1000ms以上たせ
      Thread.sleep(wait);
      return wait;
    } catch (InterruptedException e) {
      // An interrupt ends the wait early. The return value 0 tells the caller that no full wait
      // happened.
      return 0;
    }
	}

  protected void callbackStarted() {
    if (handler != null) {
      if (onHttpTaskListener != null) handler.post(new Runnable() {
        public void run() {
          onHttpTaskListener.onStarted();
        }
      });
    }
  }
  /**
   * The finals let the posted Runnable carry the code and body until the Handler runs it.
   */
  protected void callbackFinished(final HttpTaskResult resultCode, final String result) {
    if (handler != null) {
      if (onHttpTaskListener != null) handler.post(new Runnable() {
        public void run() {
          onHttpTaskListener.onFinished(resultCode, result);
        }
      });
    }
  }
	
	@Override
	protected String doInBackground(String... params) {
	  return null;
	}
}
