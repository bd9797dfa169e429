/*
 * Sends URL-encoded form fields with an HTTP POST on a background thread and returns the response
 * body to an OnHttpTaskListener. Callers build the task, add fields with setPostValue or
 * setPostValues, then execute it with the URL. The context kept by the constructor is used later
 * to put the app's version name into the User-Agent. Retry, wait, cancel and result mapping follow
 * the same loop as the GET task.
 */
package com.renvanix.l10s.loader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.renvanix.l10s.common.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpPostTask extends HttpTaskBase {
  private Context context = null;
  private List<NameValuePair> nameValuePair = null;
  
	public HttpPostTask(Context ctx, OnHttpTaskListener listener) {
    // Returning early leaves both context and listener null, so no callbacks fire and the
    // User-Agent version becomes null.
    if (ctx == null || listener == null) return;
    context = ctx;
    onHttpTaskListener = listener;
    if (!isConnected(ctx)) callbackFinished(HttpTaskResult.RES_ERR_NETWORK, null);
	}
	
	public void setPostValue(String key, String value) {
	  // Null or empty values are dropped without error, and repeated keys are appended, so one key
	  // can be sent several times.
	  if (value == null || value.equals("")) return;
	  if (nameValuePair == null) nameValuePair = new ArrayList<NameValuePair>();
	  nameValuePair.add(new BasicNameValuePair(key, value));
	}
	
	public void setPostValues(List<NameValuePair> nameValus) {
    // This replaces any fields added earlier with a copy of the given list. Later changes to the
    // caller's list do not reach the request.
    nameValuePair = new ArrayList<NameValuePair>(nameValus);
	}
	
	private String getVersionName() {
	  if (context == null) return null;
	  PackageManager pm = context.getPackageManager();
	  // Falls back to "0" if the package is not found; with no context it returns null and the
	  // agent becomes "renvanix/null".
	  String versionName = "0";
	  try {
	    // The package name comes from the context, so this reads the version of the app that is
	    // running the task.
	    PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    versionName = packageInfo.versionName;
  	} catch (NameNotFoundException e) {}
	  return versionName;
	}

	private HttpClient createHttpClient(int tm_con, int tm_so) throws Exception {
		HttpClient cli = null;
		
		try {
			cli = new DefaultHttpClient();
			
			HttpParams params = cli.getParams();
			// Turning off Expect: 100-continue sends the body together with the headers instead of
			// waiting for the server's interim reply.
			params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
	    HttpConnectionParams.setConnectionTimeout(params, tm_con);
	    HttpConnectionParams.setSoTimeout(params, tm_so);
	    
	    // For a versionName of "2.1" the header becomes "renvanix/2.1".
	    String userAgent = String.format("renvanix/%s", getVersionName());
	    cli.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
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
	  // If no field was ever added, no request is made and onPostExecute reports RES_ERROR.
	  if (nameValuePair == null) return null;
	  
    Logger.v("HttpPostTask", "doInBackground() url = " + url);
    
    String result = null;
    HttpClient cli = null;

    // i counts remaining attempts; it is decremented only on failure
    for (int i = RETRY_CNT; i > 0; ) {
      
      try {
        HttpPost req = null;
        HttpResponse resp = null;
        
        cli = createHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        req = new HttpPost(url);
        // The form body is encoded as UTF-8. It is rebuilt on every attempt, together with the new
        // client.
        req.setEntity(new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8));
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
          sleep(i);
        }
        if (isCancelled()) return null;
        
      } catch (Exception e) {
        i--;
        sleep(i);
      } finally {
        // This also runs when a cancellation check returns early from inside the try, so the
        // client is shut down on that path too.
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
	  // RES_OK means only that some attempt got a 200. The body is passed on unparsed.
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
