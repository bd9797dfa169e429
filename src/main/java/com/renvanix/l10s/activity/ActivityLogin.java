/*
 * Runs a screen that either logs in or creates an account, chosen by an "islogin" boolean in the
 * launching Intent, and hands an akey and valid_tm back to the caller as RESULT_OK. onCreate reads
 * that mode, adapts the views and wires the buttons; onResume finishes at once if UtilProf already
 * holds a non-empty akey for a valid account. Tapping next validates the inputs and has startLogin
 * POST them to the signup or login API, then branches on the parsed status, expiry time and reason
 * code. parseJson writes akey, valid_tm, reason and charge_type into shared fields that both
 * startLogin and checkLogin read afterwards. A billing screen started for result is resolved in
 * onActivityResult.
 */
package com.renvanix.l10s.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.anim.ModAlphaAnim;
import com.renvanix.l10s.anim.ModAnimListener;
import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.ModToast;
import com.renvanix.l10s.common.UtilApkInfo;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.layoutparts.ModEditText;
import com.renvanix.l10s.loader.HttpGetTask;
import com.renvanix.l10s.loader.HttpPostTask;
import com.renvanix.l10s.loader.HttpTaskBase;
import com.renvanix.l10s.loader.HttpTaskBase.HttpTaskResult;
import com.renvanix.l10s.loader.JsonUtil;
import com.renvanix.l10s.payment.BillingUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends L10sActivityBase {


	/**
	 * String resource IDs, not URLs; createUrl resolves one of them with getString depending on
	 * isLogin.
	 */
	private static final int BASE_URL_CREATE_ACCOUNT =
			R.string.api_signup;

	private static final int BASE_URL_LOGIN =
			R.string.api_login;

	/**
	 * Request code for the billing screen started by checkLogin; onActivityResult only acts on
	 * this value.
	 */
	private final int FLAG_BILLING = 3000;

	/**
	 * State
	 */
	private boolean isLogin = false;			// ログインモード
	/**
	 * Guards against launching a screen twice: each launcher returns early while this is non-null,
	 * and onWindowFocusChanged clears it once this window regains focus.
	 */
	private Intent antiDoubleTapIntent = null;
	private HttpGetTask httpGetTask = null;
	/**
	 * Filled from UtilProf in onResume and overwritten by parseJson on every response, so it holds
	 * the latest server value even when the status is not OK.
	 */
	private String akey = null;
	private int valid_tm = 0;
	/**
	 * Starts as "0" and is replaced by parseJson; startLogin's reason branches compare against it
	 * after each failed response.
	 */
	private String reason = "0";
	private String charge_type = "";
	private UtilApkInfo utilApkInfo = null;
	private InputMethodManager imm = null;
	/**
	 * Points at this activity so the anonymous listeners below can pass it as a Context.
	 */
	private ActivityLogin ref = this;

	/**
	 * Views
	 */
	private CommonTopbar		common_topbar;
	private TextView 			text_msg;
	private TextView 			button_kiyaku;
	private TextView 			button_next;
	private TextView 			button_forgot_pw;
	private TextView 			button_inquier;
	private ModEditText 		edit_mail;
	private ModEditText 		edit_password;
	private FrameLayout			loading_frame;
	private TextView			text_msg2;
	private TextView			button_auto;
	private int colorOff;
	private int colorOn;

	/**
	 * Functions
	 */
	public ActivityLogin() {
		this.utilApkInfo = new UtilApkInfo(this);
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		find();
		setListener();
		
		// Intentのパラメータを取得
		getIntentParams();
		String titltText;
		if(isLogin) titltText = getStr(R.string.login_2);
		else titltText = getStr(R.string.create_account);
		common_topbar.initCommonTopbar(titltText, new OnClickListener(){
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});
		setMode();
		setKeyboardListener();
		edit_mail.setHintTextColor(Color.WHITE);
		edit_password.setHintTextColor(Color.WHITE);

	}


	
	@Override
	public void onResume() {
		super.onResume();
		// 既にキーが存在しているかログインの設定で入っていればすぐに返す
		UtilProf p = new UtilProf(ref);
		akey = p.getAkey();
		String vTm = p.getValidTm();
		// An empty or missing akey means no stored session, so the screen stays open for input.
		if(akey != null && akey.length() > 0){
			if(p.isValidAccount()){
				DebugLog.e("ActivityLogin: valid_tm = "+vTm);
				Intent i = new Intent();
				i.putExtra("akey", akey);
				// vTm is stored as a string, so it is parsed back to the int that callers expect
				// under "valid_tm".
				i.putExtra("valid_tm", Integer.parseInt(vTm));
				setResult(Activity.RESULT_OK, i);
				finishActivity();
			}
		}
	}
	
	
	
	/**
	 * Intentから必要なパラメータを取得
	 */
	private void getIntentParams() {
		IntentExtra intentParams = new IntentExtra(getIntent());
		// Without valid extras isLogin stays false, so the screen falls back to account-creation
		// mode.
		if(intentParams.isValid()){
			isLogin = intentParams.getBoolean("islogin", false);
		}
	}
	
	
	/**
	 * 画面をモードで切り替える
	 */
	private void setMode(){
		// Account creation hides the password-reset and inquiry links; login hides the terms
		// button together with text_msg2 and button_auto.
		if(!isLogin){
			// アカウント作成モード
			text_msg.setText(getString(R.string.msg_create_account));
			button_next.setText(getString(R.string.create_account_button));
			button_forgot_pw.setVisibility(View.GONE);
			button_inquier.setVisibility(View.GONE);
			
		}else {
			// ログインモード
			button_kiyaku.setVisibility(View.GONE);
			text_msg2.setVisibility(View.GONE);
			button_auto.setVisibility(View.GONE);
		}
	}

	
	
	/**
	 * 必要なViewを見つける
	 */
	private void find() {
		common_topbar	= findViewById(R.id.common_topbar);
				
		text_msg			=  findViewById(R.id.text_msg);
		button_kiyaku		=  findViewById(R.id.button_kiyaku);
		button_next			=  findViewById(R.id.button_next);
		button_forgot_pw	=  findViewById(R.id.button_forgot_pw);
		button_inquier		=  findViewById(R.id.button_inquier);
		
		edit_mail 			=  findViewById(R.id.edit_mail);
		edit_password 		=  findViewById(R.id.edit_password);
		loading_frame		=  (FrameLayout)	findAndGone(R.id.loading_frame);
		
		text_msg2			=  findViewById(R.id.text_msg2);
		button_auto			=  findViewById(R.id.button_auto);
		
		// Both views start hidden whatever the mode, and setMode hides them again in login mode.
		text_msg2.setVisibility(View.GONE);
		button_auto.setVisibility(View.GONE);
}
	
	
	/**
	 * キーボードが閉じられた時に呼ばれる
	 */
	private void setKeyboardListener() {
		if (edit_mail != null) {
			edit_mail.setKeyboardListener(new ModEditText.KeyboardListener() {
				@Override
				public void onClose(int keyCode) {
					hideKeyboard();
				}
			});
		}
		
		if (edit_password != null) {
			edit_password.setKeyboardListener(new ModEditText.KeyboardListener() {
				@Override
				public void onClose(int keyCode) {
					hideKeyboard();
				}
			});
		}
	}

	

	
	

	/**
	 * Click listener
	 */
	private void setListener() {
		clickChangeBackground(button_next,R.drawable.zabu_c7_darkgray_solid,R.drawable.zabu_c7_lightgray_solid);
		button_kiyaku.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The terms screen opens only when no other launch is pending; see
				// antiDoubleTapIntent.
				if(antiDoubleTapIntent != null) return;
				
				antiDoubleTapIntent = new Intent(ref,ActivityWebView.class);
				antiDoubleTapIntent.putExtra("url","http://qt.renvanix.jp/s/qt/kiyaku/");
				antiDoubleTapIntent.putExtra("title","利用規約");
				ref.startActivity(antiDoubleTapIntent);
			}
		});
		button_next.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// ログイン・アカウント作成
				hideKeyboard();
				startLogin();
			}
		});
		
		
		colorOff = getResources().getColor(R.color.navy);
		colorOn = getResources().getColor(R.color.lightgray);
		clickChangeTextColor(button_forgot_pw,getResourceColor(R.color.lightgray),getResourceColor(R.color.navy));
		button_forgot_pw.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// パスワードを忘れた方
				if(antiDoubleTapIntent != null) return;
				antiDoubleTapIntent = new Intent(ref,ActivityAccountSettingsResetPw.class);
				// Passes false for "logout" so the reset screen is opened from the login flow.
				antiDoubleTapIntent.putExtra("logout", false);
				startActivity(antiDoubleTapIntent);
			}
		});
		// Returning false lets the click listener still run; the text turns colorOn (lightgray) on
		// press and back to colorOff (navy) on release or cancel.
		button_forgot_pw.setOnTouchListener(new OnTouchListener() {						
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					button_forgot_pw.setTextColor(colorOn);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					button_forgot_pw.setTextColor(colorOff);
					break;
				}
				return false;
			}
		});		
		
		clickChangeTextColor(button_inquier,getResourceColor(R.color.lightgray),getResourceColor(R.color.navy));
		button_inquier.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// お問い合わせ
				if(antiDoubleTapIntent != null) return;
				antiDoubleTapIntent = new Intent(ref,ActivityInquire.class);
				startActivity(antiDoubleTapIntent);
			}
		});
		button_inquier.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					button_inquier.setTextColor(colorOn);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					button_inquier.setTextColor(colorOff);
					break;
				}
				return false;
			}
		});		
		
		clickChangeBackground(button_auto,R.drawable.zabu_c7_darkgray_solid,R.drawable.zabu_c7_lightgray_solid);
		// The click handler is empty, so tapping this button only triggers the background change
		// set up above.
		button_auto.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// 自動ログイン
			}
		});
		
		

		// ローディング時に、後ろのviewを触らせないようにする
		loading_frame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
	}

	
	/**
	 * ローディング画面を表示・非表示する
	 * @param isShow	表示する時はtrue
	 */
	private void loading(final boolean isShow){
		// Showing fades the overlay from 0 to 1 over 300 ms, and hiding fades it from 1 to 0 over
		// 200 ms.
		if(loading_frame == null) return;
		
		float startAlpha, endAlpha;
		int duration;
		
		if(isShow){
			startAlpha = 0f;
			endAlpha = 1f;
			duration = 300;
		}else {
			startAlpha = 1f;
			endAlpha = 0f;
			duration = 200;
		}
		
		// The view is made visible in both cases so that the fade-out can be seen; it is set to
		// GONE only in onAnimationEnd after a hide.
		loading_frame.setVisibility(View.VISIBLE);
		loading_frame.startAnimation(new ModAlphaAnim(startAlpha, endAlpha, 0, duration, new ModAnimListener(){
			@Override
			public void onAnimationEnd(Animation animation){
				if(!isShow){
					loading_frame.setVisibility(View.GONE);
				}
			}
		}));
	}
	
	/**
	 * onDestroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelHttpGetTask();
	}
	
	

	/**
	 * Finish
	 */
	private void finishActivity()
	{
		finish();
	}

	
	
	/**
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Regaining focus means any screen launched from here has closed, so the next tap may
			// launch again.
			antiDoubleTapIntent = null;
		}
	}

	
	
	
	/**
	 * Activityを起動する
	 * @param cls
	 * @param url
	 */
	private void startActivity(final Class<?> cls, final String url) {
		if (antiDoubleTapIntent != null) return;
		antiDoubleTapIntent = new Intent(this,cls);
		antiDoubleTapIntent.putExtra("url", url);
		startActivity(antiDoubleTapIntent);
	}

	
	
	/**
	 * 入力値チェック.
	 *
	 * @return 成功ならゼロ
	 */
	private int checkInputParams() {
		// Returns -9 when the fields are missing, -1 when the mail is empty, -2 when the password
		// is empty, and 0 only when both are filled; a toast is shown for -1 and -2.
		if (edit_mail == null || edit_password == null) {
			return -9;
		}
		
		if (isEmpty(edit_mail.getText().toString())) {
			ModToast.center(this, "メールアドレスが入力されていません。");
			return -1;
		}
		if (isEmpty(edit_password.getText().toString())) {
			ModToast.center(this, "パスワードが入力されていません。");
			return -2;
		}
		return 0;
	}

	
	
	/**
	 * URLを生成.
	 *
	 * @return URL
	 */
	private String createUrl() {
		// Stays null if getString throws, and startLogin then aborts without sending a request.
		String url = null;
		try {
			if (!isLogin) {
				url = getString(BASE_URL_CREATE_ACCOUNT);
			} else {
				url = getString(BASE_URL_LOGIN);
			}

		} catch (Exception e) {
		}
		return url;
	}
	
	
	/**
	 * 端末名をURLエンコードして返す
	 */
	private String getDevice()
	{
		try{
			// The model name is percent-encoded for use as a form value; for example "Pixel 7"
			// becomes "Pixel+7".
			return URLEncoder.encode(android.os.Build.MODEL, "UTF-8");
		}catch (UnsupportedEncodingException e) {
			return "unknown";
		}
	}
	
	/**
	 * ログインチェック.
	 */
	private void checkLogin() {
		// Repeats the same form fields against the login API, whatever isLogin is, and shows no
		// loading overlay; startLogin calls it only for reason "940".
		HttpPostTask post = new HttpPostTask(this, new HttpTaskBase.OnHttpTaskListener() {
			@Override
			public void onStarted() {}
			@Override
			public void onFinished(HttpTaskResult result, String json) {
				if (result != HttpTaskResult.RES_OK) {
					return;
				}
				
				// On success the account returns to the caller at once; unlike startLogin,
				// valid_tm is not compared with the current time here.
				if (parseJson(json)) {
					Intent i = new Intent();
					i.putExtra("akey", akey);
					i.putExtra("valid_tm", valid_tm);
					setResult(Activity.RESULT_OK, i);
					finishActivity();
				}else if (reason.equals("920")) {
					//
					//		有効期限切れ
					//
					Intent i = new Intent(ref, ActivityBillingPop.class);
					i.putExtra("mailaddress", edit_mail.getText().toString());
					i.putExtra("password", edit_password.getText().toString());
					// Started for result, so a successful purchase comes back through
					// onActivityResult with FLAG_BILLING.
					startActivityForResult(i, FLAG_BILLING);
					
				}else{
					//
					//		その他エラー
					//
					ModToast.center(ref, "既に存在するアカウントです。");
				}
			}
		});

		post.setPostValue("login", edit_mail.getText().toString());
		post.setPostValue("password", edit_password.getText().toString());
		post.setPostValue("app_ver", utilApkInfo.getApkVersion());
		post.setPostValue("carrier", "GOOG");
		post.setPostValue("network", utilApkInfo.getNetworkType());
		post.setPostValue("device", getDevice());
		post.setPostValue("mail", BillingUtil.getAccountlist(ref));

		post.execute(getString(BASE_URL_LOGIN));
		
	}
	
	
	/**
	 * JSON解析.
	 */
	private boolean parseJson(final String json) {
		// Logs only whether a body arrived, not its contents.
		DebugLog.d("Login: get json, received = " + (json != null));
		
		if (json == null) {
			return false;
		}

		boolean flag = false;

		try {
			JSONObject j = new JSONObject(json);

			String status = JsonUtil.getString(j, "status");
			// All four fields are assigned before status is checked, so the reason and akey of a
			// failed response are still available to the caller's branches.
			akey = JsonUtil.getString(j, "akey");
			valid_tm = JsonUtil.getInt(j, "valid_tm");
			reason = JsonUtil.getString(j, "reason");
			charge_type = JsonUtil.getString(j, "charge_type");

			// Returns true only for an OK status, and only then is the account persisted to
			// UtilProf; a JSONException leaves the result false.
			if (isOK(status)) {
				flag = true;				
				UtilProf p = new UtilProf(this);
				p.setAkey(akey);
				p.setValidTm(String.valueOf(valid_tm));
				p.setMailAddress(edit_mail.getText().toString());
				p.setPassword(edit_password.getText().toString());
				p.setChargeType(charge_type);

				// ログイン成功時にログイン促進のリーズンは削除
				p.setLoginReason("");				
			}
		} catch (JSONException e) {
		}
		return flag;
	}

	
	
	/**
	 * httpGetTaskをキャンセル
	 */
	private void cancelHttpGetTask() {
		// cancel(true) asks a running task to stop, and clearing the field lets a later call start
		// clean.
		if (httpGetTask != null) { httpGetTask.cancel(true); }
		httpGetTask = null;
	}

	
	
	/**
	 * Close keyboard.
	 */
	public void hideKeyboard() {
		// One window token serves both fields, because they sit in the same window.
		if (imm != null && edit_mail != null) {
			imm.hideSoftInputFromWindow(edit_mail.getWindowToken(), 0);
		}
	}

	
	
	/**
	 * ログインAPIを実行
	 */
	private void startLogin() {

		// A non-zero code means a toast was already shown (or the views are missing), so nothing
		// is sent.
		if (checkInputParams() != 0) {
			return;
		}
		
		String url = createUrl();
		if (url == null) return;
		
		HttpPostTask post = new HttpPostTask(this, new HttpTaskBase.OnHttpTaskListener() {
			@Override
			public void onStarted() {
				// The overlay fades in when the request starts and fades out in onFinished before
				// any result branch runs, including non-OK results.
				loading(true);
			}

			@Override
			public void onFinished(HttpTaskResult result, String json) {
				loading(false);
				if (result != HttpTaskResult.RES_OK) {
					return;
				}
				
				DebugLog.e("ActivityLogin: result received");

				if (parseJson(json)) {

					Date date = new Date();
					long now = date.getTime();
						
					// valid_tm is in seconds and now is in milliseconds; Long.valueOf widens the
					// value before multiplying so it cannot overflow int. For example, a valid_tm
					// of 100 gives 100,000 ms, which is below now, so the billing branch runs.
					if (Long.valueOf(valid_tm) * 1000 > now) {
						Intent i = new Intent();
						i.putExtra("akey", akey);
						i.putExtra("valid_tm", valid_tm);
						setResult(Activity.RESULT_OK, i);
						
						finishActivity();
					}else{
						//　有料
						if(akey != null && akey.length() > 0){
							Intent i = new Intent(ref,ActivityBillingPop.class);
							if(isLogin){
								ModToast.center(ref, "有効期限が切れています。");
								i.putExtra("status", "920");
							}
							i.putExtra("mailaddress", edit_mail.getText().toString());
							i.putExtra("password", edit_password.getText().toString());
							startActivity(i);
							return;
						}
						ModToast.center(ref, "アカウントの作成に失敗しました。もう１度、お試しください。");
					}
				}else if(reason.equals("940")){
					// For this reason code a second POST is sent through checkLogin, which handles
					// its own success and billing result.
					checkLogin();
					
				}else if(reason.equals("901")){
					//
					//		パスワードが違う
					//
					if (isLogin) {
						ModToast.center(ref, "パスワードが間違っています。");
					}else {
						ModToast.center(ref, "メールアドレスが既に登録されています。\nパスワードをお忘れの方はログイン画面よりリセットが可能です。");
					}
				
				}else if(reason.equals("910")){
					//
					//		メールアドレスが未登録
					//
					ModToast.center(ref, "メールアドレスが登録されていません。\n新規登録から登録をお願いします。");
				
				}else if(reason.equals("920")){
					//
					//		有効期限切れ
					//
					ModToast.center(ref, "有効期限が切れています。");
					// Opens billing without expecting a result, so this path never reaches
					// onActivityResult.
					Intent i = new Intent(ref, ActivityBillingPop.class);
					i.putExtra("mailaddress", edit_mail.getText().toString());
					i.putExtra("password", edit_password.getText().toString());
					i.putExtra("status", "920");
					
					startActivity(i);
										
				}else if(reason.equals("930")){
					//
					//		メールアドレスが不正
					//
					ModToast.center(ref, "メールアドレスが間違っています。");
				
				}else if(reason.equals("960")){
					//
					//		ログインIDが変更されている
					//
					ModToast.center(ref, "このログインIDは変更されています。");
				}else {
					// Any reason not matched above is shown to the user along with its code.
					ModToast.center(ref, "エラーが発生しました。コード："+reason);
				}
			}
		});

		post.setPostValue("login", edit_mail.getText().toString());
		post.setPostValue("password", edit_password.getText().toString());
		post.setPostValue("app_ver", utilApkInfo.getApkVersion());
		post.setPostValue("carrier", "GOOG");
		post.setPostValue("network", utilApkInfo.getNetworkType());
		post.setPostValue("device", getDevice());
		post.setPostValue("mail", BillingUtil.getAccountlist(ref));

		post.execute(url);
	}

	
	
	
	

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.e("ActivityLogin: requestCode=" + requestCode + " resultCode=" + resultCode);
		switch(requestCode){
		case(FLAG_BILLING):
			// 購入
			if(resultCode == RESULT_OK) {
				// After a successful purchase, akey and valid_tm are read back from UtilProf
				// rather than from the returned Intent.
				UtilProf p = new UtilProf(ref);
				akey = p.getAkey();
				valid_tm = Integer.parseInt(p.getValidTm());
				Intent ii = new Intent();
				ii.putExtra("akey", akey);
				ii.putExtra("valid_tm", valid_tm);
				setResult(Activity.RESULT_OK, ii);
				finishActivity();
			}else {
				DebugLog.e("ActivityLogin: Billing process : result cancel");
			}
		default:
		}
		
	}
	
}
