/*
 * Drives the main screen of an earthquake-alert app. It draws the current report from DataManager
 * onto a map built from per-area images. It plays a scale voice and a per-second countdown voice,
 * and it hosts a web view for the other channels plus a profile view. DataManager delivers
 * Messages through ReceiveHandler to handleMessage. That method picks a channel and calls
 * changeCh, which either draws the report (showQuakeInfo, cancelQuakeInfo, clearQuakeInfo) or
 * loads a page built from profile values and the last GPS fix. Shared state ties these steps
 * together: currentChType, now_lat and now_lon, the media players and the countdown Timer.
 * onCreate must size the layout (screenRate) and cache the countdown views before the handler is
 * registered and any message is drawn.
 */
package com.renvanix.l10s.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.renvanix.android.permission.PermissionState;
import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.L10SApplication;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.DataManager;
import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.Devices;
import com.renvanix.l10s.common.GpsLocation;
import com.renvanix.l10s.common.Intents;
import com.renvanix.l10s.common.LockManager;
import com.renvanix.l10s.common.Logger;
import com.renvanix.l10s.common.ModToast;
import com.renvanix.l10s.common.SettingInfo;
import com.renvanix.l10s.common.UtilAudio;
import com.renvanix.l10s.common.UtilDeviceId;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.ChSelector;
import com.renvanix.l10s.layoutparts.IpButtonBase;
import com.renvanix.l10s.layoutparts.ProfileView;
import com.renvanix.l10s.loader.JsonUtil;
import com.renvanix.l10s.location.LocationClient;
import com.renvanix.l10s.model.EqCenter;
import com.renvanix.l10s.model.NotificationMessageBuilder;
import com.renvanix.l10s.model.PermissionSet;
import com.renvanix.l10s.model.PointArea;
import com.renvanix.l10s.service.BgService;
import com.renvanix.l10s.webview.ModWebView;
import com.renvanix.l10s.webview.ModWebViewClient;
import com.renvanix.l10s.work.LocationUpdateWorker;
import com.renvanix.libwnihttp.HttpGetTask;
import com.renvanix.libwnihttp.HttpListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

//////////////////////////////////////////////
// 受信データの受け取り
//  　タイマースレットで処理
//////////////////////////////////////////////
public class MainActivity extends L10sActivityBase implements MediaPlayer.OnCompletionListener {

    //////////////////////////////////////////////
    //定数
    //////////////////////////////////////////////
    public static final String DEFAULT_TEXT = "－";
    /**
     * Message "what" codes handled in handleMessage. Any other value, including WHAT_FIRST_BOOT
     * and a plain 0, falls to the default branch, which reads the report type codes from
     * DataManager.
     */
    public static final int WHAT_START_DEMO = 1;
    public static final int WHAT_END_APP = 99;
    public static final int WHAT_IGNORED = 8;
    public static final int WHAT_ERROR_MESSAGE = 9;
    /**
     * Made by onWindowFocusChanged, and sent by BgService when the startup data has arrived. It
     * re-shows data on the current channel instead of forcing channel 0.
     */
    public static final int WHAT_FIRST_BOOT = -1;
    /**
     * Values of msg.arg1 in the default branch of handleMessage. ARG1_FIRST_L10S_DATA sets
     * isFirst, so showQuakeInfo plays the scale voice once. Any other value clears isFirst, so the
     * report is redrawn silently.
     */
    public static final int ARG1_FIRST_L10S_DATA = 0;
    public static final int ARG1_NOT_FIRST_L10S_DATA = 1;
    //等倍率
    private static float SCALE_RATE_SINGLE = 1.0f;
    //1.3倍率
    private static float SCALE_RATE_DOWBLE = 0.8667f;
    //等倍率(4/6の初期時のサイズ)
    private static float SCALE_RATE_OTHERS = 0.6667f;

    /**
     * Angle constants for convLatLonToPoint. RAD converts degrees to radians, so PAI_4 - lat *
     * RAD_2 equals half of (90 - lat) degrees, in radians.
     */
    private static final double PAI_4 = Math.PI / 4.0;
    private static final double RAD = Math.PI / 180.0;
    private static final double RAD_2 = RAD / 2.0;

    /**
     * Report codes compared with DataManager values. CANCEL_QUAKE is checked against the
     * message-type code and the other three against the training-type code, as the comments in
     * handleMessage list.
     */
    public static final String CANCEL_QUAKE = "39";
    public static final String CANCEL_TRAINING_QUAKE = "21";
    public static final String NORMAL_QUAKE = "00";
    public static final String TRAINING_QUAKE = "20";

    private static final String TAG = "MainActivity";

    /**
     * Request code for the overlay-permission settings screen; onActivityResult only logs the
     * outcome for it and returns.
     */
    private static final int REQUEST_OVERLAY_PERMISSION_CODE= 1111;

    /**
     * 300000 ms is five minutes: the window after dataManager.getQuakeTime() in which a
     * cancellation still plays the cancel voice.
     */
    private static final int CALL_CANCEL_QUAKETIME = 300000;

    /**
     * Dialogs are held in fields so onPause and onDestroy can dismiss them. mProgressDialog is
     * built once in initProgressDialog and reused each time channel 1 waits for a location fix.
     */
    private ProgressDialog mProgressDialog;
    private AlertDialog    mReloadDialog;
    private AlertDialog    mLogoutDialog;
    private AlertDialog    mPermissionErrorDialog;
    private AlertDialog mOverlayPermissionDialog;


    //////////////////////////////////////////////
    //メンバ定義
    //////////////////////////////////////////////
    private SettingInfo settingInfo = SettingInfo.getInstance();
    /**
     * Process-wide singletons. DataManager holds the report being shown and the handler that
     * delivers messages here; LockManager keeps the screen awake during a countdown.
     */
    private DataManager dataManager = DataManager.getInstance();
    private final LockManager lockManager = LockManager.getInstance();
    private ChSelector ch_selector;

    /**
     * Registered with DataManager in onCreate and cleared in onDestroy, so reports stop arriving
     * once the activity is gone.
     */
    private ReceiveHandler _handler = null;
    private UtilProf utilProf = null;

    /**
     * Countdown timer; non-null means a countdown is running, which onResume uses to take the wake
     * lock again. Every path that cancels it also sets it to null and releases the wake lock.
     */
    protected Timer _timer = null;
    /**
     * Created with the activity on the main thread, so Runnables posted from Timer threads or the
     * GPS callback run on the UI thread.
     */
    protected Handler uiHandler = new Handler();

    //未操作落ちタイマー
    protected Timer _timer_no_operation = null;

    //受信後未操作用タイマー
    protected Timer _timer_after_receive = null;

    /**
     * isActive is true between onResume and onPause. isSetting lets onUserLeaveHint skip its work
     * once.
     */
    protected boolean isActive = false;
    protected boolean isSetting = false;

    //スケールMP3 リソースIDのHashMap
    protected HashMap<String,Integer> media_scale_wni = new HashMap<String,Integer>();

    //スケールMP3 プレイヤ
    protected MediaPlayer mMediaPlayer = null;

    //カウントダウンMP3 プレイヤ
    protected SparseArray<MediaPlayer> media_count = new SparseArray<MediaPlayer>();

    //ホーム・震源のセンター表示位置
    protected PointF SHCenterP = null;
    /**
     * Map points for the home icon and the epicenter mark, in the unscaled coordinates of
     * convLatLonToPoint; they are multiplied by screenRate when placed, and null leaves the view
     * where it is.
     */
    protected PointF SXCenterP = null;

    //カウントダウンTextView(３枚重奏です。。)
    TextView textView_countDown1 = null;
    /**
     * Cached by viewMessage. setCountDown writes text to exactly one of these three views and
     * clears the other two.
     */
    TextView textView_countDown2 = null;
    TextView textView_countDown3 = null;

    //カウントダウン
    int count = 0;

    /**
     * "-999" marks that no fix is known yet. createQuakeUrl replaces it with "0" in these fields
     * for good, and a successful GPS fix replaces it with decimal strings.
     */
    private String now_lat = "-999";
    private String now_lon = "-999";

    private ModWebView mod_webview;

    private ProfileView profile_view;

    /**
     * density comes from the display metrics and screenRate from the fit ratio in adjustWorldmap;
     * both feed resizeBitmap and calcTextSize, so any size change needs adjustWorldmap to run
     * first.
     */
    protected  float density = 1.0f;
    protected  float screenRate = 1.0f;

    /**
     * Channel id shown: 0 is the report screen, 1 the quake page, 2, 3, 5 and 6 other pages, 7 the
     * profile, and 8 and 9 the info page. 4 and unknown ids take the default branch of changeCh.
     */
    private int currentChType = 0;

    private GpsLocation gps = null;

    /**
     * Text-size factor for the home scale text, keyed by the scale code: "01" to "04" and "07"
     * keep 1.0, "5-" to "6+" use 0.8667, and "98" and "99" use 0.6667. Codes not listed get 0.6667
     * through getScaleRate.
     */
    static final HashMap<String,Float> scaleRate = new HashMap<String,Float>(){
        private static final long serialVersionUID = 1L;

        {
            put("98",SCALE_RATE_OTHERS);
            put("99",SCALE_RATE_OTHERS);
            put("01",SCALE_RATE_SINGLE);
            put("02",SCALE_RATE_SINGLE);
            put("03",SCALE_RATE_SINGLE);
            put("04",SCALE_RATE_SINGLE);
            put("5-",SCALE_RATE_DOWBLE);
            put("5+",SCALE_RATE_DOWBLE);
            put("6-",SCALE_RATE_DOWBLE);
            put("6+",SCALE_RATE_DOWBLE);
            put("07",SCALE_RATE_SINGLE);
        }
    };


    /**
     * Factor last applied to the home scale text; adjustInformation and clearQuakeInfo reuse it,
     * so a rotation or clear keeps the size chosen for the current report.
     */
    private float homeScaleRate = SCALE_RATE_OTHERS;
    private float spotScaleRate = SCALE_RATE_OTHERS;
    /**
     * Refreshed in onConfigurationChanged; adjustInformation uses it to choose right-aligned
     * (landscape) or stacked (portrait) placement of the info panel.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public AudioManager audioManager = null;

    /**
     * Read from the profile in onResume; when true, callScale and the countdown treat the ringer
     * as normal, so the voice plays even in silent or vibrate mode.
     */
    boolean isMannermode = false;

    private Context context = this;

    /**
     * Intent whose "content" extra setView reads; replaced by onNewIntent.
     */
    private Intent actvintent;
    /**
     * Retry budget for failed GPS fixes. It is decremented on each failed fix and not restored, so
     * it is shared by every GPS start in this activity instance.
     */
    private int gps_retry_count = 3;
    private HttpGetTask httpGetTask = null;
    /**
     * Set by handleMessage from msg.arg1 and cleared by showQuakeInfo once the scale voice has
     * been started, so a report only sounds once.
     */
    private boolean isFirst = false;
    /**
     * "" for real reports or "T" for training ones; prepended to the scale code to look up the
     * voice in media_scale_wni.
     */
    private String prefix = null;

    /**
     * Static so postMessageStartupHandler can reach it without an instance; each onCreate replaces
     * it with a handler bound to the new activity.
     */
    private static Handler mStartupHandler ;

    /**
     * Set when the user cancels the location wait. A later successful fix then offers the reload
     * dialog instead of notifying mHandler; showReloadDialog and initFlag reset it.
     */
    private boolean isCanceledGetLocation = false;
    /**
     * Set after the demo screen is drawn. The next changeCh(0) consumes it and skips
     * showQuakeInfo, so the demo values are not overwritten by the stored report.
     */
    private boolean isDemo = false;

    /**
     * The initial Handler has no handleMessage override, so the GPS "done" message does nothing
     * until changeCh case 1 replaces this handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Last message handled. handleMessage stores every message, so onWindowFocusChanged
     * synthesizes a first-boot message only while no message has arrived yet.
     */
    private Message msg = null;

    //////////////////////////////////////////////
    // 関数定義
    //////////////////////////////////////////////

