/*
 * Runs an HTTP GET on a background thread and hands the response body to an OnHttpTaskListener as
 * a UTF-8 string. The constructor checks connectivity, and execute takes the URL as its first
 * parameter. The work then makes up to RETRY_CNT attempts, and the outcome is reported through the
 * posting callbacks in HttpTaskBase.
 */
package com.renvanix.l10s.loader;

import android.content.Context;

import com.renvanix.l10s.common.Logger;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpGetTask extends HttpTaskBase {

	public HttpGetTask(Context ctx, OnHttpTaskListener listener) {
    // With a null context or listener the listener field stays null, so every later callback is
    // skipped silently.
    if (ctx == null || listener == null) return;
    onHttpTaskListener = listener;
    // This only posts the network error; it does not stop a later execute, which would still run
    // and report again.
    if (!isConnected(ctx)) callbackFinished(HttpTaskResult.RES_ERR_NETWORK, null);
	}

	private HttpClient createHttpClient(int tm_con, int tm_so) throws Exception {
		HttpClient cli = null;
		
		try {
			cli = new DefaultHttpClient();
			
			HttpParams prm = cli.getParams();
	    HttpConnectionParams.setConnectionTimeout(prm, tm_con);
	    HttpConnectionParams.setSoTimeout(prm, tm_so);
	    
		} catch (Exception e) {
			throw e;
		}
		
		return cli;
	}

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    callbackStarted();
  }

	@Override
	protected String doInBackground(String... params) {
	  if (params == null) return null;
	  String url = params[0];
	  if (url == null) return null;
	  
    Logger.v("HttpGetTask", "doInBackground() url = " + url);
    
    String result = null;
    HttpClient cli = null;

    // i counts remaining attempts; it is decremented only on failure
    for (int i = RETRY_CNT; i > 0; ) {
      
      try {
        HttpResponse resp = null;
        HttpGet req = null;
        
        // A fresh client is built on each attempt because the finally block shuts down the
        // previous one's connection manager.
        cli = createHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        req = new HttpGet(url);
        if (isCancelled()) return null;
        
        resp = cli.execute(req);
        if (isCancelled()) return null;

        int statusCode = resp.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
          ByteArrayOutputStream data = new ByteArrayOutputStream();
          resp.getEntity().writeTo(data); 
          result = data.toString("UTF-8");
          i = 0;
        } else {
          i--;
          // The waits come out as 1 s after the first failure (i = 2), 2 s after the second, and 3
          // s after the third (i = 0). Three failures therefore add about 6 s before null is
          // returned.
          sleep(i);
        }
        if (isCancelled()) return null;
        
      } catch (Exception e) {
        i--;
        sleep(i);
      } finally {
        if (cli != null) cli.getConnectionManager().shutdown();
      }
    }
		return result;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
	}

	@Override
	protected void onPostExecute(String result) {
	  // A null result, from failed attempts or a missing URL, maps to RES_ERROR. An empty body
	  // from a 200 response still counts as RES_OK.
	  callbackFinished(
	      (result != null) ? HttpTaskResult.RES_OK : HttpTaskResult.RES_ERROR,
	      result);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		callbackFinished(HttpTaskResult.RES_CANCEL, null);
	}
}
