/*
 * Shows a support contact page in a web view under a top bar whose close button stops loading and
 * finishes the activity. onCreate reads optional url and title extras, sets up the top bar, then
 * builds a query URL from profile, app and device values and loads it. Back steps through web
 * history before default handling.
 */
package com.renvanix.l10s.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.UtilApkInfo;
import com.renvanix.l10s.common.UtilDeviceId;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.webview.ModWebView;

public class ActivityInquire extends L10sActivityBase {

	private UtilProf utilProf;
	private UtilApkInfo utilApkInfo;
	private UtilDeviceId utilDeviceId;
	
	private String baseUrl = "https://support.example/s/qt/contact/";
	private String title = null;
	
	private CommonTopbar common_topbar;
	private ModWebView mod_webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		utilProf		= new UtilProf(this);
		utilApkInfo		= new UtilApkInfo(this);
		utilDeviceId	= new UtilDeviceId();
		
		common_topbar = findViewById(R.id.common_topbar);
		mod_webview = findViewById(R.id.mod_webview);
		// Must run before initCommonTopbar and startWebView, since it can replace the title and
		// base URL they use.
		getIntentParams();
		
		common_topbar.initCommonTopbar(title, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mod_webview.stopLoad();
				finish();
			}
		});
		startWebView();
	}

	private String makeUrl() {
		// Values are appended in order; only the mail address and account list pass through
		// Uri.encode, and the trailing t timestamp makes each URL distinct.
		String url = baseUrl;
		url += "?akey=" + utilProf.getAkey();
		url += "&loginid=" + Uri.encode(utilProf.getMailAddress());
		url += "&app_ver=" + utilApkInfo.getApkVersion();
		url += "&gmail=" + Uri.encode(utilProf.getAccountlist(this));
		url += "&android_ver=" + UtilDeviceId.getOsVer();
		url += "&network=" + UtilDeviceId.getSimOperator(this);
		url += "&t=" + System.currentTimeMillis();
		return url;
	}

	private void startWebView() {
		mod_webview.init();
		mod_webview.startLoad(makeUrl());
	}

	private void getIntentParams() {
		IntentExtra extra = new IntentExtra(this.getIntent());
		if (extra.isValid()) {
			// When the extras are valid, both values replace the defaults, including the base URL
			// from the field initializer.
			baseUrl = extra.getString("url");
			title = extra.getString("title");
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (mod_webview.canGoBack()) {
				mod_webview.goBack();
				// Going back keeps the activity open; only with no web history does super handle
				// the key.
				return false;
			}
		}
		return super.onKeyUp(keyCode, event);
	}
}
