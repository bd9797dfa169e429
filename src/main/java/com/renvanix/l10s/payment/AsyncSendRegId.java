/*
 * Requests the URL given as the first execute argument in the background. On a JSON reply whose
 * status is OK, it stores the akey and valid time through UtilProf and returns true. Any other
 * reply, a null body or a caught exception uses up one of three attempts, and the task returns
 * false once they run out. Unlike the receipt task, no status ends it early.
 */
package com.renvanix.l10s.payment;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.loader.JsonUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSendRegId extends AsyncTask<String, Void, Boolean> {


	private Context context = null;

	private UtilProf utilProf = null;

	public AsyncSendRegId(Context context) {
		this.context = context;
		utilProf = new UtilProf(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... _url) {

		int i = 3;
		while (i > 0) {
			try {
				String strData = BillingUtil.getStringFromUrl(new URL(_url[0]));

				if (strData == null) {
					--i;
					continue;
				}
				JSONObject jd = new JSONObject(strData);

				String status = JsonUtil.getString(jd, "status");

				// A null or non-OK status falls through to the decrement below and triggers
				// another request.
				if (status != null) {
					if (status.equals("OK")) {
						String akey = JsonUtil.getString(jd, "akey");
						int tm = JsonUtil.getInt(jd, "valid_tm");

						DebugLog.e("AsyncSendRegId: utilProf ::: valid_tm : " + tm);

						utilProf.setAkey(akey);
						utilProf.setValidTm(String.valueOf(tm));

						DebugLog.e("AsyncSendRegId: utilProf ::: valid_tm : " + utilProf.getValidTm());
						
						return true; 
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			--i;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
}