    private void initMyContent() {
        // Must run after setContentView in onCreate; later code dereferences these views without
        // null checks.
        ch_selector = findViewById(R.id.ch_selector);
        mod_webview = findViewById(R.id.mod_webview);
        // Maps each web-view jump target to a channel id and shows it. ABOUT and INFO share
        // channel 9, PROFILE_KUNREN opens the profile and then its training section, and unknown
        // targets return to channel 0.
        mod_webview.init(new ModWebViewClient.OnJumpListener() {
            @Override
            public void onJump(ModWebViewClient.JUMPTO jumpto) {
                DebugLog.d("jumpTo = " + jumpto);
                switch (jumpto) {
                    case L10S:
                        currentChType = 0;
                        changeCh(currentChType);
                       break;
                    case QUAKE:
                        currentChType = 1;
                        changeCh(currentChType);
                        break;
                    case TSUNAMI:
                        currentChType = 2;
                        changeCh(currentChType);
                        break;
                    case CHISHO:
                        currentChType = 3;
                        changeCh(currentChType);
                        break;
                    case KUNREN:
                        currentChType = 5;
                        changeCh(currentChType);
                        break;
                    case COLUMN:
                        currentChType = 6;
                        changeCh(currentChType);
                        break;
                    case PROFILE:
                        currentChType = 7;
                        changeCh(currentChType);
                        break;
                    case ABOUT:
                    case INFO:
                        currentChType = 9;
                        changeCh(currentChType);
                        break;
                    case PROFILE_KUNREN:
                        currentChType = 7;
                        changeCh(currentChType);
                        // Runs after changeCh(7). If the profile view is not initialized yet,
                        // changeCh has already returned without showing it.
                        profile_view.gotoKunren();
                        break;
                    default:
                        currentChType = 0;
                        changeCh(currentChType);
                        break;
                }
            }
        });

        profile_view = findViewById(R.id.profile_view);
    }

    /**
     * Appends the profile key and device fields as query parameters to the given page URL;
     * Uri.Builder encodes each value, so the result is a complete URL for startLoad.
     */
    private String createUrlWithParam(String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("akey", utilProf.getAkey())
                .appendQueryParameter("app_ver", UtilDeviceId.getAppVer())
                .appendQueryParameter("android_ver", UtilDeviceId.getOsVer())
                .appendQueryParameter("model", UtilDeviceId.getModel())
                .appendQueryParameter("network", UtilDeviceId.getSimOperator(this))
                .build().toString();
    }

    /**
     * If either coordinate is still the sentinel, both become "0" and stay that way in the fields.
     * A later visit to channel 1 then no longer sees "-999" and loads without waiting for GPS.
     */
    private String createQuakeUrl() {
        if (TextUtils.equals(now_lat, "-999") || TextUtils.equals(now_lon, "-999")) {
            now_lat = "0";
            now_lon = "0";
        }
        String quakeUrl = Uri.parse(getString(R.string.url_quake)).buildUpon()
                .appendQueryParameter("akey", utilProf.getAkey())
                .appendQueryParameter("lat", now_lat)
                .appendQueryParameter("lon", now_lon)
                .appendQueryParameter("devtoken", UtilDeviceId.getHashDevid(this))
                .appendQueryParameter("car", "GOOG")
                .appendQueryParameter("app_ver", UtilDeviceId.getAppVer())
                .appendQueryParameter("android_ver", UtilDeviceId.getOsVer())
                .appendQueryParameter("model", UtilDeviceId.getModel())
                .build().toString();
        DebugLog.d("MainActivity##createQuakeUrl() = " + quakeUrl);
        return quakeUrl;
    }

