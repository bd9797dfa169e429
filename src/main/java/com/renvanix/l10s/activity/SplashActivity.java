/*
 * Launch screen that decides whether the user may go straight to MainActivity. When the
 * application requires it, a privacy-agreement dialog comes first. Then location, phone-state and
 * account permissions are requested, plus notifications on Android 13 and later. Once all are
 * granted, onPrivacyAgreed runs checkValidAccount, which tests the stored access key and its
 * expiry through UtilProf. A missing or expired key triggers restore: subscriptions are queried
 * from Google Play Billing, and each purchase is posted to the server on a worker thread with
 * blocking Apache HTTP calls. The stored login reason code then chooses between MainActivity, the
 * login or intro screens, revalidation, and a dialog.
 */
package com.renvanix.l10s.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.renvanix.android.permission.PermissionState;
import com.renvanix.android.permission.PermissiveActivity;
import com.renvanix.l10s.L10SApplication;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.ApiException;
import com.renvanix.l10s.common.ApiStatusException;
import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.Intents;
import com.renvanix.l10s.common.Logger;
import com.renvanix.l10s.common.SettingInfo;
import com.renvanix.l10s.common.Strings;
import com.renvanix.l10s.common.UtilAudio;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.loader.JsonUtil;
import com.renvanix.l10s.model.PurchaseCompat;
import com.renvanix.l10s.payment.GoogleBillingManager;
import com.renvanix.l10s.service.BgService;
import com.renvanix.libwnihttp.HttpGetTask;
import com.renvanix.libwnihttp.HttpListener.HttpResult;
import com.renvanix.libwnihttp.HttpListener.OnHttpTaskListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends PermissiveActivity {
	private static final String TAG = "SplashActivity";
	/**
	 * Message id passed to showDialog for communication failures; getErrorMsg, getPosButtonLabel
	 * and makeDialog match it to pick the network-error text, an OK button and finishing the
	 * activity.
	 */
	private static final String ERROR = "error";
	/**
	 * Request code used both for the runtime permission request and for coming back from the app
	 * settings screen, so onActivityResult can re-run the permission check in either case.
	 */
	private static final int PERMISSION_REQUEST_ALL = 1000;
	/**
	 * Request code shared by the intro and login screens; onActivityResult finishes the splash
	 * when either is canceled and re-validates the account otherwise.
	 */
	private static final int INTRO = 1001;

	/**
	 * Kept so onResume does not stack a second agreement dialog and onStop can dismiss it.
	 */
	private AlertDialog mAuthorizeDialog;
	private SettingInfo settingInfo = SettingInfo.getInstance();
	/**
	 * Created with the activity on the main thread, so showDialog can post dialogs here from the
	 * purchase worker thread in restore.
	 */
	private Handler toastHandler = new Handler();
	/**
	 * Null until onPrivacyAgreed assigns it; restore writes through it, so restore may only run
	 * after onPrivacyAgreed.
	 */
	private SharedPreferences pref = null;
	private final String LAST_RESTORE_DATE = "last_restore_date";

	private HttpGetTask httpGetTask = null;
	private UtilProf mUtilProf = null;
	/**
	 * Taken from the "restore" intent extra, defaulting to true when the extra is absent, and set
	 * to false once parseCheckAkeyResult gets an OK answer.
	 */
	private boolean isRestore = false;
	/**
	 * Cached access key: reloaded from UtilProf by checkValidAccount, possibly set from intent
	 * extras and by checkAkey during restore; gotoNextAction and the no-purchase branch of restore
	 * branch on whether it is empty.
	 */
	private String akey = null;

	/**
	 * These five fields hold the purchase currently being restored; parsePurchaseData fills them
	 * and checkAkey and sendReceipt read them, so each purchase must be parsed before those calls.
	 */
	private String orderId = "";
	private String productId = "";
	private String purchaseTime = "";
	private String purchaseState = "";
	private String purchaseToken = "";

	public L10SApplication l10SApplication = null;
	/**
	 * Billing connection opened by restore; onDestroy ends it and nulls it, which the connection
	 * callback checks.
	 */
	private GoogleBillingManager mBillingService = null;
	/**
	 * Alias of this for anonymous classes and lambdas, where this would name the inner object.
	 */
	public SplashActivity ref = this;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the app settings screen re-runs the permission request, so permissions
		// granted there are picked up.
		if (requestCode == PERMISSION_REQUEST_ALL) {
			onCheckPermission();
		} else if (requestCode == INTRO) {
			// Canceling the intro or login screen ends the app flow; any other result re-runs the
			// account check, which can reach startApk or restore again.
			if (resultCode == RESULT_CANCELED) {
				finish();
			} else {
				checkValidAccount();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		DebugLog.debugLog("SplashActivity : onCreate()");
		mUtilProf = new UtilProf(this);
		l10SApplication = (L10SApplication)getApplication();
		// The agreement dialog must come before any permission request; its agree button continues
		// to onCheckPermission.
		if (l10SApplication.shouldAuthorize()) {
			showAuthorizeDialog();
		} else {
			onCheckPermission();
		}
	}

	private void showAuthorizeDialog() {
		// A plain TextView with LinkMovementMethod makes links inside the message resource
		// tappable, which a default dialog message would not do.
		TextView message = new TextView(this);
		message.setText(R.string.authorized_dialog_message);
		message.setTextColor(getResources().getColor(android.R.color.primary_text_dark_nodisable));
		message.setMovementMethod(LinkMovementMethod.getInstance());

		mAuthorizeDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.authorized_dialog_title)
				.setView(message)
				.setPositiveButton(R.string.agree_to_use,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// The agreement is persisted before permissions are requested, so
								// shouldAuthorize can treat it as given next time.
								mUtilProf.setAgreeToPrivacyPolicy(true);
								onCheckPermission();
							}
						}
				)
				.setNegativeButton(R.string.cancel,
						(dialog, which) -> finish()
				)
				.setCancelable(false)
				.create();
		mAuthorizeDialog.show();
	}

	private void onCheckPermission() {
		// Android 13以降は通知許可も要求する
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// This requestPermissions takes a request code and a list of permissions; its outcome
			// comes back through onRequestPermissions and onRequestPermissionsResult.
			requestPermissions(PERMISSION_REQUEST_ALL,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.GET_ACCOUNTS,
					Manifest.permission.POST_NOTIFICATIONS);
		} else {
			requestPermissions(PERMISSION_REQUEST_ALL,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.GET_ACCOUNTS);
		}
	}

	@Override
	public void onRequestPermissionsResult(PermissionState state) {
		// All granted leads to onPrivacyAgreed; if a rationale was shown and can still be shown,
		// the request is repeated; otherwise the user can only open app settings, which returns
		// through onActivityResult, or quit.
		if (state.checkPermission()) {
			onPrivacyAgreed();
		} else if (state.isRationaleShown() && state.isRationaleShowable()) {
			onCheckPermission();
		} else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.cannot_continue_without_permission)
					.setPositiveButton(R.string.open_app_settings,
							(dialog, which)
									-> startActivityForResult(Intents.openAppSettings(this), PERMISSION_REQUEST_ALL)
					)
					.setNegativeButton(R.string.finish_app,
							(dialog, which) -> finish()
					)
					.setCancelable(false)
					.create()
					.show();
		}
	}

	protected void onPrivacyAgreed() {
		// Order matters below: pref must be set before checkValidAccount because restore writes
		// through it, and the registration key fetch is started but never waited for.
		mUtilProf.checkEncrypted();

		DebugLog.debugLog("SplashActivity : GCMのキーを取得");
		beginGetRegistrationKey();

		pref = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

		DebugLog.debugLog("SplashActivity : Intentで渡ってきた引数を取得");
		// checkValidAccount re-reads the key from UtilProf, so a key from the intent only counts
		// because getExtras stores it there when non-empty.
		getExtras(getIntent());

		if (l10SApplication != null) {
			l10SApplication.actionOnCreate();
		}

		checkValidAccount();
	}

	@Override
	public void onRequestPermissions(PermissionState state) {
		// From Android 6.0 an explanatory dialog is shown before the system request, which the
		// superclass makes when Forward is tapped; older versions have no runtime permissions, so
		// the state goes straight to the result handler.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.please_grant_permissions_to_use_app)
					.setPositiveButton(R.string.forward,
							(dialog, which) -> super.onRequestPermissions(state)
					)
					.setCancelable(false)
					.create()
					.show();
		} else {
			onRequestPermissionsResult(state);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DebugLog.debugLog("Splash : onNewIntent");
		// A later intent updates akey and isRestore but starts no new check by itself.
		getExtras(intent);
	}

	private void getExtras(Intent intent) {
		try {
			// A null intent throws here, and the catch then resets akey to null and isRestore to
			// false.
			akey = intent.getStringExtra("akey");
			if (!TextUtils.isEmpty(akey)) {
				mUtilProf.setAkey(akey);
			}

			isRestore = intent.getBooleanExtra("restore", true);

			DebugLog.debugLog("Splash : get Extras :: "
					+ " akey = " + akey
					+ " isRestore = " + isRestore
			);
		} catch (Exception e) {
			DebugLog.debugLog("Splash : " + e.toString());
			akey = null;
			isRestore = false;
		}
	}

	private void startIntroActivity() {
		DebugLog.debugLog("Splash : startIntroActivity()");
		startActivityForResult(new Intent(ref, ActivityIntro.class), INTRO);
	}

	private void startLoginActivity() {
		DebugLog.debugLog("Splash : startLoginActivity()");
		// The stored key is cleared first, so when the login screen returns, checkValidAccount
		// finds it empty and goes to restore unless login stored a new one.
		mUtilProf.setAkey("");

		Intent intent = new Intent(ref, ActivityLogin.class);
		// Brings an existing login screen to the front instead of stacking another; its result
		// arrives under INTRO and is handled like the intro screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("islogin", true);
		startActivityForResult(intent, INTRO);
	}

	private void startInquireActivity() {
		startActivity(new Intent(ref, ActivityInquire.class));
	}

	@Override
	protected void onResume() {
		super.onResume();

		DebugLog.debugLog("Splash :: onResume()");
		// Re-shows the agreement dialog when it is required but not visible, for example after
		// onStop dismissed it; right after onCreate it is already showing, so nothing is
		// duplicated.
		if (l10SApplication.shouldAuthorize()) {
			if (mAuthorizeDialog == null || !mAuthorizeDialog.isShowing()) {
				showAuthorizeDialog();
			}
		}
	}


	private void checkValidAccount() {
		// The key is reloaded from UtilProf, overwriting whatever getExtras or an earlier restore
		// put in the field.
		akey = mUtilProf.getAkey();

		DebugLog.debugLog("Splash :: akeyの有効期限切れだったらリストア");
		//有効期限が切れているかどうかのチェック
		if (!checkValidTm()) {
			DebugLog.debugLog("Splash : akeyの有効期限切れ");
			//サービスを止める
			stopService(new Intent(this, BgService.class));
			mUtilProf.setAkey("");

			restore();
		} else {
			DebugLog.debugLog("Splash :　ローカルに認証キーがない場合は、強制的にリストア");
			if (TextUtils.isEmpty(akey)) {
				DebugLog.debugLog("Splash :　ローカルに認証キーがない");
				restore();
			} else {
				DebugLog.debugLog("Splash : 状況に応じてダイアログを出す。　Login Reason = " + mUtilProf.getLoginReason());
				String strReason = mUtilProf.getLoginReason();
				// Reason codes are compared in this order: "950" opens login, "920" forces expiry
				// and shows its dialog, and any other value goes on to the expiry test.
				if (TextUtils.equals(strReason, "950")) {
					DebugLog.debugLog("Splash : 自動アカウントを書き換えた有効なメアド登録あり");
					startLoginActivity();
				} else if (TextUtils.equals(strReason, "920")) {
					DebugLog.debugLog("Splash : 自動アカウントだけど課金期限切れ");
					// Zero makes every later checkValidTm call return false, because 0 is always
					// earlier than the current time.
					mUtilProf.setValidTm("0");
					showDialog(strReason);
				} else {
					DebugLog.debugLog("Splash : akayチェック");
					String strAkey = mUtilProf.getAkey();
					//課金の有効時間チェック
					if (!checkValidTm()) {
						showDialog("920");
					} else {
						checkValid(strAkey);
					}
				}
			}
		}
	}

	private boolean checkValidTm() {
		DebugLog.debugLog("Splash : checkValidTm()　：　ローカルでもっている有効期限の確認");

		long valid_tm = 0;
		try {
			// The stored value is in seconds and is scaled to milliseconds to match
			// currentTimeMillis; for example "5" becomes 5000 ms, far in the past, so the result
			// is false. Any value that does not parse also counts as 0, which is expired.
			valid_tm = Long.valueOf(mUtilProf.getValidTm()) * 1000;
		} catch (Exception e) {
			DebugLog.debugLog("Splash : " + e.toString());
			valid_tm = 0;
		}

		DebugLog.debugLog("Splash : checkValidTm() :: valid_tm = " + valid_tm +
				", System.currentTimeMills() = " + System.currentTimeMillis());

		// A value equal to the current millisecond still counts as valid; only a strictly earlier
		// one is expired.
		if (valid_tm < System.currentTimeMillis()) {
			DebugLog.debugLog("Splash : checkValidTm() = false");
			return false;
		}

		DebugLog.debugLog("Splash : checkValidTm() = true");
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.i("Splash ## onStop()");
		// Dismissing here keeps the dialog from outliving the hidden window; onResume builds a new
		// one if agreement is still needed.
		if (mAuthorizeDialog != null) {
			mAuthorizeDialog.dismiss();
			mAuthorizeDialog = null;
		}
	}

	@Override
	public void onDestroy() {
		DebugLog.debugLog("Splash: onDestroy()");
		// Nulling the manager lets a late billing callback in restore see that the activity is
		// gone and stop.
		if (mBillingService != null) {
			mBillingService.endConnection();
			mBillingService = null;
		}

		super.onDestroy();
	}

	private void startApk() {
		DebugLog.debugLog("Splash: startApk ::: core apk を起動する");
		if (l10SApplication != null) {
			// The application is asked to send the registration id that beginGetRegistrationKey
			// stored.
			l10SApplication.sendRegId();
		}

		// SettingInfo is a shared singleton, so these values must be set before MainActivity
		// starts and reads them; saveOriginalVol records the current volume at launch.
		settingInfo.clsService = BgService.class;
		settingInfo.AppVersion = getAppVersion();
		settingInfo.utilAudio = new UtilAudio(this);
		settingInfo.utilAudio.saveOriginalVol();

		/* proxy設定取得 */
		getProxyPreferences();

		//Handler使ってアクティビティ移動
		Handler handler = new Handler();
		// The main screen starts after a 500 ms delay, and finish removes the splash so Back does
		// not return here.
		handler.postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(getApplication(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, 500);
	}

	/**
	 * プロキシ設定を取得する
	 **/

	private void getProxyPreferences() {
		// Copies proxy on/off, host and port from UtilProf into the shared SettingInfo; the port
		// is stored as text and parsed to an int here.
		DebugLog.debugLog("Splash: getProxyPreferences() ::: ");

		settingInfo.proxyInfo.ProxyOn = mUtilProf.getProxyOnOff();
		settingInfo.proxyInfo.ProxyServer = mUtilProf.getProxyServer();
		settingInfo.proxyInfo.ProxyPortNo = Integer.valueOf(mUtilProf
				.getProxyPortNo());
	}

	private String getAppVersion() {
		String strVersion = "";

		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			// Any failure leaves an empty version; getVersionNumber below falls back to "0"
			// instead.
			strVersion = pi.versionName;
		} catch (Exception e) {
			strVersion = "";
		}

		return strVersion;
	}

	private boolean parseJson(String result) {
		DebugLog.debugLog("Splash :: JSONをParseする");

		// Reads the login API answer: success needs status "OK" and a non-empty key, which is then
		// stored together with valid_tm when present.
		if (result == null) {
			return false;
		}

		try {
			JSONObject json = new JSONObject(result);

			String status = JsonUtil.getString(json, "status");
			String strAkey = JsonUtil.getString(json, "akey");
			String valid_tm = JsonUtil.getString(json, "valid_tm");

			if (!status.equals("OK") || TextUtils.isEmpty(strAkey)) {
				// A rejected answer zeroes the expiry so the next checkValidTm fails, and stores
				// the suspend flag, true only when "suspend" is 1.
				mUtilProf.setValidTm("0");
				int suspend = json.optInt("suspend", 0);
				mUtilProf.setSuspend(suspend == 1);
			} else {
				mUtilProf.setAkey(strAkey);
				if (valid_tm != null) {
					mUtilProf.setValidTm(valid_tm);
				}
				return true;
			}
		} catch (JSONException e) {
			DebugLog.debugLog("Splash : " + e.toString());
		}

		return false;
	}

	private void checkValid(String strAkey) {
		DebugLog.debugLog("Splash : checkValid ::: akeyが有効かをチェック");

		String version = getVersionNumber("", this);

		// A stored expiry still in the future is trusted without a network call; the test is
		// evaluated a second time only for the log line.
		if (checkValidTm()) {
			DebugLog.debugLog("Splash : checkValid ::: checkValidTm()　= " + checkValidTm());
			startApk();
		} else {
			String url;

			// Builds the login URL with akey and ver as encoded query parameters, e.g. the
			// api_login address followed by ?akey=<key>&ver=<versionName>.
			Uri.Builder builder = Uri.parse(getString(R.string.api_login)).buildUpon()
					.appendQueryParameter("akey", strAkey)
					.appendQueryParameter("ver", version);

			url = builder.toString();


			DebugLog.debugLog("Splash : checkValid ::: url = " + url);

			httpGetTask = new HttpGetTask(this, new OnHttpTaskListener() {

				@Override
				public void onStart() {
					DebugLog.debugLog("Splash: checkValid onStartd");
				}

				@Override
				public void onFinish(HttpResult result,
									 String resultJson) {
					DebugLog.debugLog("Splash : checkValid ::: result = " + resultJson);
					// Only an OK HTTP result whose JSON passes parseJson starts the app; a
					// rejected answer or any HTTP failure sends the user to the intro screen under
					// the INTRO request code.
					if (result == HttpResult.RES_OK) {
						if (parseJson(resultJson)) {
							startApk();
						} else {
							Intent intent = new Intent(ref, ActivityIntro.class);
							startActivityForResult(intent, INTRO);
						}
					} else {
						startIntroActivity();
					}
				}
			});

			httpGetTask.execute(url);
		}
	}

	private void beginGetRegistrationKey() {
		Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
		// An already successful task is used at once; otherwise the listener is bound to this
		// activity, so the Task API drops it when the activity stops, and the token is handed to
		// the UI thread. Failures leave the stored id unchanged.
		if (task.isComplete() && task.isSuccessful()) {
			onGotRegistrationKey(task.getResult().getToken());
		} else {
			task.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onGotRegistrationKey(instanceIdResult.getToken());
						}
					});
				}
			});
		}
	}

	private void onGotRegistrationKey(String registrationKey) {
		// Null is ignored, and the id is written only when it differs from the stored one.
		if (registrationKey == null) {
			return;
		}

		String prevRegId = mUtilProf.getGcmRegId();
		if (prevRegId == null || !prevRegId.equals(registrationKey)) {
			DebugLog.debugLog("regid = " + registrationKey);
			mUtilProf.setGcmRegId(registrationKey);
		}
	}

	private void restore() {
		DebugLog.debugLog("Splash : checkSubsItemList() :: googlePlayに接続して継続アイテムリスト");

		//リストア実行日時を保存
		pref.edit().putLong(LAST_RESTORE_DATE, System.currentTimeMillis()).commit();

		// Bound to the main looper so the worker thread below can hand UI work back to the main
		// thread.
		Handler handler = new Handler(getMainLooper());
		mBillingService = new GoogleBillingManager(this);
		mBillingService.startConnection(connected -> {
			// The activity may have finished, or onDestroy may have nulled the manager, while the
			// connection was pending; nothing more is done in that case.
			if (isFinishing() || mBillingService == null) {
				Logger.w(TAG, "Activityが終了しているので処理を中断します。");
				if (mBillingService != null) {
					mBillingService.endConnection();
				}
				return;
			}
			if (connected) {
				// Queries existing purchases; what happens next depends on whether the query
				// succeeded and returned any.
				mBillingService.restore((success, purchases) -> {
					if (isFinishing()) {
						Logger.w(TAG, "Activityが終了しているので処理を中断します。");
						mBillingService.endConnection();
						return;
					}
					if (success && purchases != null && !purchases.isEmpty()) {
						Logger.i(TAG, "Google課金情報あり");

						final List<Purchase> purchaseDataList = purchases;
						// Receipts are sent with blocking HTTP calls, which cannot run on the main
						// thread, so each purchase is processed on a new thread.
						new Thread(new Runnable() {
							public void run() {
								DebugLog.debugLog("Splash : purchaseDataList.size() = " + purchaseDataList.size());
								if (purchaseDataList != null && purchaseDataList.size() > 0) {
									for (int i = 0; i < purchaseDataList.size(); i++) {
										Purchase purchaseData = purchaseDataList.get(i);
										DebugLog.debugLog("Splash : purchaseData = " + purchaseData);
										if (purchaseData != null) {
											boolean ret = false;
											try {
												// A network ApiException shows the network-error
												// dialog and abandons the remaining purchases.
												ret = sendPurchaseData2(purchaseData);
											} catch (ApiException e) {
												DebugLog.e("通信エラーです。", e);
												e.printStackTrace();

												showDialog(ERROR);
												return;
											}

											// The first purchase whose receipt the server accepts
											// starts the app on the main thread, and the loop
											// stops there.
											if (ret) {
												handler.post(new Runnable() {
													public void run() {
														startApk();
													}
												});
												return;
											} else {
												String strReason = mUtilProf.getLoginReason();
												DebugLog.d("Spalsh ## checkSubsItemList() strReason = " + strReason);
												// A rejected receipt with reason "950" opens login
												// at once instead of trying later purchases.
												if (TextUtils.equals(strReason, "950")) {
													startLoginActivity();
													return;
												}
											}
										}
									}

									// No purchase succeeded, so the last stored reason decides:
									// "950" opens login, "920" and "999" show their dialogs, and
									// anything else falls back to gotoNextAction.
									String strReason = mUtilProf.getLoginReason();
									if (TextUtils.equals(strReason, "950")) {
										startLoginActivity();
									} else if (TextUtils.equals(strReason, "920")) {
										showDialog(strReason);
									} else if (TextUtils.equals(strReason, "999")) {
										showDialog(strReason);
									} else {
										gotoNextAction(handler);
									}
									mBillingService.endConnection();
								} else {
									gotoNextAction(handler);
								}
							}
						}).start();
					} else {
						// With no purchases, or a failed query, a suspended key stored in UtilProf
						// is revalidated first, then the current key; with neither, gotoNextAction
						// sends the user to the intro screen.
						Logger.i(TAG, "Google課金情報なし");
						mBillingService.endConnection();
						String akeySuspend = mUtilProf.getAkeySuspend();
						if (Strings.isNotEmpty(akeySuspend)) {
							checkValid(akeySuspend);
						} else {
							if (TextUtils.isEmpty(akey)) {
								gotoNextAction(handler);
							} else {
								checkValid(akey);
							}
						}
					}
				});
			} else {
				// A failed billing connection skips restoring and continues with whatever key is
				// cached.
				Logger.e(TAG, "Google課金情報取得失敗");
				gotoNextAction(handler);
			}
		});
	}

	private void gotoNextAction(Handler handler) {
		DebugLog.debugLog("Splash : リストアの次処理 :: gotoNextAction()");

		// An empty key goes straight to the intro screen; otherwise checkValid is posted through
		// the main-thread handler, because this can be called from the worker thread.
		if (TextUtils.isEmpty(akey)) {
			startIntroActivity();
		} else {
			handler.post(new Runnable() {
				public void run() {
					checkValid(akey);
				}
			});
		}
	}


	private boolean sendPurchaseData2(Purchase purchaseData) throws ApiException {
		DebugLog.debugLog("Splash : sendPurchaseData2 :: リストア処理を行います。");

		// Nullチェック
		if (purchaseData == null) {
			return false;
		}

		if (!parsePurchaseData(purchaseData)) {
			return false;
		}

		//ローカルからもakeyが取れなかったらサーバに問い合わせる
		if (TextUtils.isEmpty(akey)) {
			try {
				// Assigns the field, so a key found from the purchase is also what gotoNextAction
				// and later checks use.
				akey = checkAkey();
			} catch (ApiStatusException e) {
				DebugLog.e("Splash ## ステータスがおかしいです", e);
				return false;
			}
		}

		// 自動IDを発行して受信データを送信する
		if (TextUtils.isEmpty(akey)) {
			DebugLog.debugLog("no akey");
			// parseAutoId stores login and password but no key, so sendReceipt then falls back to
			// the backup key.
			if (!createAutoId()) {
				DebugLog.debugLog("自動ID発行失敗");
				return false;
			}
		}

		DebugLog.debugLog("call sendReceipt");

		return sendReceipt(purchaseData);
	}

	private boolean parsePurchaseData(Purchase data) {
		if (data == null) {
			return false;
		}

		// Only the first product id of the purchase is kept; time and state are converted to
		// strings through PurchaseCompat.
		orderId = data.getOrderId();
		productId = data.getSkus().get(0);
		purchaseTime = PurchaseCompat.getPurchaseTime(data);
		purchaseState = PurchaseCompat.getPurchaseState(data);
		purchaseToken = data.getPurchaseToken();
		if (!TextUtils.isEmpty(productId)) {
			// The product id is also persisted, but only when non-empty.
			mUtilProf.setProductId(productId);
		}
		return true;
	}

	private String checkAkey() throws ApiException, ApiStatusException {
		DebugLog.debugLog("Splash : checkAkey :: サーバーに既存IDを問い合わせる");

		// Form fields sent to the receipt-check API, identifying the purchase to look up an
		// existing account.
		List<NameValuePair> paramAkey = new ArrayList<NameValuePair>();
		paramAkey.add(new BasicNameValuePair("carrier", "GOOG"));
		paramAkey.add(new BasicNameValuePair("orderId", orderId));
		paramAkey.add(new BasicNameValuePair("purchaseTime", purchaseTime));
		paramAkey.add(new BasicNameValuePair("purchaseState", purchaseState));
		paramAkey.add(new BasicNameValuePair("purchaseToken", purchaseToken));

		DefaultHttpClient client = new DefaultHttpClient();

		try {
			String url = getString(R.string.api_receipt_check);
			Logger.v("HttpPost", url);

			HttpPost request = new HttpPost(url);
			// Parameters are sent form-encoded in UTF-8.
			request.setEntity(new UrlEncodedFormEntity(paramAkey, HTTP.UTF_8));
			HttpResponse response = client.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = (HttpEntity) response.getEntity();
			String resultJson = EntityUtils.toString(entity);
			entity.consumeContent();

			// HTTP 200 hands the body to parseCheckAkeyResult; any other status throws
			// ApiStatusException, which the IO catches below do not intercept.
			if (statusCode == HttpStatus.SC_OK) {
				DebugLog.debugLog("Splash : checkAkey : response = " + resultJson);
				return parseCheckAkeyResult(resultJson);
			} else {
				throw new ApiStatusException();
			}
		} catch (ClientProtocolException e) {
			DebugLog.debugLog("Splash : " + e.toString());
		} catch (IOException e) {
			DebugLog.debugLog("Splash : " + e.toString());
		} finally {
			// The connection manager is shut down on every path, including when an exception
			// propagates.
			client.getConnectionManager().shutdown();
		}

		// Reached only after a protocol or IO error, which the caller treats as a network failure.
		throw new ApiException();
	}

	private String parseCheckAkeyResult(String result) throws ApiStatusException {
		DebugLog.debugLog("Splash : parseCheckAkeyResult :: 購入情報から取得したユーザー情報をパースする");

		// An empty body counts as a bad status rather than a network error.
		if (TextUtils.isEmpty(result)) {
			throw new ApiStatusException();
		}

		DebugLog.debugLog("Splash : parseCheckAkeyResult : result = " + result);

		try {
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			// An OK answer stores the key, login and password when non-empty, plus expiry, charge
			// type, reason and suspend flag, drops any cached charge JSON, and clears isRestore.
			// The returned key may be empty.
			if (TextUtils.equals(status, "OK")) {
				String strAkey = json.getString("akey");
				if (!TextUtils.isEmpty(strAkey)) {
					mUtilProf.setAkey(strAkey);
				}
				String login = json.getString("login");
				if (!TextUtils.isEmpty(login)) {
					mUtilProf.setMailAddress(login);
				}
				String password = json.getString("password");
				if (!TextUtils.isEmpty(password)) {
					mUtilProf.setPassword(password);
				}
				// Read as an int and widened; stored as a decimal string in seconds, as
				// checkValidTm expects.
				long valid_tm = json.getInt("valid_tm");
				mUtilProf.setValidTm(String.valueOf(valid_tm));

				String charge_type = json.getString("charge_type");
				mUtilProf.setChargeType(String.valueOf(charge_type));

				if (mUtilProf.getChargeJson() != null) {
					mUtilProf.delChargeJson();
				}

				String reason = json.getString("reason");
				mUtilProf.setLoginReason(reason);
				int suspend = json.optInt("suspend", 0);
				mUtilProf.setSuspend(suspend == 1);
				isRestore = false;
				return strAkey;
			} else {
				DebugLog.debugLog("Splash : parseCheckAkeyResult : status = " + status);
				String reason = json.getString("reason");
				DebugLog.debugLog("Splash : parseCheckAkeyResult : reason = " + reason);
				// A non-OK answer must carry a reason; credentials are still stored, the reason is
				// kept for restore's final check, and the expiry is zeroed.
				if (TextUtils.isEmpty(reason)) {
					throw new ApiStatusException();
				}
				String strAkey = json.getString("akey");
				DebugLog.debugLog("Splash : parseCheckAkeyResult : akey = " + strAkey);
				if (!TextUtils.isEmpty(strAkey)) {
					mUtilProf.setAkey(strAkey);
				}
				String login = json.getString("login");
				if (!TextUtils.isEmpty(login)) {
					mUtilProf.setMailAddress(login);
				}
				String password = json.getString("password");
				if (!TextUtils.isEmpty(password)) {
					mUtilProf.setPassword(password);
				}
				mUtilProf.setLoginReason(reason);
				mUtilProf.setValidTm("0");
				int suspend = json.optInt("suspend", 0);
				mUtilProf.setSuspend(suspend == 1);
				return strAkey;
			}
		} catch (Exception e) {
			DebugLog.e("Splash" + e.toString(), e);
			throw new ApiStatusException(e);
		}
	}

	// 自動アカウントを発行する
	private boolean createAutoId() {
		// Unlike checkAkey, every failure here returns false instead of throwing, so
		// sendPurchaseData2 reports it as an unsent receipt.
		DebugLog.debugLog("Splash : createAutoId : 自動アカウントを発行する ");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("carrier", "GOOG"));
		// Sends the stored key, mail address, account list and app and OS versions so the server
		// can issue an automatic account.
		params.add(new BasicNameValuePair("akey", mUtilProf.getAkey()));
		params.add(new BasicNameValuePair("login", mUtilProf.getMailAddress()));
		params.add(new BasicNameValuePair("gmail", mUtilProf
				.getAccountlist(this)));
		params.add(new BasicNameValuePair("app_ver", getVersionNumber("", this)));
		params.add(new BasicNameValuePair("os_ver", Build.VERSION.RELEASE));

		DefaultHttpClient client = new DefaultHttpClient();

		try {
			String url = getString(R.string.url_auto_publish_account);
			Logger.v("HttpPost", url);

			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = (HttpEntity) response.getEntity();
			String resultJson = EntityUtils.toString(entity);
			entity.consumeContent();

			// Only a 200 response is parsed; any other status falls through to false.
			if (statusCode == HttpStatus.SC_OK) {
				DebugLog.debugLog("Splash : createAutoId : response = "
						+ resultJson);
				return parseAutoId(resultJson);
			}
		} catch (ClientProtocolException e) {
			DebugLog.debugLog("Splash : " + e.toString());
		} catch (IOException e) {
			DebugLog.debugLog("Splash : " + e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return false;
	}

	private boolean parseAutoId(String result) {
		DebugLog.debugLog("Splash : parseAutoId : 自動アカウント発行結果をパースする");

		// Requires status "OK"; login and password overwrite stored values only when non-empty,
		// and the login reason is cleared so parseReceiptResult treats it as empty. Missing keys
		// throw JSONException and give false.
		if (TextUtils.isEmpty(result)) {
			return false;
		}

		try {
			JSONObject json = new JSONObject(result);
			String status = json.getString("status");
			DebugLog.debugLog("Splash : parseAutoId : status = " + status);
			if (TextUtils.isEmpty(status) || !status.equals("OK")) {
				return false;
			}

			String login = json.getString("login");
			if (!TextUtils.isEmpty(login)) {
				mUtilProf.setMailAddress(login);
			}

			String password = json.getString("password");
			if (!TextUtils.isEmpty(password)) {
				mUtilProf.setPassword(password);
			}

			mUtilProf.setLoginReason("");
			return true;
		} catch (JSONException e) {
			DebugLog.debugLog("Splash : " + e.toString());
		}

		return false;
	}

	private boolean sendReceipt(Purchase purchaseData) {
		DebugLog.debugLog("sendReceipt() : 購入情報をサーバーへ送信する");

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("carrier", "GOOG"));
		params.add(new BasicNameValuePair("gmail", mUtilProf
				.getAccountlist(this)));
		params.add(new BasicNameValuePair("app_ver", getVersionNumber("", this)));
		params.add(new BasicNameValuePair("os_ver", Build.VERSION.RELEASE));

		// This local variable shadows the field; when no key is stored, the backup key is sent
		// instead, as after createAutoId.
		String akey = mUtilProf.getAkey();
		if (TextUtils.isEmpty(akey)) {
			akey = mUtilProf.getAkeyBackup();
		}

		params.add(new BasicNameValuePair("akey", akey));

		String login = mUtilProf.getMailAddress();
		// Login and password are included only when present.
		if (!TextUtils.isEmpty(login)) {
			params.add(new BasicNameValuePair("login", login));
		}

		String password = mUtilProf.getPassword();
		if (!TextUtils.isEmpty(password)) {
			params.add(new BasicNameValuePair("password", password));
		}

		DebugLog.debugLog("Splash : akey=" + akey + " / mail=" + login);

		params.add(new BasicNameValuePair("orderId", orderId));
		params.add(new BasicNameValuePair("productId", productId));
		params.add(new BasicNameValuePair("purchaseTime", purchaseTime));
		params.add(new BasicNameValuePair("purchaseState", purchaseState));
		params.add(new BasicNameValuePair("purchaseToken", purchaseToken));

		DefaultHttpClient client = new DefaultHttpClient();

		try {
			String url = getString(R.string.api_send_receipt);
			Logger.v("HttpPost", url);

			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = (HttpEntity) response.getEntity();
			String resultJson = EntityUtils.toString(entity);
			entity.consumeContent();

			if (statusCode == HttpStatus.SC_OK) {
				DebugLog.debugLog("Splash : sendReceipt : response = "
						+ resultJson);

				return parseReceiptResult(purchaseData, resultJson);
			} else {
				// Non-200 and IO failures record reason "999", which restore's final check turns
				// into a dialog.
				mUtilProf.setLoginReason("999");
			}
		} catch (ClientProtocolException e) {
			mUtilProf.setLoginReason("999");
			DebugLog.debugLog("Splash : " + e.toString());
		} catch (IOException e) {
			mUtilProf.setLoginReason("999");
			DebugLog.debugLog("Splash : " + e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}

		return false;
	}

	private boolean parseReceiptResult(Purchase purchaseData, String resultJson) {
		DebugLog.debugLog("parseReceiptResult:購入情報をサーバーへ送信した結果をパースする : resultJson = " + resultJson);

		if (TextUtils.isEmpty(resultJson)) {
			return false;
		}

		try {
			JSONObject jo = new JSONObject(resultJson);

			String status = jo.getString("status");
			// An OK answer stores the new key when non-empty and the expiry, and drops any cached
			// charge JSON.
			if (status.equals("OK")) {
				String strAkey = jo.getString("akey");

				if (!TextUtils.isEmpty(strAkey)) {
					mUtilProf.setAkey(strAkey);
				}

				long valid_tm = jo.getLong("valid_tm");
				mUtilProf.setValidTm(String.valueOf(valid_tm));
				if (mUtilProf.getChargeJson() != null) {
					mUtilProf.delChargeJson();
				}

				String strReason = mUtilProf.getLoginReason();

				DebugLog.debugLog("parseReceiptResult : OK : reason = " + strReason);

				// Success also depends on the reason already stored: empty or "920" returns true,
				// and any other value, such as "950" left by checkAkey, returns false so restore
				// acts on it.
				if (TextUtils.isEmpty(strReason) || TextUtils.equals(strReason, "920")) {
					if (!TextUtils.equals(strReason, "920")) {
						mUtilProf.setLoginReason("");
					}
					DebugLog.debugLog("parseReceiptResult : return true ");
					return true;
				}

				mUtilProf.setLoginReason(strReason);
				DebugLog.debugLog("parseReceiptResult : return false ");
				return false;
			} else {
				// A non-OK answer stores the server's reason for restore to act on; parse failures
				// of any kind record "999".
				String reason = jo.getString("reason");

				DebugLog.debugLog("parseReceiptResult : NG : reason = "
						+ reason);

				mUtilProf.setLoginReason(reason);
			}
		} catch (JSONException e) {
			mUtilProf.setLoginReason("999");

			DebugLog.debugLog(TAG + e.toString());
		} catch (Exception e) {
			mUtilProf.setLoginReason("999");

			DebugLog.debugLog(TAG + e.toString());
		}
		return false;
	}


	/**
	 * Prefixes versionName with title; the code here always passes an empty title, giving e.g.
	 * "1.2", or "0" when the package is not found.
	 */
	public static String getVersionNumber(String title, Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionNumber;

		try {
			versionNumber = title
					+ packageManager.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionNumber = title + "0";
		}

		return versionNumber;
	}


	// メインスレッド以外からメッセージ出力する際(AsyncTask内などから)は、このメソッドで出力
	private void showDialog(final String msgId) {
		// Posting to toastHandler lets the worker thread in restore raise dialogs on the main
		// thread; an empty id shows nothing.
		DebugLog.debugLog("Splash : showDialog : msgId = " + msgId);

		if (TextUtils.isEmpty(msgId)) {
			return;
		}

		toastHandler.post(new Runnable() {
			@Override
			public void run() {
				makeDialog(msgId);
			}
		});
	}

	private String getErrorMsg(String msgId) {
		// "950", "920" and ERROR get their own messages; every other id, including "999", gets the
		// generic one.
		if (TextUtils.equals(msgId, "950")) {
			return getString(R.string.error_msg_950);
		} else if (TextUtils.equals(msgId, "920")) {
			return getString(R.string.error_msg_920);
		} else if (TextUtils.equals(msgId, ERROR)) {
			return getString(R.string.error_msg_network);
		} else {
			return getString(R.string.error_msg_other);
		}
	}

	private String getPosButtonLabel(String msgId) {
		// Button label paired with getErrorMsg: login for "950", OK for "920" and ERROR, and
		// inquiry for everything else.
		if (TextUtils.equals(msgId, "950")) {
			return getString(R.string.login);
		} else if (TextUtils.equals(msgId, "920")) {
			return getString(android.R.string.ok);
		} else if (TextUtils.equals(msgId, ERROR)) {
			return getString(android.R.string.ok);
		} else {
			return getString(R.string.inquire);
		}
	}

	private void makeDialog(final String msgId) {
		DebugLog.debugLog("makeDialog : msg = " + msgId);

		AlertDialog.Builder dialog = new AlertDialog.Builder(ref);

		dialog.setTitle(R.string.info);
		dialog.setMessage(getErrorMsg(msgId));

		String okLabel = getPosButtonLabel(msgId);

		dialog.setCancelable(false);
		// The positive listener is left null here and replaced after show, because buttons exist
		// only once the dialog is shown, and the replacement controls dismissal itself.
		dialog.setPositiveButton(okLabel, null);
		// Only the generic case gets a Cancel button.
		if (!TextUtils.equals(msgId, "950")
				&& !TextUtils.equals(msgId, "920")
				&& !TextUtils.equals(msgId, ERROR)) {
			dialog.setNegativeButton(R.string.cancel, null);
		}
		final AlertDialog alertDialog = dialog.show();
		Button btnPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The positive button opens login for "950", the intro screen for "920", finishes
				// for ERROR and opens the inquiry screen otherwise, then closes the dialog.
				if (TextUtils.equals(msgId, "950")) {
					startLoginActivity();
				} else if (TextUtils.equals(msgId, "920")) {
					startIntroActivity();
				} else if (TextUtils.equals(msgId, ERROR)) {
					finish();
				} else {
					startInquireActivity();
				}
				alertDialog.dismiss();
			}
		});

		Button btnNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		// For ids with a Cancel button, Cancel leads to the intro screen rather than just closing
		// the dialog.
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIntroActivity();
				alertDialog.dismiss();
			}
		});
	}
}
