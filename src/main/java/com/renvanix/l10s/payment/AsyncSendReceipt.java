/*
 * Sends a request to the URL given as the first execute argument on a background thread, parses
 * the JSON reply and stores its fields through UtilProf. The reply's status decides the result. OK
 * either stores reason 950 alone or stores the akey, valid time, mail address and password, and
 * yields true. NG records fields that depend on the reason and yields false at once. Any other
 * status, a null body or a caught exception uses up one of three attempts.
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

public class AsyncSendReceipt extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "AsyncSendReceipt";

	private Context context = null;

	private UtilProf utilProf = null;

	public AsyncSendReceipt(Context context) {
		this.context = context;
		utilProf = new UtilProf(context);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... _url) {

		// Each null body, exception or unrecognised status costs one attempt, so at most three
		// requests are made before the task returns false.
		int i = 3;
		while (i > 0) {
			try {
				String strData = null;
				DebugLog.e(TAG+" ::: strData="+ _url[0]);
				strData = BillingUtil.getStringFromUrl(new URL(_url[0]));
				if (strData == null) {
					--i;
					continue;
				}
				JSONObject jd = new JSONObject(strData);
				String status = JsonUtil.getString(jd, "status");
				// A missing or empty status is treated as NG, so the task ends with false rather
				// than retrying.
				if (status == null || status.length() <= 0) {
					status = "NG";
				}
				if (status.equals("OK")) {
					String reason = JsonUtil.getString(jd, "reason");
					// With OK and reason 950, only the reason is stored and the credential fields
					// in the reply are not read.
					if (reason != null && reason.equals("950")) {
						utilProf.setLoginReason(reason);
						
						return true;
					}
					
					String akey = JsonUtil.getString(jd, "akey");
					int tm = JsonUtil.getInt(jd, "valid_tm");
					String mail = JsonUtil.getString(jd, "login");
					String pass = JsonUtil.getString(jd, "password");
					
					DebugLog.e("AsyncSendRegId: utilProf ::: valid_tm : " + tm);
					
					utilProf.setAkey(akey);
					// valid_tm is read as an int and stored as its decimal string, e.g. 3600
					// becomes "3600".
					utilProf.setValidTm(String.valueOf(tm));
					utilProf.setMailAddress(mail);
					utilProf.setPassword(pass);
					
					DebugLog.e("AsyncSendRegId: utilProf ::: valid_tm : " + utilProf.getValidTm());

					return true;
				}
				else if (status.equals("NG")) {
					String reason = JsonUtil.getString(jd, "reason");
					
					DebugLog.e("AsyncSendRegId::: Error reason :" + reason);
					
					if (reason != null) {
						if (reason.equals("920")) {
							utilProf.setLoginReason(reason);
							
							String mail = JsonUtil.getString(jd, "login");
							String pass = JsonUtil.getString(jd, "password");
							
							// Only non-null values overwrite the stored mail and password, so
							// earlier values survive a reply that lacks them.
							if (mail != null) {
								utilProf.setMailAddress(mail);
							}
							
							if (pass != null) {
								utilProf.setPassword(pass);
							}
						} else if(reason.equals("920")) {
							utilProf.setLoginReason(reason);
						}
					} else {
						utilProf.setLoginReason(reason);
					}
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after a caught exception or a status other than OK or NG, because both
			// of those branches return.
			--i;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
}