    /**
     * First clears the web view's pending next URL. Once the profile view is initialized, it also
     * hides that view and moves the selector highlight to chType, then branches per channel.
     */
    private void changeCh(int chType){
        DebugLog.i("MainActivity##changeCh() chType = " + chType);
        mod_webview.setNextUrl(null);
      if (profile_view.isInitialized()) {
          DebugLog.d("MainActivity##changeCh() isInitialized() = " + profile_view.isInitialized());
          profile_view.setVisibility(this, View.GONE);
          ch_selector.setChType(chType);
      }

        //紐付いたチャンネルを表示する
        switch(chType){
            // Channel 0 draws natively, so any web load is stopped and the home icon and name are
            // refreshed before the report is drawn.
            case 0:
                mod_webview.stopLoad();
                updateHome();
                DebugLog.d("MainActivity##changeCh() isDemo == " + isDemo);
                // A demo screen drawn by WHAT_START_DEMO is kept for this one switch; the flag is
                // consumed here.
                if (isDemo) {
                    isDemo = false;
                } else {
                    showQuakeInfo();
                }
                break;
            case 1:
                //自動取得がfalseの場合
                if (!utilProf.getAutoGPS()) {
                    // With auto-GPS off, the stored fields are used as they are; if they are still
                    // "-999", createQuakeUrl sends lat=0 and lon=0.
                    mod_webview.startLoad(createQuakeUrl());
                    return;
                }
                //自動取得がtrueの場合、現在位置の取得を待ってから地震情報を表示
                if (TextUtils.equals(now_lat, "-999") && TextUtils.equals(now_lon, "-999")) {
                    // Waits only while both fields hold the sentinel. The spinner stays until the
                    // GPS callback sends message 0 to mHandler, or until the user presses its
                    // cancel button.
                    mProgressDialog.show();
                    // Replaces mHandler so the GPS callback's sendEmptyMessage lands here. The
                    // page loads only if the user did not cancel and is still on channel 1 when
                    // the fix arrives.
                    mHandler = new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            mProgressDialog.dismiss();
                            if (isCanceledGetLocation) {
                                return;
                            }
                            if (currentChType == 1) {
                                mod_webview.startLoad(createQuakeUrl());
                            }
                        }
                    };
                } else {
                    mod_webview.startLoad(createQuakeUrl());
                }
                break;
            case 2:
                //津波ページを表示
                mod_webview.startLoad(createUrlWithParam(getString(R.string.url_tsunami)));
                break;
            // 地震予測を表示
            case 3:
                // Channels 2, 3, 5 and 6 differ only in which URL resource is decorated by
                // createUrlWithParam.
                mod_webview.startLoad(createUrlWithParam(getString(R.string.url_chisho)));
                break;
            // 訓練地震を表示
            case 5:
                mod_webview.startLoad(createUrlWithParam(getString(R.string.url_kunren)));
                break;
            // コラムを表示
            case 6:
                mod_webview.startLoad(createUrlWithParam(getString(R.string.url_column)));
                break;
            // プロフィール
            case 7:
                // Before the first focus the view is not set up; the focus handler shows it.
                if (!profile_view.isInitialized()) {
                    break;
                }
                profile_view.setVisibility(this, View.VISIBLE);
                // Re-validates the stored key with the login API each time the profile is shown; a
                // failed check writes "0" as the valid time through parseJson.
                checkValid();
                mod_webview.stopLoad();
                break;
            // l10sとは
            case 8:
            // Channels 8 and 9 both show the info page.
            case 9:
                mod_webview.startLoad(createUrlWithParam(getString(R.string.url_info)));
                break;
            default:
                // Covers channel 4 and any id not listed above, and behaves like channel 0 without
                // drawing the report.
                mod_webview.stopLoad();
                updateHome();
        }
    }

    private void retryGetGps() {
    	// Same arguments as the first request in setUpGpsLocation; the listener set there handles
    	// the result again.
    	gps.startLocationService(false, true, 0);
	}

	/**
	 * Called from each onStart. It builds a new GpsLocation and asks for one fix; the listener
	 * stores it and wakes whoever is waiting on it.
	 */
	private void setUpGpsLocation() {
		DebugLog.d("MainActivity :: setUpGpsLocation()");
		gps = new GpsLocation(context);
		gps.setOnGpsLocationAccuracyListener((lat, lon, accuracy, status) -> {
			DebugLog.d("MainActivity##setUpGpsLocation():finishGpsLocationListener() lat=" + lat + "/lon=" + lon);
			// The provider reports failure as -999 in both coordinates; only a pair with neither
			// equal to -999 counts as a fix.
			boolean done = lat != -999d && lon != -999d;
			if (done) {
				now_lat = Double.toString(lat);
				now_lon = Double.toString(lon);
				// Built here if still null, because updateLatLon needs it.
				if (utilProf == null) {
					utilProf = new UtilProf(context);
				}
				utilProf.updateLatLon(now_lat, now_lon);
				// 処理の終了をしらせる
				if (isCanceledGetLocation) {
					if (currentChType == 1) {
						showReloadDialog();
					}
				} else {
					// 取得終了の通知
					mHandler.sendEmptyMessage(0);
				}

				// Posted to the main thread to store the quake URL with the new coordinates as the
				// web view's next URL; changeCh clears it on every channel change.
				uiHandler.post(() -> {
					mod_webview.setNextUrl(createQuakeUrl());
					DebugLog.d("MainActivity :: setNextUrl = " + createQuakeUrl());
				});
            } else {
				// With the budget starting at 3, failures leave 2, 1 and 0, and each of those
				// retries; the fourth failure leaves -1 and stops, so there are at most four
				// attempts.
				gps_retry_count--;
				if (gps_retry_count >= 0) {
					retryGetGps();
				}
			}
        });
        gps.startLocationService(false, true, 0);
    }
    
    //ページ戻りの処理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		DebugLog.i("MainActivity##onActivityResult()");
		super.onActivityResult(requestCode, resultCode, data);
		// The overlay settings screen returns no data; its outcome is only logged.
		if (requestCode == REQUEST_OVERLAY_PERMISSION_CODE) {
			Logger.i(TAG, "SYSTEM_ALERT_WINDOWパーミッションリクエスト結果 : " + canDrawOverlays());
			return;
		}
		// Runs for every other result, cancelled ones included, so the profile view picks up a
		// mail address changed in a sub-screen.
		if (profile_view != null ) {
			profile_view.setCurrentMailAddress(utilProf.getMailAddress());
			profile_view.prepareForAutoAccount();
		}
		//RESULT_OK以外は無視する
		if(resultCode != RESULT_OK){
			return;
		}

		IntentExtra ie = new IntentExtra(data);
		// Picker screens return a "label" and "value" pair; an empty value leaves the profile view
		// unchanged.
		switch(requestCode) {
		case ProfileView.REQUESTCODE_PREF:
		case ProfileView.REQUESTCODE_POP_SCALE_MAX:
		case ProfileView.REQUESTCODE_POP_SCALE:
		case ProfileView.REQUESTCODE_MAGNITUDE:
		case ProfileView.REQUESTCODE_WARNING_SCALE:
			if(!ie.isValid()) { return; }
			if (profile_view == null) { return; }
			String key   = ie.getString("label");
			String value = ie.getString("value");
			if(!value.isEmpty()) {
				profile_view.setResult(requestCode, key, value);
			}
			break;

		case ProfileView.REQUESTCODE_DEMO:
			// The demo screen returns to channel 0; if the demo message was already handled,
			// isDemo keeps its values on screen.
			currentChType = 0;
			changeCh(currentChType);
			break;

		default:
			// Any other screen can ask to log out through a boolean "logout" extra; the app then
			// goes to the background with its players released.
			if(!ie.isValid()) { return; }
			if(ie.getBoolean("logout", false)) {
				if(utilProf != null) {
					utilProf.logout();
				}
				endApp();
			}
			break;
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        DebugLog.i("MainActivity ## onWindowFocusChanged() hasFocus = " + hasFocus);
        // Without the required permissions nothing else runs, matching the early return in
        // onCreate.
        if(!isValidPermission()) {
            return;
        }
        // DataManager is told about every focus change, gain or loss.
        dataManager.setMainActivityActive(hasFocus);

        if (!hasFocus) {
            return;
        }

        //初期化まだの場合は初期化処理を行なう
        if (profile_view != null) {
            // Re-arms the profile view's double-tap guard each time the window regains focus.
            profile_view.resetAntiDoubleTapIntent();
        }
        // One-time setup, done on the first focus because the profile view is initialized here and
        // not in onCreate. Listeners are attached first, then the location refresh, then the
        // selector, then the current channel is shown.
        if (profile_view != null && !profile_view.isInitialized()) {
            profile_view.init();

            profile_view.setOnRequestPermissionListener((requested, requestCode) -> {
                // With requested true, an explanation dialog comes first. Its positive button asks
                // for the permissions, and its negative button reports a denial to the profile
                // view through the REQUESTCODE_RETURN_RESULT path.
                PermissionSet permissionSet = LocationUpdateWorker.BACKGROUND_LOCATION_BY_VERSION;
                if (requested) {
                    AlertDialog alert = new AlertDialog.Builder(this)
                        .setMessage(LocationUpdateWorker.BACKGROUND_LOCATION_BY_VERSION.getMessageResId())
                        .setPositiveButton(R.string.configure, (dialog, which) -> requestPermissions(requestCode, permissionSet.getPermissions()))
                        .setNegativeButton(R.string.turn_off_auto_location, (dialog, which) -> applyRequestPermissionsResult(ProfileView.REQUESTCODE_RETURN_RESULT, false))
                        .setCancelable(false)
                        .create();
                    alert.show();
                } else {
                    requestPermissions(requestCode, permissionSet.getPermissions());
                }
            });

            // Logging out also stops the background service before endApp sends the task to the
            // background.
            profile_view.setOnLogoutClickListener(new IpButtonBase.IpButtonClickListener() {
                @Override
                public void onClicked() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("ログアウトしてアプリケーションを終了します。")
                            //「キャンセル」ボタンを設置
                            .setNegativeButton("キャンセル", (dialog, which) -> {
                            })
                            //「ログアウト」ボタンを設置
                            .setPositiveButton("ログアウト", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    profile_view.logout();
                                    // サービス停止
                                    DebugLog.i("ソケット通信のサービスを止める");
                                    Intent svc_intent = new Intent(MainActivity.this, BgService.class);
                                    stopService(svc_intent);
                                    endApp();
                                }
                            })
                            .create()
                            .show();
                }
            });

            //位置情報を更新
            updateLocation();
            // The selector reports a position, which chIdList converts to a channel id; choosing
            // the channel already shown does nothing.
            ch_selector.init(currentChType, index -> {
                int chId = ChSelector.chIdList[index];
                if (chId == currentChType) {
                    return;
                }
                currentChType = chId;
                changeCh(chId);
            });

            // The profile channel is shown only now, since onCreate ran before init().
            if(L10SApplication.getInstance().isFocused() || currentChType == 7) {
                changeCh(currentChType);
            }

        }

        //起動しなおし処理
        if (msg == null) {
            msg = new Message();
            msg.what = WHAT_FIRST_BOOT;
            msg.arg1 = ARG1_NOT_FIRST_L10S_DATA;
            handleMessage(msg);
        }

    }

    /**
     * Each of the three fallbacks (auto-GPS off, location settings unavailable, lookup failure)
     * re-saves the stored pref value through setPref(getPref()) and redraws the home icon, the
     * same as a successful fix does.
     */
    private void updateLocation() {
        //自動取得が有効にされていない場合は更新しない。
        if (!utilProf.getAutoGPS()) {
            utilProf.setPref(utilProf.getPref());
            updateHome();
            return;
        }

        LocationClient.checkLocationSettings(this, (isAvailable, error) -> {
            if (isAvailable) {
                new LocationClient(this, new LocationClient.OnLocationClientListener() {
                    @Override
                    public void onSuccess(Location loc) {
                        utilProf.updateLatLon(loc, 0L);
                        updateHome();
                    }

                    @Override
                    public void onFailure() {
                        utilProf.setPref(utilProf.getPref());
                        updateHome();
                    }
                }).start();
            } else {
                utilProf.setPref(utilProf.getPref());
                updateHome();
            }
        });
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back is handled on key down only. None of the three branches passes the event to super,
        // so the Activity's own Back handling does not start.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK: {
                    // チャンネルセレクタが開いている場合はそれを閉じる
                    if(ch_selector.isOpen()) {
                        ch_selector.closeSelector();
                        return false;
                    }

                    // webViewが戻れる場合
                    if (mod_webview.canGoBack()) {
                        mod_webview.goBack();
                        return false;
                    }

                    // アプリを終了(バックグラウンドに)
                    lockManager.wakelock_release(getWindow());
                    // Goes to the background instead of finishing, after releasing the wake lock
                    // so the screen may sleep.
                    moveTaskToBack(true);
                    return true;
                }

                default: break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set-up order matters. The permission gate comes first, utilProf is created before
        // anything reads it, and viewMessage caches the countdown views before ReceiveHandler is
        // registered, so an incoming report can be drawn at once.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Returns with most fields unset; onStart, onResume and onWindowFocusChanged test the same
        // condition before touching them.
        if (!isValidPermission()) {
            return;
        }
        // Shows the ready label in the time field until a report is drawn.
        setReadyStatus(true);

        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // 起動時のフラグセット
        initFlag();
        //ソケットサービスの起動
        L10SApplication.getInstance().startSocketService();
        // The audio helper lives in the SettingInfo singleton; the current volume is saved as the
        // original only when the helper is first made.
        if (settingInfo.utilAudio == null) {
            settingInfo.utilAudio = new UtilAudio(this);
            settingInfo.utilAudio.saveOriginalVol();
        }
        utilProf = new UtilProf(this);

        utilProf.firstTime();

        actvintent = getIntent();
        dataManager.setContext(this);

        //ホームを設定
        updateHome();

        // Read before adjustLayoutSize, which uses it in adjustInformation.
        orientation = getResources().getConfiguration().orientation;

        // ダイアログ初期化
        initProgressDialog();

        initMediaPlayer();

        // Besides the error text, this caches the three countdown views that setCountDown needs.
        viewMessage();
        adjustLayoutSize();

        initMyContent();
        // The handler holds the activity only weakly; DataManager keeps it until onDestroy clears
        // it.
        _handler = new ReceiveHandler(this);
        dataManager.setHandler(_handler);

        //インテントからチャンネルを設定
        setView();
        // Lets postMessageStartupHandler refresh the error text on the main thread once the
        // startup retries end.
        mStartupHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                viewMessage();
            }
        };
        // If the retries ended before this activity existed, the refresh is posted now, since no
        // later signal would come.
        if (L10SApplication.getInstance().isStartupRetryFinished()){
            postMessageStartupHandler();
        }
        // canDrawOverlays is true below API 29, so the request is only considered on newer
        // systems.
        if (!canDrawOverlays()) {
            requestOverlayPermission();
        }
    }

    //フラグセット
    private void initFlag() {
        // アクティブフラグ
        isActive = false;

        // 設定中フラグ
        isSetting = false;

        //マナーモード設定受け取り
        isMannermode = false;

        //初回受信フラグ
        isFirst = false;

        //現在地取得キャンセルフラグ
        isCanceledGetLocation = false;
    }

    //新しいインテントを受け取った時の処理
    @Override
    public void onNewIntent(Intent intent){
        // Replaces the stored intent and applies its "content" channel, so a notification tapped
        // while this activity exists still switches channel.
        super.onNewIntent(intent);
        actvintent = intent;
        setView();
    }

    /**
     * The "content" extra holds a channel id as a decimal string; for example "1" opens the quake
     * page. A missing extra keeps the current channel, and a non-numeric one is logged and
     * ignored.
     */
    private void setView(){
        DebugLog.i("MainActivity ## setView()");
        try{
            if (actvintent == null)	return ;
            String value = actvintent.getStringExtra("content");
            if (value==null) return ;

            currentChType = Integer.valueOf(value);
            changeCh(currentChType);
        }catch(NumberFormatException e){
            DebugLog.e("変換できませんでした", e);
        }
    }

    /**
     * dataManager.setHome() recomputes the home point first, because the icon position and the
     * name below are read back from it.
     */
    private void updateHome() {
        ModToast.debug(this, "updateHome");
        dataManager.setHome();
        //ホームのセンター位置表示設定
        SHCenterP = convLatLonToPoint(dataManager.getHomeLat(),dataManager.getHomeLon());
        adjustHome(View.VISIBLE);

        String homeText = dataManager.getHomeName();
        TextView homeTV = findViewById(R.id.text_home);
        homeTV.setText(homeText);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Clears the handler so DataManager stops delivering to this instance, then stops a running
     * countdown, which also releases the wake lock.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        DebugLog.debugLog("MainActivity :: onDestroy()");
        // 受信ハンドラを削除
        dataManager.setHandler(null);
        //カウントダウン中だったらタイマーを止める
        stopCountdownTimer();

        if(mReloadDialog != null){
            mReloadDialog.dismiss();
        }
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.i("MainActivity :: onResume()");

        if(!isValidPermission()) {
            // A missing permission blocks the app. Both buttons finish the activity, the positive
            // one after opening the app's system settings.
            mPermissionErrorDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.cannot_continue_without_permission)
                .setPositiveButton(R.string.open_app_settings, (dialog, which) -> {
                    startActivityForResult(Intents.openAppSettings(this), 0);
                    finish();
                })
                .setNegativeButton(R.string.finish_app, (dialog, which) -> finish())
                .setCancelable(false)
                .show();
            return;
        }

        // An empty stored mail address or password means the session is gone. OK logs out,
        // restarts at SplashActivity and finishes this activity.
        if (TextUtils.isEmpty(utilProf.getMailAddress()) || TextUtils.isEmpty(utilProf.getPassword())) {
            mLogoutDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_msg_logout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        profile_view.logout();
                        startActivity(new Intent(MainActivity.this, SplashActivity.class));
                        MainActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
        }

        // Leaving the screen released the wake lock; a countdown still running needs it again.
        if (_timer != null) {
            lockManager.wakelock_acquire(getApplicationContext(), getWindow());
        }
        //画面遷移後の事を考えonResumeで一度取得する
        if (settingInfo.utilAudio == null) {
            settingInfo.utilAudio = new UtilAudio(this);
            settingInfo.utilAudio.saveOriginalVol();
        }
        isActive = true;
        // Read on every resume so a change made in the profile applies to the next voice.
        isMannermode = utilProf.getMannermodeOnOff();
        setNoOperationTimer();
    }

    @Override
    protected void onPause() {
        DebugLog.i("MainActitvity ## onPause()");
        // Dialogs are dismissed and dropped on pause so none outlives the visible activity;
        // onResume builds them again when needed.
        super.onPause();
        isActive = false;
        if (mLogoutDialog != null) {
            mLogoutDialog.dismiss();
            mLogoutDialog = null;
        }
        if (mPermissionErrorDialog != null) {
            mPermissionErrorDialog.dismiss();
            mPermissionErrorDialog = null;
        }
        if (mOverlayPermissionDialog != null) {
            mOverlayPermissionDialog.dismiss();
            mOverlayPermissionDialog = null;
        }
    }

    @Override
    protected void onStart() {
        DebugLog.i("MainActitvity ## onStart()");
        super.onStart();

        if (!isValidPermission()) {
            return;
        }

        // A new GPS request on every start, so returning to the app refreshes the position.
        setUpGpsLocation();
    }

    @Override
    protected void onRestart() {
        DebugLog.i("MainActivity ## onRestart()");
        super.onRestart();
    }

    /**
     * When the user leaves with Home, the wake lock is released. A set isSetting skips this once;
     * the flag is cleared after every call.
     */
    @Override
    public void onUserLeaveHint() {
        // 設定画面に入ったときには動作させない
        if (!isSetting)
        {
            //時間経過消灯タイマーストップ
            stopNoOperationTimer();

            //スリープ許可ON
            lockManager.wakelock_release(getWindow());
        }
        isSetting = false;
    }

    // ProgressDialogの作成
    private void initProgressDialog(){
        // The spinner cannot be dismissed with Back; only its cancel button ends the wait.
        // Cancelling sets the flag and loads the quake page at once with whatever coordinates
        // createQuakeUrl yields.
        mProgressDialog = new ProgressDialog(this);

        // スタイルを指定する
        mProgressDialog.setMessage("位置情報取得中...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                isCanceledGetLocation = true;
                mod_webview.startLoad(createQuakeUrl());
            }
        });
    }

    /**
     * Not shown while the activity is finishing. The flag is cleared first so later fixes notify
     * mHandler again, and "yes" reloads the quake page with the now-known coordinates.
     */
    private void showReloadDialog() {
        DebugLog.i("MainActivity showReloadDialog()");
        if (isFinishing()) return;
        isCanceledGetLocation = false;
        mReloadDialog = new AlertDialog.Builder(this)
            .setMessage(R.string.dialog_msg_reload)
            .setPositiveButton("はい", (dialog, which) -> mod_webview.startLoad(createQuakeUrl()))
            .setNegativeButton("いいえ", null)
            .setOnCancelListener(null)
            .setCancelable(false)
            .show();
    }

    /**
     * Below API 29 the permission is treated as held; from API 29 up the system is asked.
     */
    private boolean canDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Settings.canDrawOverlays(this);
        }
        return true;
    }

    //API29以上の場合に呼び出す
    //SYSTEM_ALERT_WINDOW権限を取得する
    private void requestOverlayPermission() {
        // Shown only while the profile allows it and on API 28 or later. Ticking the box stores
        // the inverse, so a ticked box hides the dialog from then on.
        if (utilProf != null && utilProf.isShowOverlayPermissionDialog() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View view = View.inflate(this, R.layout.alert_dialog_checkbox, null);
            CheckBox checkBox = view.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> utilProf.setShowOverlayPermissionDialog(!isChecked));
            checkBox.setText(R.string.never_display_again);

            mOverlayPermissionDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_msg_overlay_permission)
                    .setView(view)
                    .setPositiveButton(R.string.go_to_setting, (dialog, which) -> {
                        Uri uri = Uri.parse("package:" + getPackageName());
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri),
                                REQUEST_OVERLAY_PERMISSION_CODE);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    /**
     * Scale voices are only mapped to raw resource ids here, and callScale builds a player on
     * demand. Countdown players are built here, one per listed second, and reused for every
     * countdown.
     */
    private void initMediaPlayer() {
        //スケール対応MP3
        setMediaScale("--",R.raw.up_to_cancel);
        setMediaScale("98",R.raw.up_to_unknown);
        setMediaScale("//",R.raw.up_to_unknown);
        setMediaScale("99",R.raw.up_to_1less);
        setMediaScale("01",R.raw.up_to_1);
        setMediaScale("02",R.raw.up_to_2);
        setMediaScale("03",R.raw.up_to_3);
        setMediaScale("04",R.raw.up_to_4);
        setMediaScale("5-",R.raw.up_to_5minus);
        setMediaScale("5+",R.raw.up_to_5plus);
        setMediaScale("6-",R.raw.up_to_6minus);
        setMediaScale("6+",R.raw.up_to_6plus);
        setMediaScale("07",R.raw.up_to_7);

        //訓練地震のアナウンス
        setMediaScale("T--",R.raw.training_cancel);
        // Training voices use the same scale codes with a "T" prefix, matching the prefix
        // callScale receives for training reports.
        setMediaScale("T98",R.raw.training_unknown);
        setMediaScale("T//",R.raw.training_unknown);
        setMediaScale("T99",R.raw.training_1less);
        setMediaScale("T01",R.raw.training_1);
        setMediaScale("T02",R.raw.training_2);
        setMediaScale("T03",R.raw.training_3);
        setMediaScale("T04",R.raw.training_4);
        setMediaScale("T5-",R.raw.training_5minus);
        setMediaScale("T5+",R.raw.training_5plus);
        setMediaScale("T6-",R.raw.training_6minus);
        setMediaScale("T6+",R.raw.training_6plus);
        setMediaScale("T07",R.raw.training_7);


        //カウントダウン対応MP3設定
        setMediaCount(0, R.raw.countdown_00);
        // Countdown voices exist for seconds 0 to 10, every ten seconds up to 60, and 120 and 180;
        // any other second shows its number silently.
        setMediaCount(1, R.raw.countdown_01);
        setMediaCount(2, R.raw.countdown_02);
        setMediaCount(3, R.raw.countdown_03);
        setMediaCount(4, R.raw.countdown_04);
        setMediaCount(5, R.raw.countdown_05);
        setMediaCount(6, R.raw.countdown_06);
        setMediaCount(7, R.raw.countdown_07);
        setMediaCount(8, R.raw.countdown_08);
        setMediaCount(9, R.raw.countdown_09);
        setMediaCount(10, R.raw.countdown_10);
        setMediaCount(20, R.raw.countdown_20);
        setMediaCount(30, R.raw.countdown_30);
        setMediaCount(40, R.raw.countdown_40);
        setMediaCount(50, R.raw.countdown_50);
        setMediaCount(60, R.raw.countdown_60);
        setMediaCount(120, R.raw.countdown_120);
        setMediaCount(180, R.raw.countdown_180);
    }

    //RAWとのマッピング
    private void setMediaScale(String scale,int rawid){
        media_scale_wni.put(scale, rawid);
    }

    //RAWとのマッピング
    private void setMediaCount(int count,int rawid){
        // MediaPlayer.create returns null when the resource cannot be prepared; that second is
        // then left out of media_count and stays silent.
        MediaPlayer mediaPlayer = MediaPlayer.create(this, rawid);
        if (mediaPlayer == null)
        {
            return ;
        }
        // Every countdown player shares onCompletion, which restores the saved volume after each
        // announcement.
        mediaPlayer.setOnCompletionListener(this);
        media_count.put(count, mediaPlayer);

    }

    /**
     * adjustWorldmap must run first, because it computes screenRate and density, and every later
     * step scales with them.
     */
    private void adjustLayoutSize() {
        DebugLog.debugLog("adjustLayoutSize()");

        // 世界地図とかのサイズ調整
        adjustWorldmap();

        // 列島のサイズ調整
        adjustMap();

        // ホーム
        adjustHome(View.VISIBLE);

        // -1 repositions the epicenter mark without changing its visibility.
        adjustXpoint(-1);

        adjustInformation();
    }

    /**
     * Reads the world map's size without decoding its pixels, then picks screenRate as the smaller
     * of the width and height ratios against the display minus the top bar, so the whole map fits.
     */
    private void adjustWorldmap() {
        int imageWidth = 0;
        int imageHeight = 0;
        int displayWidth = 0;
        int displayHeight = 0;
        BitmapFactory.Options option = new BitmapFactory.Options();
        //画像サイズの取得に留める
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.worldmap, option);
        imageWidth = option.outWidth;
        imageHeight = option.outHeight;
        DisplayMetrics displayMetrics = Devices.getDisplayMetrics(context);
        if (displayMetrics != null) {
            displayWidth = displayMetrics.widthPixels;
            displayHeight =  displayMetrics.heightPixels;
            density	= displayMetrics.density;
        }

        //トップバー分の高さを引く（画像はトップバーの高さで開始する）
        int top_bar_height = context.getResources().getDimensionPixelSize(R.dimen.topbar_height);
        // The map starts below the top bar, so its height is removed from the space available.
        displayHeight -= top_bar_height;

        // Example: a 1080x1920 display with a 150 px top bar and a 640x960 image gives scaleX
        // 1.6875 and scaleY 1770/960 = 1.84375, so screenRate is 1.6875.
        float scaleX = (float)displayWidth / (float)imageWidth;
        float scaleY = (float)displayHeight / (float)imageHeight;
        // 小さい方に合わせる
        screenRate = Math.min(scaleX, scaleY);

        //世界地図のサイズ調整
        resizeBitmap(R.drawable.worldmap, R.id.image_worldmap, screenRate);
        ImageView worldMapIV = findViewById(R.id.image_worldmap);

        LayoutParams params = (LayoutParams)worldMapIV.getLayoutParams();
        worldMapIV.setLayoutParams(params);

        //線のサイズ調整
        resizeBitmap(R.drawable.line, R.id.image_line, screenRate);
        ImageView lineIV = findViewById(R.id.image_line);

        params = (LayoutParams)lineIV.getLayoutParams();
        lineIV.setLayoutParams(params);

        float diffHeight = 0;
        // 横長の場合はトップバー分の高さを上にはみ出させる
        if (displayWidth >= displayHeight) {

            // On wide screens the map block is shifted up by the bar's height through a negative
            // top margin.
            diffHeight = -top_bar_height;
        }


        //全描画のレイアウトサイズ調整
        RelativeLayout mapRL = findViewById(R.id.RelativeLayout_map);
        LayoutParams mapRLParams = (LayoutParams) mapRL.getLayoutParams();
        mapRLParams.topMargin = (int)diffHeight;
        mapRL.setLayoutParams(mapRLParams);
    }

    /**
     * Sets the view's layout size to the resource's decoded size times rate, and scales the image
     * by rate / density with a matrix. The matrix only takes effect when the view's scale type is
     * MATRIX.
     */
    private void resizeBitmap(int drawableId,int imageViewID, float rate) {
        int sizeWidth = 0;
        int sizeHeight = 0;
        BitmapFactory.Options option = new BitmapFactory.Options();

        //画像サイズの取得に留める
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawableId, option);
        sizeWidth = option.outWidth;
        sizeHeight = option.outHeight;

        //操作する画像View
        ImageView imageView = findViewById(imageViewID);
        //レイアウトサイズ取得
        RelativeLayout.LayoutParams params = (LayoutParams)imageView.getLayoutParams();
        // Example: a 100x60 resource at rate 1.5 gets a 150x90 layout size, truncated to whole
        // pixels.
        params.width = (int)((float)sizeWidth * rate);
        params.height = (int)((float)sizeHeight * rate);
        imageView.setLayoutParams(params);

        Matrix mtx = new Matrix();
        //LayoutParamとImageViewのsizeの単位差を補正
        mtx.postScale(rate  /density, rate  /density);
        imageView.setImageMatrix(mtx);
        imageView.invalidate();
    }



    /**
     * position[i], area[i] and the view named "image_area_" + i belong together, so all three must
     * keep the same order and length (52 here). The positions are unscaled offsets, multiplied by
     * screenRate.
     */
    private void adjustMap() {
        PointF[] position = new PointF[] {
                new PointF(472,168), new PointF(446,227), new PointF(499,157),
                new PointF(453,202), new PointF(453,263), new PointF(450,289),
                new PointF(469,289), new PointF(461,326), new PointF(446,323),
                new PointF(440,350), new PointF(449,377), new PointF(442,371),
                new PointF(423,373), new PointF(428,393), new PointF(434,402),
                new PointF(437,430), new PointF(451,397), new PointF(434,407),
                new PointF(399,374), new PointF(418,402), new PointF(406,406),
                new PointF(387,412), new PointF(379,386), new PointF(367,416),
                new PointF(409,335), new PointF(391,373), new PointF(380,360),
                new PointF(362,388), new PointF(368,404), new PointF(350,401),
                new PointF(354,419), new PointF(336,402), new PointF(361,427),
                new PointF(351,437), new PointF(316,408), new PointF(288,412),
                new PointF(281,382), new PointF(313,403), new PointF(321,438),
                new PointF(320,430), new PointF(284,436), new PointF(295,445),
                new PointF(262,420), new PointF(242,435), new PointF(257,444),
                new PointF(207,411), new PointF(234,442), new PointF(235,436),
                new PointF(250,466), new PointF(173,480), new PointF(21,603),
                new PointF(489,633)
        };
        int[] area = new int[] {
                R.drawable.dohoku, R.drawable.donan, R.drawable.doto, R.drawable.doo,
                R.drawable.aomori, R.drawable.akita, R.drawable.iwate, R.drawable.miyagi,
                R.drawable.yamagata, R.drawable.fukushima, R.drawable.ibaraki, R.drawable.tochigi,
                R.drawable.gunma, R.drawable.saitama, R.drawable.tokyo, R.drawable.izu,
                R.drawable.chiba, R.drawable.kanagawa, R.drawable.nagano, R.drawable.yamanashi,
                R.drawable.shizuoka, R.drawable.aichi, R.drawable.gifu, R.drawable.mie,
                R.drawable.niigata, R.drawable.toyama, R.drawable.ishikawa, R.drawable.fukui,
                R.drawable.shiga, R.drawable.kyoto, R.drawable.osaka, R.drawable.hyogo,
                R.drawable.nara, R.drawable.wakayama, R.drawable.okayama, R.drawable.hiroshima,
                R.drawable.shimane, R.drawable.tottori, R.drawable.tokushima, R.drawable.kagawa,
                R.drawable.ehime, R.drawable.kochi, R.drawable.yamaguchi, R.drawable.fukuoka,
                R.drawable.oita, R.drawable.nagasaki, R.drawable.saga, R.drawable.kumamoto,
                R.drawable.miyazaki, R.drawable.kagoshima, R.drawable.okinawa, R.drawable.ogasawara
        };

        for (int i = 0; i < area.length; i++) {
            // getIdentifier looks up the view by name at run time, so the layout must define
            // image_area_0 onward under exactly these names.
            int id = getResources().getIdentifier("image_area_" + String.valueOf(i), "id", getPackageName());
            resizeBitmap(area[i], id, screenRate);
            ImageView telImageView = findViewById(id);
            LayoutParams params = (LayoutParams)telImageView.getLayoutParams();
            params.leftMargin = (int)(position[i].x * screenRate);
            params.topMargin = (int)(position[i].y * screenRate);
            telImageView.setLayoutParams(params);
        }
    }

    /**
     * Scales the home icon, then centres it on SHCenterP using the view's current laid-out width
     * and height. A visibility of -1 leaves the visibility unchanged.
     */
    private void adjustHome(int visivility) {
        // Home
        resizeBitmap(R.drawable.home, R.id.image_home,screenRate);
        ImageView imageHome = findViewById(R.id.image_home);
        LayoutParams params = (LayoutParams)imageHome.getLayoutParams();
        int height = imageHome.getHeight();
        int width = imageHome.getWidth();
        if (SHCenterP != null)
        {
            params.leftMargin = (int)(SHCenterP.x * screenRate) - width/2;
            params.topMargin = (int)(SHCenterP.y * screenRate) - height/2;
        }
        imageHome.setLayoutParams(params);
        if(visivility != -1){
            imageHome.setVisibility(visivility);
        }
    }

    /**
     * Same placement as adjustHome, for the epicenter mark at SXCenterP.
     */
    private void adjustXpoint(int visivility) {
        // Xpoint
        resizeBitmap(R.drawable.xpoint, R.id.image_xpoint,screenRate);
        ImageView imageView = findViewById(R.id.image_xpoint);
        LayoutParams params = (LayoutParams)imageView.getLayoutParams();
        int height = imageView.getHeight();
        int width = imageView.getWidth();
        if (SXCenterP != null)
        {
            params.leftMargin = (int)(SXCenterP.x * screenRate) - width/2;
            params.topMargin = (int)(SXCenterP.y * screenRate) - height/2;
        }
        imageView.setLayoutParams(params);
        if(visivility != -1){
            imageView.setVisibility(visivility);
        }
    }

    /**
     * Lays out the info panel: in landscape it is pinned to the right edge, and in portrait it
     * sits under the seismic info block. Every margin, width and text size below scales with
     * screenRate.
     */
    private void adjustInformation() {
        // 情報
        RelativeLayout rl = findViewById(R.id.RelativeLayout_QuakeSpotInfo);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if( orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.topMargin = (int)(50F * screenRate);
            params.rightMargin = (int)(5F * screenRate);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        } else {
            params.topMargin = (int)(10F * screenRate);
            params.leftMargin = (int)(10F * screenRate);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.RelativeLayout_QuakeSeismicInfo);
            params.addRule(RelativeLayout.BELOW, R.id.RelativeLayout_QuakeSeismicInfo);
        }
        rl.setLayoutParams(params);

        // 現地アイコン
        resizeBitmap(R.drawable.home_l, R.id.image_label_home , screenRate);
        ImageView imageLabelHomeIV = findViewById(R.id.image_label_home);
        LayoutParams params2 = (LayoutParams)imageLabelHomeIV.getLayoutParams();
        params2.topMargin = (int)(10F * screenRate);
        params2.leftMargin = (int)(15F * screenRate);
        imageLabelHomeIV.setLayoutParams(params2);

        // 現地
        TextView textViewHome = findViewById(R.id.text_home);
        LayoutParams params3 = (LayoutParams)textViewHome.getLayoutParams();
        params3.topMargin = (int)(3F * screenRate);
        params3.leftMargin = (int)(-15F * screenRate);
        textViewHome.setLayoutParams(params3);
        textViewHome.setPadding( (int)(10F * screenRate), 0, (int)(15F * screenRate), 0);
        // Text sizes go through calcTextSize, so they follow the map scale rather than the system
        // font.
        textViewHome.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(30F));
        // 線
        ImageView imageLineHomeIV = findViewById(R.id.image_line_home);
        LayoutParams params4 = (LayoutParams) imageLineHomeIV.getLayoutParams();
        params4.width = (int)(340F * screenRate);
        params4.setMargins( (int)(10F * screenRate) ,  (int)(-10f * screenRate), (int)(10f * screenRate), (int)(5F * screenRate));
        imageLineHomeIV.setLayoutParams(params4);

        // 現地予想震度ラベル
        TextView   textViewLHomeS = findViewById(R.id.text_label_homeScale);
        LayoutParams params5 = (LayoutParams)textViewLHomeS.getLayoutParams();
        params5.width = (int)(140F * screenRate);
        textViewLHomeS.setLayoutParams(params5);
        textViewLHomeS.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(26F));

        // 現地予想震度情報
        TextView   textViewHomeS = findViewById(R.id.text_homeScale);
        LayoutParams params6 = (LayoutParams)textViewHomeS.getLayoutParams();
        params6.width = (int)(140F * screenRate);
        params6.height = (int)(75F * screenRate);
        textViewHomeS.setLayoutParams(params6);
        textViewHomeS.setTypeface(null, Typeface.BOLD);
        // Uses the factor of the report on screen, so a rotation keeps the reduced size chosen for
        // long scale text.
        textViewHomeS.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(60F * homeScaleRate));
        textViewHomeS.setPadding( 0, (int)(-8F * screenRate), 0, 0);

        // カウントダウンラベル
        TextView   textViewLCountDown = findViewById(R.id.text_label_countDown);
        LayoutParams params10 = (LayoutParams)textViewLCountDown.getLayoutParams();
        params10.width = (int)(180F * screenRate);
        textViewLCountDown.setLayoutParams(params10);
        textViewLCountDown.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(26F));

        // カウントダウン（1桁表示用）
        TextView   textViewCountDown1 = findViewById(R.id.text_countDown1);
        // The three countdown views share one position and size; setCountDown fills one of them by
        // text length, so each can use its own styling.
        LayoutParams params11 = (LayoutParams)textViewCountDown1.getLayoutParams();
        params11.width = (int)(180F * screenRate);
        params11.height = (int)(75F * screenRate);
        textViewCountDown1.setLayoutParams(params11);
        textViewCountDown1.setTypeface(null, Typeface.BOLD);
        textViewCountDown1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(60F));
        textViewCountDown1.setPadding( 0, (int) (-8F * screenRate), 0, 0);

        // カウントダウン（2桁表示用）
        TextView   textViewCountDown2 = findViewById(R.id.text_countDown2);
        LayoutParams params12 = (LayoutParams)textViewCountDown2.getLayoutParams();
        params12.width = (int)(180F * screenRate);
        params12.height = (int)(75F * screenRate);
        textViewCountDown2.setLayoutParams(params12);
        textViewCountDown2.setTypeface(null, Typeface.BOLD);
        textViewCountDown2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(60F));
        textViewCountDown2.setPadding( 0, (int)(-8F * screenRate), 0, 0);

        // カウントダウン（3桁以上表示用）
        TextView   textViewCountDown3 = findViewById(R.id.text_countDown3);
        LayoutParams params13 = (LayoutParams)textViewCountDown3.getLayoutParams();
        params13.width = (int)(180F * screenRate);
        params13.height = (int)(75F * screenRate);
        textViewCountDown3.setLayoutParams(params13);
        textViewCountDown3.setTypeface(null, Typeface.BOLD);
        textViewCountDown3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(60F));
        textViewCountDown3.setPadding( 0, (int)(-8F * screenRate), 0, 0);

        // カウントダウン単位
        TextView   textViewLCountDownEx = findViewById(R.id.text_label_countDown_exp);
        LayoutParams params14 = (LayoutParams)textViewLCountDownEx.getLayoutParams();

        params14.width = (int)(175F * screenRate);
        params14.height = (int)(70F * screenRate);
        textViewLCountDownEx.setLayoutParams(params14);
        textViewLCountDownEx.setPadding(0, 0, (int)(5F * screenRate), 0);
        textViewLCountDownEx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(28F));
        textViewLCountDownEx.setPadding( 0, (int)(-8F * screenRate), 0, 0);

        TextView trainingLabel = findViewById(R.id.text_training);

        LayoutParams trainingLabelParams = (LayoutParams) trainingLabel.getLayoutParams();
        // The training label's bottom margin comes from a separate dimension for each orientation.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            trainingLabelParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.traing_label_margin_landscape);
        } else {
            trainingLabelParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.traing_label_margin_portrait);

        }
        trainingLabel.setLayoutParams(trainingLabelParams);
    }


    //エラーメッセージ表示
    private void viewMessage() {
        //カウントダウンTextView(３枚重奏です。。)
        textView_countDown1 = this.findViewById(R.id.text_countDown1);
        // Caches the three countdown views for setCountDown as a side effect of showing the error
        // text.
        textView_countDown2 = this.findViewById(R.id.text_countDown2);
        textView_countDown3 = this.findViewById(R.id.text_countDown3);
        String errMesg = dataManager.getErrMassage();
        DebugLog.debugLog("viewMessage() :: ErrMesg = " + errMesg);
        TextView tv = this.findViewById(R.id.text_errmsg);
        // A non-empty message from DataManager is shown; an empty one hides the view and clears
        // its text.
        if (!errMesg.isEmpty() )
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(errMesg);
        }
        else {
            tv.setVisibility(View.INVISIBLE);
            tv.setText("");
        }
    }

    /**
     * Forwards DataManager's messages to the activity. The weak reference lets a destroyed
     * activity be collected even while messages are still queued, and such messages are dropped.
     */
    static class ReceiveHandler extends Handler {

        private final WeakReference<MainActivity> mActivity;

        public ReceiveHandler(MainActivity activityInstance) {
            mActivity = new WeakReference<MainActivity>(activityInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            activity.handleMessage(msg);
        }
    }

    private void handleMessage(Message msg) {
        // Stored before anything else; onWindowFocusChanged checks this field to decide whether a
        // first-boot message is still needed.
        this.msg = msg;
        DebugLog.d("MainActivity##handleMessage msg = { what = " + msg.what + ", arg1 = " + msg.arg1 + " }");
        // 電文種別(39 : キャンセル)
        String cdDnbnShbt = dataManager.getcdDnbnShbt();

        // 訓練種別(00 : 通常、20 : 訓練、21 : 訓練のキャンセル)
        String cdKnrnShbt = dataManager.getcdKnrnShbt();
        boolean trainingRcv = utilProf.getTrainingOnOff();
        DebugLog.d("MainActivity##handleMessage cdDnbnShbt =" + cdDnbnShbt + ", cdKnrnShbt = " + cdKnrnShbt + ", TrainingRcv =" + trainingRcv);

        // The demo, error and end codes act directly. Every other code re-reads the report type
        // from DataManager and either cancels or shows the report.
        switch (msg.what) {
            case WHAT_START_DEMO:
                // The flag is set after drawing, so the next changeCh(0) keeps the demo values.
                showDemoQuakeInfo();
                isDemo = true;
                break;
            case WHAT_IGNORED:
                break;
            case WHAT_ERROR_MESSAGE:
                viewMessage();
                break;
            case WHAT_END_APP:
                endApp();
                setTrainingLabel(false);
                break;
            default: {
                DebugLog.i("MainActivity##handleMessage cdDnbnShbt = " + cdDnbnShbt + ", cdKnrnShbt = " + cdKnrnShbt);
                // Only the synthesized first-boot message keeps the user's current channel; a real
                // report forces channel 0 so it is shown.
                int ch = currentChType;
                if (msg.what != WHAT_FIRST_BOOT) {
                    ch = 0;
                }
                // A cancel message takes priority over the training check. Example: message type
                // "39" cancels even when the training type is "00".
                if (TextUtils.equals(cdDnbnShbt, CANCEL_QUAKE)) {
                    cancelQuakeInfo();
                } else if (TextUtils.equals(cdKnrnShbt, NORMAL_QUAKE)) { //通常の地震情報の場合
                    if (msg.arg1 == ARG1_FIRST_L10S_DATA) {
                        isFirst = true;
                    } else {
                        isFirst = false;
                    }
                   prefix = "";
                    currentChType = ch;
                    changeCh(currentChType);//地震情報表示
                } else if (trainingRcv) {
                    if (TextUtils.equals(cdKnrnShbt, TRAINING_QUAKE)) {
                        if (msg.arg1 == ARG1_FIRST_L10S_DATA) {
                            isFirst = true;
                        } else {
                            isFirst = false;
                        }
                        prefix = "T";
                        currentChType = ch;
                        changeCh(currentChType);//地震情報表示
                    } else if (TextUtils.equals(cdKnrnShbt, CANCEL_TRAINING_QUAKE)) {
                        cancelQuakeInfo();
                    }
                }
            }
        }
    }

    /**
     * Sends the task to the background instead of finishing. Both timers stop and all players are
     * released. media_count becomes null, which isCountPlaying and the countdown tick both check
     * for, until the next countDown makes the players again.
     */
    private void endApp() {
        moveTaskToBack(true);
        lockManager.wakelock_release(getWindow());
        //カウントダウン中だったらタイマーを止める
        stopCountdownTimer();
        stopNoOperationTimer();

        // スケールのプレイヤの解放
        if (mMediaPlayer != null)
        {
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // カウントダウンのプレイヤの解放
        if(media_count != null)
        {
            for (int i = 0; i < media_count.size(); i++) {
                // Each countdown player is released before the array is dropped; countDown
                // rebuilds them if another countdown starts.
                media_count.valueAt(i).release();
            }
            media_count = null;
        }
    }

    /**
     * Stops a running countdown and shows the placeholder. It plays the cancel voice only for a
     * report that was notified within the last five minutes, then resets the screen to ready.
     */
    private void cancelQuakeInfo() {
        // 地震をキャンセルする
        DebugLog.i("MainActivity##cancelQuakeInfo()");
        //カウントダウン中だったらタイマーを止める
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
            lockManager.wakelock_release(getWindow());
        }

        // カウントダウンなし
        setCountDown(DEFAULT_TEXT);

        // 5分以内の通知済みの地震のキャンセルの場合のみ音声を鳴らす
        if (System.currentTimeMillis() < dataManager.getQuakeTime() + CALL_CANCEL_QUAKETIME){
            // The report id must also be in the application's notified list, so a cancellation for
            // a report the user never heard stays silent.
            String temp_quake_id =dataManager.getNDnmSkbQuake();
            if (L10SApplication.getInstance().findNotifiedL10s(temp_quake_id) != null){
              // キャンセル時の音声を鳴らす
              settingInfo.utilAudio.setOriginalVol();
              callScale("--", "");
            }
        }
        clearQuakeInfo();
        setReadyStatus(true);
        setTrainingLabel(false);
    }

    /**
     * Chooses the view by text length: "7" goes to the first view, "45" to the second, "120" to
     * the third. The one-character placeholder lands in the first, and an empty string lands in
     * the third.
     */
    private void setCountDown(String text){
        switch (text.length()) {
            case 1:
                textView_countDown2.setText("");
                textView_countDown3.setText("");
                textView_countDown1.setText(text);
                break;
            case 2:
                textView_countDown1.setText("");
                textView_countDown3.setText("");
                textView_countDown2.setText(text);
                break;
            default:
                textView_countDown1.setText("");
                textView_countDown2.setText("");
                textView_countDown3.setText(text);
                break;
        }
    }
    /**
     * Draws the stored report only on channel 0 and only when a report id exists. Training reports
     * are dropped when training reception is off, and a cancellation clears the screen instead.
     * After drawing, the window is brought to the front and the countdown starts.
     */
    private void showQuakeInfo(){


        if (currentChType != 0)
        {
            DebugLog.d("MainActivity##showQuakeInfo currentChType ==" + currentChType);
            return ;
        }

        Intent intent;
        String   temp_str;

        // eqseqが空の場合は無視
        if( TextUtils.isEmpty(dataManager.getNDnmSkbQuake())  )
        {
            return;
        }

        // A training report shows the training label when training reception is on; with it off,
        // the screen is cleared and the label hidden.
        if( TextUtils.equals(dataManager.getcdKnrnShbt(),TRAINING_QUAKE) )
        {
            if (!utilProf.getTrainingOnOff()){
                // 訓練受信OFFの場合は無視
                clearQuakeInfo();
                setReadyStatus(true);
                setTrainingLabel(false);
                return;
            }else{
                //訓練時は「訓練」ラベルを表示する
                setTrainingLabel(true);
            }
        }else{
            setTrainingLabel(false);
        }
        // キャンセル情報の場合
        if( TextUtils.equals(dataManager.getcdDnbnShbt(),CANCEL_QUAKE) )
        {
            // A stored cancellation resets the screen rather than drawing a report.
            clearQuakeInfo();
            setReadyStatus(true);
            setTrainingLabel(false);
            return;
        }
        // Clears the ready label so the date and time fields can show the report's time.
        setReadyStatus(false);


        // 音量変更
        setSettingVol();

        // 震源地
        TextView quakeCenterTV = findViewById(R.id.text_quakeCenter);

        // An unknown center code leaves the previous text in place.
        EqCenter eqCenter = EqCenter.fromCode(dataManager.getQuakeCenter());
        if (null != eqCenter)
        {
            quakeCenterTV.setText(eqCenter.name);
        }

        // 規模
        TextView magnitudeTV = findViewById(R.id.text_magnitude);
        temp_str = dataManager.getMagnitude() ;
        magnitudeTV.setText(temp_str);

        // 深さ
        TextView depthTV = findViewById(R.id.text_depth);
        temp_str = dataManager.getDepth();
        depthTV.setText(temp_str);

        // 震源地Xの表示位置の変更
        SXCenterP = convLatLonToPoint(dataManager.getfLatitude(), dataManager.getfLongitude());
        // Moves the epicenter mark and the home icon to the report's points and makes both
        // visible.
        adjustXpoint(View.VISIBLE);
        SHCenterP = convLatLonToPoint(dataManager.getHomeLat(), dataManager.getHomeLon());
        adjustHome(View.VISIBLE);

        temp_str = dataManager.getHomeName();
        TextView    homeTV = findViewById(R.id.text_home);
        homeTV.setText(temp_str);

        // 予想震度
        TextView   homeScaleTV = findViewById(R.id.text_homeScale);
        // The estimated scale at home picks both the displayed text and its size factor. Example:
        // "5+" uses 0.8667, so the text is 60 * 0.8667 before calcTextSize.
        temp_str = dataManager.getEstScale();
        String temp_str2 = NotificationMessageBuilder.convertSeismicToShindo(temp_str);
        homeScaleRate = getScaleRate( temp_str).floatValue();
        homeScaleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(60F * homeScaleRate));
        homeScaleTV.setText(temp_str2);

        //発生日時
        TextView dateTime = findViewById(R.id.text_date);
        // Expects exactly eight digits (four for the year, then two each for month and day). Any
        // other length returns here, so the time, area colors, maximum scale, voice and countdown
        // are not updated.
        String date_str = dataManager.getDQuakeKnc();
        if (null == date_str || 8 != date_str.length())
        {
            return;
        }
        date_str = date_str.substring(0, 4) + "年" + date_str.substring(4, 6) + "月" +  date_str.substring(6, 8) + "日"  ;
        dateTime.setText(date_str);

        TextView timeText = findViewById(R.id.text_time);
        String timeText_str = dataManager.getTQuakeKnc();
        // Expects six characters split as hours, minutes and seconds, each written large with a
        // small unit; any other length stops drawing here as well.
        if (null == timeText_str || 6 != timeText_str.length())
        {
            return;
        }
        timeText.setText(Html.fromHtml("<BIG>" + timeText_str.substring(0, 2) + "</BIG><SMALL>時</SMALL>"
                + "<BIG>" + timeText_str.substring(2, 4) + "</BIG><SMALL>分</SMALL>"
                + "<BIG>" + timeText_str.substring(4, 6) + "</BIG><SMALL>秒</SMALL>"));

        int quake_color;

        // エリアの背景色変更に入る前に透過情報をクリアする
        ImageView tel_image ;

        String scale;

        // Resets the color filters from the previous report before painting the new one.
        for (int i = 0; i < 51; i++) {
            // エリアデータをすべてクリア
            int id = getResources().getIdentifier("image_area_" + String.valueOf(i), "id", getPackageName());
            tel_image = findViewById(id);
            tel_image.clearColorFilter();
        }
        // エリアの背景色変更
        ArrayList<DataManager.EbiInfo> ebi_list_now;
        // The list is copied while holding its lock, so the loop below reads a snapshot even if
        // another thread replaces the entries.
        synchronized (dataManager.getEbiArray()) {
            // 別スレッドでの書き換えに備えてコピーする
            ebi_list_now = new ArrayList<DataManager.EbiInfo>(dataManager.getEbiArray());
        }
        // エリアごとの塗り済み震度
        double [] qArea = new double[51];

        // Matches leading zeros followed by at least one digit; group 1 keeps the rest, for
        // example "04" becomes "4" and "00" becomes "0".
        String regex = "^0+([0-9]+.*)";
        for(DataManager.EbiInfo ebi: ebi_list_now)
        {
            // PointAreaのidを取得する
            String tel_id    = ebi.cdLocal;

            String scale_str = ebi.SMaxScale;//各地方の予想最大震度
            DebugLog.debugLog("code=" + tel_id + ",scale=" + scale_str);
            // Numeric form used only for comparing: "5+" becomes 5.5, "5-" becomes 5.0, "04"
            // parses as 4.0 and the unknown "//" as 0, which paints nothing.
            String quake_slevel = scale_str.replace("+", ".5").replace("-", ".0").replace("/", "0");

            // scale_strの先頭にある「"0"」を削除
            Pattern p = Pattern.compile(regex);
            // The stripped form builds the color resource name, while quake_slevel keeps the
            // comparable number.
            Matcher    m = p.matcher(scale_str);
            if(m.matches()) {
                scale_str = m.group(1);
            }

            // Example: "5+" becomes "5plus" and so resource "quake_5plus", and "04" becomes "4"
            // and so "quake_4".
            scale_str = scale_str.replace("+", "plus").replace("-", "minus");

            // Colors are applied to the local area's parent image. qArea keeps the highest level
            // painted per parent, so a weaker local forecast never overwrites a stronger one.
            PointArea pa = PointArea.fromCode(tel_id);
            if (null != pa)
            {
                if (null != pa.parent)
                {
                    // より大きい震度の場合のみ色を付ける
                    if (qArea[pa.parent.code] < Double.parseDouble(quake_slevel))
                    {
                        // 震度情報から色を取得
                        quake_color = getResources().getIdentifier("quake_" + scale_str , "color", getPackageName());
                        // getIdentifier returns 0 when no color resource has that name; that area
                        // is then left unpainted and its level is not recorded.
                        if (( 0  != quake_color ))
                        {
                            tel_image = findViewById(getResources().getIdentifier("image_area_" + pa.parent.code, "id", getPackageName()));
                            // 予想震度の上書き
                            tel_image.setColorFilter(getResources().getColor(quake_color), PorterDuff.Mode.SRC_IN);
                            qArea[pa.parent.code] = Double.parseDouble(quake_slevel);
                        }
                    }
                }
            }
        }

        //最大震度
        scale = dataManager.getMaxScale();
        // The maximum scale code is converted to its display text by NotificationMessageBuilder.
        scale = NotificationMessageBuilder.convertSeismicToShindo(scale  );

        ((TextView) this.findViewById(R.id.text_scale)).setText(scale);


        // The voice follows the home estimate rather than the maximum, and plays only when isFirst
        // is set; isFirst is cleared first so later redraws stay silent.
        String MAX_SCALE = dataManager.getEstScale();
        if (!MAX_SCALE .equals("") && isFirst){
            //音の再生は初回のみ
            isFirst = false;
            callScale(MAX_SCALE,prefix);
        }

        //カウントダウン
        long countDown =  dataManager.getCountDown();
        // Only 1 to 999 seconds are shown; zero, negative or larger values show the placeholder.
        if (countDown > 0 && countDown < 1000)
        {
            setCountDown(String.valueOf(countDown));
        }else {
            //範囲外の場合は秒数を表示しない
            DebugLog.debugLog("countDown(" + countDown + ") overflow");
            setCountDown(DEFAULT_TEXT);
        }

        //メイン画面を前面に表示
        intent = new Intent(context, MainActivity.class);
        // Starts this activity with these flags so it comes to the front when a report is drawn
        // while another screen is showing.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);

        //キャンセル情報の場合はカウントダウンしない
        if (dataManager.getcdDnbnShbt() != null && TextUtils.equals(CANCEL_QUAKE, dataManager.getcdDnbnShbt()))
        {
            DebugLog.d("MainActivity##showQuakeInfo() キャンセル報のためカウントダウンしない");
            setCountDown(DEFAULT_TEXT);
            return;
        }
        else
        {
            // The int cast is exact here because the value was checked to be within 1 to 999
            // above; countDown repeats that check.
            countDown(MAX_SCALE, (int)countDown);
        }

    }

    /**
     * Draws a training screen from the profile's chosen scale and seconds. It uses the current
     * clock for the time, hides the epicenter, plays the "T" voice and starts the countdown.
     */
    private void showDemoQuakeInfo() {
        DebugLog.i("MainActivity##showDemoQuakeInfo()");
        // 現在地
        dataManager.setHome();

        String demoScale = utilProf.getTrainingScale();
        String demoSecond = utilProf.getTrainingSecond();
        setTrainingLabel(true);

        // 音量変更
        setSettingVol();

        // 震源地
        TextView quakeCenterTV = findViewById(R.id.text_quakeCenter);
        quakeCenterTV.setText("訓練");

        // 規模
        TextView magnitudeTV = findViewById(R.id.text_magnitude);
        magnitudeTV.setText("－");

        // 深さ
        TextView depthTV = findViewById(R.id.text_depth);
        depthTV.setText("");

        // 震源地Xは非表示
        SXCenterP = null;
        adjustXpoint(View.INVISIBLE);
        // ホームもデフォルト
        SHCenterP = convLatLonToPoint(dataManager.getHomeLat(), dataManager.getHomeLon());
        adjustHome(View.VISIBLE);

        String temp_str = dataManager.getHomeName();
        TextView    homeTV = findViewById(R.id.text_home);
        homeTV.setText(temp_str);

        // 予想震度
        TextView   homeScaleTV = findViewById(R.id.text_homeScale);
        temp_str  = NotificationMessageBuilder.convertSeismicToShindo(demoScale);
        // The same size rule as real reports, keyed by the chosen demo scale.
        homeScaleRate = getScaleRate(demoScale).floatValue() ;
        homeScaleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, calcTextSize(60F * homeScaleRate));
        homeScaleTV.setText(temp_str);

        //発生日時
        TextView dateTime = findViewById(R.id.text_date);
        Calendar calendar = Calendar.getInstance();
        // Built from Calendar fields without zero padding; for example a month index of 2 shows as
        // "3月".
        String date_str  = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
        dateTime.setText(date_str);

        // 発生時刻
        TextView timeText = findViewById(R.id.text_time);
        timeText.setText( Html.fromHtml( "<BIG>" + calendar.get(Calendar.HOUR_OF_DAY) + "</BIG>" + "<SMALL>時</SMALL>" +
                "<BIG>" + calendar.get(Calendar.MINUTE) + "</BIG>" + "<SMALL>分</SMALL>" +
                "<BIG>" + calendar.get(Calendar.SECOND) + "</BIG>" + "<SMALL>秒</SMALL>"));

        // エリアデータクリア
        ImageView tel_image ;
        for (int i = 0; i < 51; i++) {
            // エリアデータをすべてクリア
            int id = getResources().getIdentifier("image_area_" + String.valueOf(i), "id", getPackageName());
            tel_image = findViewById(id);
            tel_image.clearColorFilter();
        }

        //最大震度
        ((TextView) this.findViewById(R.id.text_scale)).setText(NotificationMessageBuilder.convertSeismicToShindo(demoScale));
        DebugLog.debugLog("MAX_SCALE"+demoScale);
        // An empty demo scale skips the voice, but the screen is still drawn.
        if (!"".equals(demoScale))
        {
            callScale(demoScale, "T");
        }

        //カウントダウン
        DebugLog.debugLog("countDown0"+demoSecond);
        setCountDown(demoSecond);

        // The placeholder means no countdown. Any other value must parse as an integer, and
        // countDown ignores values outside 1 to 999.
        if (demoSecond.compareTo(DEFAULT_TEXT) != 0){
            countDown(demoScale,Integer.parseInt(demoSecond));
        }
    }

    /**
     * Returns the screen to its idle state: placeholders in every field, the current clock in the
     * date and time, no epicenter mark, area colors reset and the countdown cleared.
     */
    private void clearQuakeInfo() {
        DebugLog.i("MainActivity##clearQuakeInfo()");
        String tempStr = "";
        // 現在地
        dataManager.setHome();

        // 音量変更
        setSettingVol();

        // 震源地
        setText(R.id.text_quakeCenter, DEFAULT_TEXT, 0);

        // 規模
        setText(R.id.text_magnitude, DEFAULT_TEXT, 0);

        // 深さ
        setText(R.id.text_depth, DEFAULT_TEXT, 0);

        // 震源地Xを非表示にする
        SXCenterP = null;
        adjustXpoint(View.INVISIBLE);

        // ホームを再描画
        SHCenterP = convLatLonToPoint(dataManager.getHomeLat(), dataManager.getHomeLon());
        adjustHome(View.VISIBLE);

        // ホーム
        tempStr = dataManager.getHomeName();
        setText(R.id.text_home, tempStr, 0);

        // ホーム予想震度
        tempStr = DEFAULT_TEXT;
        // Keeps the scale factor of the last report, so the placeholder has the same size that
        // report's text had.
        setText(R.id.text_homeScale, tempStr, calcTextSize(homeScaleRate * 60F));

        //発生日時
        Calendar calendar = Calendar.getInstance();
        tempStr  = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
        setText(R.id.text_date, tempStr, 0);

        // 発生時刻
        TextView timeText = findViewById(R.id.text_time);
        timeText.setText( Html.fromHtml( "<BIG>" + calendar.get(Calendar.HOUR_OF_DAY) + "</BIG>" + "<SMALL>時</SMALL>" +
                "<BIG>" + calendar.get(Calendar.MINUTE) + "</BIG>" + "<SMALL>分</SMALL>" +
                "<BIG>" + calendar.get(Calendar.SECOND) + "</BIG>" + "<SMALL>秒</SMALL>"));

        ImageView tel_image ;
        int id;
        for (int i = 0; i < 51; i++) {
            // エリアデータをすべてクリア
            id = getResources().getIdentifier("image_area_" + String.valueOf(i), "id", getPackageName());
            tel_image = findViewById(id);
            tel_image.clearColorFilter();
        }

        //最大震度
        setText(R.id.text_scale, DEFAULT_TEXT, 18F);

        //カウントダウン
        setCountDown(DEFAULT_TEXT);
    }

    /**
     * A textSize of 0 leaves the view's current size unchanged.
     */
    private void setText(int id, String tempStr, float textSize){
        TextView textView = findViewById(id);
        textView.setText(tempStr);
        if(textSize != 0){
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }


    /**
     * true puts the ready label in the time field; false clears it. Both clear the date, so a
     * report must set them afterwards.
     */
    private void setReadyStatus(boolean ready) {
        ((TextView) findViewById(R.id.text_time)).setText(
                ready ? getString(R.string.label_ready) : null
        );
        ((TextView) findViewById(R.id.text_date)).setText(null);
    }

    private void setTrainingLabel(boolean enabled) {
        int visibility = enabled ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.text_training).setVisibility(visibility);
    }
    //共通処理==カウントダウン中、スケール通知中の場合は再設定しない


    private void setSettingVol(){
        // Saving while a voice plays would store the raised alert volume as the original, and
        // onCompletion would then restore the wrong level.
        if(isCountPlaying()){
            return;
        }

        if(isScalePlaying()){
            return;
        }
        settingInfo.utilAudio.saveOriginalVol();
    }

    private boolean isCountPlaying() {

        // media_count is null after endApp until the next countdown rebuilds it.
        if (media_count == null)
        {
            return false;
        }
        for( int i = 0; i < media_count.size(); i++ ){
            MediaPlayer mediaPlayer = media_count.valueAt(i);
            if(mediaPlayer != null && mediaPlayer.isPlaying()){
                return true;
            }
        }
        return false;
    }

    private boolean isScalePlaying() {
        if(mMediaPlayer!= null){
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    //カウントダウン
    private void countDown(final String maxScale,int second) {
        // Any running countdown is cancelled first, so a new report restarts from its own second
        // count.
        DebugLog.debugLog("countDown1");
        //カウントダウン中だったらタイマーを止める
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
            lockManager.wakelock_release(getWindow());
        }

        //カウントダウンタイマー
        if (second > 0 && second <= 999) {
            // endApp released the players; they are made again for this countdown.
            if (media_count == null) {
                // endApp released the earlier players, so the map and players are rebuilt here.
                media_count = new SparseArray<MediaPlayer>();
                initMediaPlayer();
            }
            _timer = new Timer();
            count = second;

            lockManager.wakelock_acquire(getApplicationContext(), MainActivity.this.getWindow());
            // Ticks start at once and repeat every second on a Timer thread; each tick is posted
            // to the UI thread. Example: second 3 shows 3, 2, 1, 0 and stops after the 0 tick.
            _timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    //呼び出すスレッドはメインスレッドとは違うので、
                    //Handlerを使ってスレッド処理させる
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // After the last tick count is -1, so ticks already posted before the
                            // cancel return here.
                            if (count < 0) return;
                            boolean isVoiceOnOff = utilProf.getVoiceOnOff();
                            int ringerMode = audioManager.getRingerMode();
                            // Manner mode forces the voice even when the ringer is silent or on
                            // vibrate.
                            if (isMannermode){
                              ringerMode = AudioManager.RINGER_MODE_NORMAL;
                            }
                            //表示を更新する
                            setCountDown(String.valueOf(count));

                            // 音が有効にされていたら
                            if (isVoiceOnOff
                                    && ringerMode != AudioManager.RINGER_MODE_SILENT
                                    && ringerMode != AudioManager.RINGER_MODE_VIBRATE
                            ){

                                //カウントダウンのアナウンスはスケールアナウンス時以外は有効
                                MediaPlayer mp = media_count != null ? media_count.get(count) : null;
                                // A countdown voice is skipped while the scale voice plays, so the
                                // two never overlap; seconds without a player stay silent.
                                if(mp != null && !isScalePlaying()){
                                    float voipU = getQuakeVol(maxScale);
                                    //音量調整
                                    settingInfo.utilAudio.setVol((int)(voipU));
                                    mp.seekTo(0);
                                    mp.start();
                                }
                            }
                            // The zero tick stops the timer and releases the wake lock after
                            // showing and announcing 0.
                            if (count == 0) {
                                if (_timer != null) {
                                    _timer.cancel();
                                    _timer = null;
                                    lockManager.wakelock_release(getWindow());
                                }
                            }
                            // Decremented after the display update, so the number shown always
                            // matches the voice just played.
                            count--;
                        }
                    });
                }
            }, 0, 1 * 1000);
        }
    }

    /**
     * Plays the voice for prefix + scale, for example "T" + "5+" plays the "T5+" entry. It
     * vibrates instead in vibrate mode and does nothing in silent mode or when the voice setting
     * is off.
     */
    private void callScale(String MaxScale,String perfix){
        DebugLog.i("MainActivity##callScale() :: MaxScale =" +MaxScale +" /prefix =" +perfix);
        //スケールを鳴らす
        //音声がOFFの場合
        if (!utilProf.getVoiceOnOff()) return;
        int ringerMode = audioManager.getRingerMode();

        if (isMannermode){
            ringerMode = AudioManager.RINGER_MODE_NORMAL;
        }

        //サイレントモードでは何もしない
        if (ringerMode == AudioManager.RINGER_MODE_SILENT){

        }else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE){
            //バイブ実行
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrator.vibrate replaces any vibration still running, so the second call's pattern
            // (wait 0, on 1000, off 500, on 300, off 100, on 50 ms, no repeat) takes over from the
            // first.
            vibrator.vibrate(1000);
            long[] pattern = {0, 1000, 500,300,100,50};
            vibrator.vibrate(pattern, -1);
        }else {
            // Any earlier scale voice is stopped and released first, so only one scale player
            // exists at a time.
            if(mMediaPlayer != null){
                if(mMediaPlayer .isPlaying()){
                    mMediaPlayer .stop();
                }
                mMediaPlayer .release();
                mMediaPlayer = null;
            }
            // A code with no entry returns silently; the earlier player has already been released
            // by then.
            Integer scale  = media_scale_wni.get(perfix+MaxScale);
            // nullの場合
            if (scale == null)
            {
                return ;
            }
            mMediaPlayer = MediaPlayer.create(this, scale);

            if (mMediaPlayer == null)
            {
                return ;
            }
            mMediaPlayer.setOnCompletionListener(this);
            if (mMediaPlayer != null)
            {
                DebugLog.debugLog("mediaPlayer.start()");
                //音量調整
                float voipU = getQuakeVol(MaxScale);
                // The volume is raised just before starting, and onCompletion restores the saved
                // level.
                settingInfo.utilAudio.setVol((int)(voipU));
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();

            }
        }
    }

    /**
     * Converts the scale code to a number and returns one tenth of the maximum volume times the
     * warning volume if that number reaches the warning threshold, otherwise times the attention
     * volume.
     */
    private float getQuakeVol(String MAX_SCALE) {
        float warningScale = Float.valueOf(utilProf.getWarningScale());
        String attentionVolume = utilProf.getAttentionVolume();
        String warningVolume = utilProf.getWarningVolume();
        //先頭の「0」を削除
        String regex = "^0+([0-9]+.*)";
        Pattern p = Pattern.compile(regex);
        Matcher    m = p.matcher(MAX_SCALE);
        if(m.matches()) {
            MAX_SCALE = m.group(1);
        }

        // Examples: "04" loses its leading zero and gives 4.0, "5+" gives 5.5, "5-" gives 5.0,
        // "99" gives 0.5, and "98", "//" and "--" give 0.
        String voip_str = MAX_SCALE;
// 震度1未満
        if ( MAX_SCALE.compareTo("99")== 0){
            voip_str = "0.5";
        }
// 不明・キャンセル
        else if ( MAX_SCALE.compareTo("98")== 0 ||
                  MAX_SCALE.compareTo("//")== 0 ||
                  MAX_SCALE.compareTo("--")== 0){
                voip_str = "0";
        }
// 震度情報
        else
        {
            voip_str = voip_str.replace("+", ".5").replace("-", ".0");
        }

        float QUAKE  = Float.valueOf(voip_str);

        // 最大量の1/10 × 注意量
         float   voip =  (settingInfo.utilAudio.getMaxVol() / 10.0F);

        // 注意・警報の閾値以上か
        if(QUAKE >= warningScale){
            // Example: with a maximum of 15, a warning scale of 5 and volumes of 3 and 6, "5+"
            // gives 1.5 * 6 = 9.0 and "04" gives 1.5 * 3 = 4.5; setVol receives the int cast, 9
            // and 4.
            voip *= Integer.valueOf(warningVolume);
        }else{
            voip *= Integer.valueOf(attentionVolume);
        }
        return voip;
    }

    /**
     * Shared by the scale player and every countdown player; it puts back the volume saved by
     * saveOriginalVol.
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        //ボリュームを戻す
           settingInfo.utilAudio.setOriginalVol();
    }

    /**
     * Codes missing from scaleRate, such as "//" or "--", get the 0.6667 factor.
     */
    private Float getScaleRate(String Maxscale) {
        if (scaleRate.containsKey(Maxscale))
        {
            return scaleRate.get(Maxscale).floatValue() ;
        }
        else
        {
            return SCALE_RATE_OTHERS;
        }
    }

    /**
     * Maps latitude and longitude to unscaled map coordinates. At longitude 140 the sine term is
     * 0, so x is 457; latitude 52.88862 gives y = 0 and latitude 10.553805 gives y = 1136.
     */
    private PointF convLatLonToPoint(float lat,float lon)
    {
        float 		tanLat0 = (float) Math.tan(PAI_4 - 52.88862f * RAD_2);
        float 		point = (float)(1136 / ((float) Math.tan(PAI_4 - 10.553805f * RAD_2) - tanLat0));
        float 		tanLat = (float) Math.tan(PAI_4 - lat * RAD_2);
        float 		x = (float)(point * tanLat * Math.sin((float)((lon - 140f) * RAD)) + 457f);
        float 		y = (float)(point * (tanLat * Math.cos((float)((lon - 140f) * RAD)) - tanLat0)+ 0f);
        PointF CenterP = new PointF();
        CenterP.x = x;
        CenterP.y = y;
        return CenterP;
    }

    // 終了ボタン
    public void onClickStop(View view) {
        //消灯しないようにする
        stopNoOperationTimer();
        //終了ダイアログ
        AlertDialog.Builder        builder = new AlertDialog.Builder(this);

        // The no-operation timer is stopped while this dialog is open and restarted if the user
        // chooses "no".
        builder.setTitle("アプリケーション終了");
        builder.setMessage("終了してもよろしいですか？");
        builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //タイマー再開
                 setNoOperationTimer();
            }
        });
         builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //終了処理
                 endApp();
            }
         });
        AlertDialog       dialog = builder.create();
         dialog.show();
    }

    // バックグラウンドへ移動
    public void onClickHidden(View view) {
        //時間経過消灯タイマーストップ
        stopNoOperationTimer();
        // Stops the no-operation timer and releases the wake lock so the screen may turn off while
        // hidden.
        moveTaskToBack(true);
        lockManager.wakelock_release(getWindow());
    }

    @Override
     public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is read again and every size and margin is recomputed, because
        // adjustInformation places the panel differently per orientation.
        orientation = getResources().getConfiguration().orientation;
        adjustLayoutSize();
     }

    //カウントダウンのタイマーをストップ
    private void stopCountdownTimer() {
        // Cancels only the countdown timer and its wake lock; the players stay available for the
        // next countdown.
        DebugLog.debugLog("stopCountdownTimer");
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
            lockManager.wakelock_release(getWindow());
        }
    }

    //未操作落ちのタイマーをストップ
    private void stopNoOperationTimer() {
        // Cancels and drops the no-operation timer; calling it again does nothing.
        DebugLog.debugLog("stopNoOperationTimer");
        if (_timer_no_operation != null) {
            _timer_no_operation.cancel();
            _timer_no_operation = null;
        }
    }

    /**
     * Each tap on the screen restarts the no-operation timer.
     */
    public void onClick(View view) {
        //画面をクリック毎に未操作落ちタイマーをリセット
        setNoOperationTimer();
    }

    public void onClickSetting(View view) {
    }

    // 地震情報チャンネルを表示
    public void onClickQuake(View view) {
        // Opens the quake page directly, going through the same location wait as a selector
        // choice.
        currentChType = 1;
        changeCh(currentChType);
    }

    /**
     * Asks the login API whether the stored key is still valid and sends the app version with it.
     * The reply is handled asynchronously by parseJson, which updates the stored key and valid
     * time.
     */
    public void checkValid() {
        DebugLog.debugLog("MainActivity : checkValid()");


            String verStr = "";

            PackageManager pm = getPackageManager();

            try {
                PackageInfo packageInfo;
                if (null != pm) {
                    // Without package info the version is sent as an empty string.
                    packageInfo = pm.getPackageInfo(getPackageName(), 1);
                } else {
                    packageInfo = null;
                }
                if (null != packageInfo) {
                    verStr = packageInfo.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Returns without a request when there is no profile to read the key from.
            if (utilProf == null) return;

            String urlStr = Uri.parse(getString(R.string.api_login)).buildUpon()
                    .appendQueryParameter("akey", utilProf.getAkey())
                    .appendQueryParameter("ver", verStr).toString();

            DebugLog.debugLog("Splash : checkValid ::: url = " + urlStr);
            // The result is only logged here; any change of state happens in parseJson.
            httpGetTask = new HttpGetTask(this, new HttpListener.OnHttpTaskListener() {
                @Override
                public void onStart() {
                    DebugLog.debugLog("MainActivity : checkValid onStartd");
                }

                @Override
                public void onFinish(HttpListener.HttpResult result, String buf) {
                    DebugLog.debugLog("MainActivity : checkValid ::: result = " + buf + " resultCode = " + result);
                    if (result == HttpListener.HttpResult.RES_OK) {

                        if (parseJson(buf)) {
                            DebugLog.debugLog("MainActivity : checkValid :: parseJson(result) = true");
                        }else{
                            DebugLog.debugLog("MainActivity : checkValid :: parseJson(result) = false");
                        }

                    } else {
                        DebugLog.debugLog("MainActivity : checkValid :: resultCode != HttpResult.RES_OK");
                    }
                }
            });

            httpGetTask.execute(urlStr);
    }

    /**
     * On status "OK" with a non-empty key, stores the key and, if present, the valid time, and
     * returns true. Any other status stores "0" as the valid time. Malformed JSON is logged and
     * returns false.
     */
    private boolean parseJson(String result) {

        DebugLog.debugLog("MainActivity :: JSONをParseする");

        if (null == result) return false;

        try {
            JSONObject resultObject = new JSONObject(result);

            String status = JsonUtil.getString(resultObject, "status");
            String akey = JsonUtil.getString(resultObject, "akey");
            String valid_tm = JsonUtil.getString(resultObject, "valid_tm");

            DebugLog.debugLog("MainActivity :: JSONをParseする status = " + status);
            DebugLog.debugLog("MainActivity :: JSONをParseする akey = " + (akey != null ? "****" : null));
            DebugLog.debugLog("MainActivity :: JSONをParseする valid_tm = " + valid_tm);
            // The key is logged only as a mask, never in full.
            if (status.equals("OK") && !isEmpty(akey)) {

                utilProf.setAkey(akey);

                if (valid_tm != null) {
                    utilProf.setValidTm(valid_tm);
                }

                return true;

            } else {
                utilProf.setValidTm("0");
            }

        } catch (JSONException e) {
            DebugLog.debugLog("MainActivity : " + e.toString());
        }
        return false;
    }

    /**
     * Scales a design size by screenRate / density and returns it in dip. Example: 30 with
     * screenRate 1.5 and density 3.0 gives 15.
     */
    private float calcTextSize( float size){
        return size * (screenRate / density);
    }

    /**
     * Valid only after some onCreate has set mStartupHandler; the most recently created activity
     * receives the refresh.
     */
    public static void postMessageStartupHandler(){
        mStartupHandler.sendEmptyMessage(0);
    }

    /**
     * Both location request codes follow the same rules. Granted reports true. A denial after the
     * rationale was shown reports false. Otherwise a dialog offers the app settings, and either of
     * its buttons reports false first.
     */
    @Override
    public void onRequestPermissionsResult(PermissionState permissionState) {
        int requestCode = permissionState.getRequestCode();
        switch (requestCode) {
            case ProfileView.REQUESTCODE_RETURN_RESULT:
                if (permissionState.checkPermission()) {
                    applyRequestPermissionsResult(requestCode, true);
                } else if (permissionState.isRationaleShown() && permissionState.isRationaleShowable()) {
                    applyRequestPermissionsResult(requestCode, false);
                } else {
                    AlertDialog alert = new AlertDialog.Builder(this)
                        .setMessage(R.string.runtime_permission_location_denied)
                        .setPositiveButton(R.string.open_app_settings, (dialog, which) -> {
                            applyRequestPermissionsResult(requestCode, false);
                            startActivityForResult(Intents.openAppSettings(this), 10000);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> applyRequestPermissionsResult(requestCode, false))
                        .setCancelable(false)
                        .create();
                    alert.show();
                }
                break;
            case ProfileView.REQUESTCODE_NOT_RETURN_RESULT:
                if (permissionState.checkPermission()) {
                    applyRequestPermissionsResult(requestCode, true);
                } else if (permissionState.isRationaleShown() && permissionState.isRationaleShowable()) {
                    applyRequestPermissionsResult(requestCode, false);
                } else {
                    AlertDialog alert = new AlertDialog.Builder(this)
                        .setMessage(R.string.runtime_permission_location_denied)
                        .setPositiveButton(R.string.open_app_settings, (dialog, which) -> {
                            applyRequestPermissionsResult(requestCode, false);
                            startActivityForResult(Intents.openAppSettings(this), 10000);
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> applyRequestPermissionsResult(requestCode, false))
                        .setCancelable(false)
                        .create();
                    alert.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only REQUESTCODE_RETURN_RESULT is forwarded to the profile view; results for other codes end
     * here.
     */
    private void applyRequestPermissionsResult(int requestCode, boolean isGranted) {
        if (profile_view != null) {
            switch (requestCode) {
                case ProfileView.REQUESTCODE_RETURN_RESULT:
                    profile_view.applyRequestPermissionsResult(this, isGranted);
                    break;
                default:
                    break;
            }
        }
    }

    private void setNoOperationTimer() {
    }
}
