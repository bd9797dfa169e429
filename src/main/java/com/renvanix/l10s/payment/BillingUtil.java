/*
 * Static helpers that collect the device's Google-type account names and fetch a URL's body as a
 * string. The async send tasks use the fetch for their server calls.
 */
package com.renvanix.l10s.payment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.renvanix.l10s.common.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BillingUtil {
	private BillingUtil() {
	}

	public synchronized static String getAccountlist(Context context) {
		String ans = "";
		// Joins the names from getAccounts with commas. No accounts gives the empty string.
		String[] a = getAccounts(context);
		for (int i = 0; i < a.length; i++) {
			if (i > 0) {
				ans += "," + a[i];
			} else {
				ans = a[i];
			}
		}
		return ans;
	}

	public synchronized static String[] getAccounts(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		ArrayList<String> tmpList = new ArrayList<String>();
		String email = "";
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts) {
			email = account.name;
			// Only accounts of type com.google are kept, in the order AccountManager returns them.
			if (account.type.equals("com.google")) {
				tmpList.add(email);
			}
		}
		String[] strarray = new String[tmpList.size()];
		tmpList.toArray(strarray);
		return strarray;
	}

	public static String getStringFromUrl(URL url) throws IOException {
		// Passes a timeout of 0, which URLConnection treats as no timeout.
		return BillingUtil.getStringFromUrl_t(url, 0);
	}

	public static String getStringFromUrl_t(URL url, int timeout) throws IOException {
		String strResult = null;
		URLConnection con = url.openConnection();
		try {
			// timeout is given in seconds and converted to milliseconds, e.g. 5 becomes 5000, used
			// for both connect and read.
			timeout *= 1000;
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			InputStream is = con.getInputStream();
			byte[] buf = new byte[1024];
			int len;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads 1024-byte chunks until read returns -1, holding the whole body in memory.
			for (len = is.read(buf, 0, 1024); -1 != len; len = is.read(buf, 0, 1024)) {
				baos.write(buf, 0, len);
			}
			// The bytes are decoded with the platform default charset.
			strResult = baos.toString();
			return strResult;
		} catch (Exception e) {
			DebugLog.e("BillingUtil: " + e.toString());
		}
		return strResult;
	}
}
