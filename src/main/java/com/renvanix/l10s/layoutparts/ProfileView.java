/*
 * A scrolling settings screen that shows account details and lets the user edit location,
 * alert-filter, training, voice and volume, opt-out and help options. init() looks up the child
 * widgets, reads every stored value from UtilProf and builds each row. Each row writes its change
 * straight back to UtilProf. List choices open ActivitySettingList under a request code, and the
 * host feeds the choice back through setResult. Turning auto-location on goes out through
 * OnRequestPermissionsListener and comes back through applyRequestPermissionsResult. init() must
 * run after the layout is inflated and before setVisibility(Activity, int) or any other method
 * that uses the widgets or utilProf.
 */
package com.renvanix.l10s.layoutparts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.renvanix.l10s.R;
import com.renvanix.l10s.activity.ActivityAccountSettingsMail;
import com.renvanix.l10s.activity.ActivityAccountSettingsPw;
import com.renvanix.l10s.activity.ActivityDemo;
import com.renvanix.l10s.activity.ActivitySettingList;
import com.renvanix.l10s.activity.ActivityWebView;
import com.renvanix.l10s.anim.ModScaleAnim;
import com.renvanix.l10s.common.SettingInfo;
import com.renvanix.l10s.common.Strings;
import com.renvanix.l10s.common.UtilApkInfo;
import com.renvanix.l10s.common.UtilAudio;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.IpButtonBase.IPB_TYPE;
import com.renvanix.l10s.layoutparts.IpButtonBase.IpButtonClickListener;
import com.renvanix.l10s.location.LocationClient;
import com.renvanix.l10s.work.LocationUpdateWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ProfileView extends ScrollView {
	/**
	 * The codes 2000 to 2005 are passed to startActivityForResult. setResult handles 2000 to 2004
	 * and has no case for REQUESTCODE_DEMO, so a result under that code changes nothing here.
	 */
	public static final int REQUESTCODE_PREF = 2000;							// 地域選択（プリファレンス選択）
	public static final int REQUESTCODE_POP_SCALE_MAX = 2001;					// 地域選択（震度選択）
	public static final int REQUESTCODE_POP_SCALE = 2002;						// 地域選択（震度選択）
	public static final int REQUESTCODE_MAGNITUDE = 2003;						// 地域選択（マグニチュード）
	public static final int REQUESTCODE_WARNING_SCALE = 2004;					// アラート受信条件（震度設定）
	public static final int REQUESTCODE_DEMO = 2005;							// デモ画面

	/**
	 * These two codes never launch anything from this view. They are handed to
	 * OnRequestPermissionsListener: RETURN_RESULT when the user switches the auto-location toggle
	 * on, and NOT_RETURN_RESULT from checkLocationSetting.
	 */
	public static final int REQUESTCODE_RETURN_RESULT = 10000;					// 起動元アクティビティへ結果を返す
	public static final int REQUESTCODE_NOT_RETURN_RESULT = 10001;					// 起動元アクティビティへ結果を返さない

	/**
	 * Upper bound of both volume seek bars. A progress of 0 to 10 is stored as a string and given
	 * to utilAudio.setVol during a preview.
	 */
	private static final int VOL_MAX = 10;										// ボリューム最大値

	/**
	 * Context from the constructor. startActivity and startSettingActivity cast it to Activity, so
	 * this view must be inflated with an Activity context.
	 */
	private Context con = null;
	private Handler handler = null;

	/**
	 * Stays null until init(), so setVisibility(Activity, int), prepareForAutoAccount and the
	 * toggles must not be used before then.
	 */
	private UtilProf utilProf = null;
	private UtilApkInfo utilApkInfo = null;

	/**
	 * The fields from here to optout_on are a snapshot that initProf reads once to build the
	 * widgets. Later edits go straight to UtilProf and do not update these fields, except
	 * autoLocation, which startAutoGps and stopAutoGps keep current.
	 */
	private boolean autoLocation = false;
	private String pointName = "";
	private String maxScale = "";
	private String pointScale = "";
	private String magnitude = "";
	private boolean training_on = true;
	private boolean voice_on = true;
	private boolean mannermode_on = true;

	private String voiceWarningScale = "";
	private String voiceAttentionVolume = "";
	private String voiceWarningVolume = "";
	private boolean optout_on = true;

	/**
	 * Read again from UtilProf on each press of a preview button, so a manner mode change made
	 * since init is honoured.
	 */
	private boolean isMannermode = false; // マナーモード設定確認
	/**
	 * Tell which preview button started the shared MediaPlayer, so that a press on the other
	 * button can stop it first.
	 */
	private boolean isPlayWarning = false;
	private boolean isPlayAttention = false;

	/**
	 * Pixel width given to both volume seek bars in initButtonSoundSettings. init() sets it before
	 * the widgets are built.
	 */
	private int volume_bar_width = 0;

	/**
	 * loginId, akey and valid_tm are filled by initProf and sent as query parameters by
	 * createHelpUrl.
	 */
	private String loginId = "";
	private String akey = "";
	private String valid_tm = "";
	private boolean initialized = false;

	/**
	 * Object returned by SettingInfo.getInstance(). initButtonSoundSettings creates its utilAudio
	 * only when the field is still null, so an existing one is reused.
	 */
	private final SettingInfo settingInfo = SettingInfo.getInstance();

	/**
	 * Supplied by the host. While it is null, requestToStartAutoGps does nothing, so switching the
	 * auto-location toggle on has no further effect.
	 */
	private OnRequestPermissionsListener mOnRequestPermissionListener = null;
	/**
	 * Stored prefecture value. initButtonLocationSettings maps it to a display label through the
	 * list_State arrays.
	 */
	private String homePref = "";

	private TextView member_type; // 会員種別
	private TextView expiration_date; // 有効期限
	private TextView current_mail_address; // 現在のメールアドレス
	private FrameLayout password_frame;
	private TextView current_password; // 現在のパスワード
	private TextView msg_profile;
	private TextView version_text;

	private IpButtonSubMenu btn_mailaddress;
	private IpButtonSubMenu btn_password;

	private IpButtonToggle toggle_auto_location; // 位置の自動取得
	private IpButtonSubMenu btn_prefs; // 地域選択（プリファレンス選択）
	private IpButtonEditText edit_display_name; // 地域選択（地点名入力）

	private IpButtonSubMenu btn_maximum_seismic_intensity; // 地域選択（震度選択）
	private IpButtonSubMenu btn_seismic_intensity; // 地域選択（震度選択）
	private IpButtonSubMenu btn_magnitude; // 地域選択（マグニチュード）

	private IpButtonToggle toggle_training_on; // 訓練通知する

	private FrameLayout training_settings_frame;

	private IpButtonToggle toggle_voice_on; // 音声による読み上げ
	public ImageView btn_attention_play; // 動作確認ボタン
	public ImageView btn_warning_play; // 動作確認ボタン

	private IpButtonToggle toggle_mannermode_on; // マナーモード ON/OFF
	private TextView btn_explanation_manner; // マナーモードの説明

	private IpButtonSubMenu btn_warning_scale; // アラート受信条件（震度設定）

	private SeekBar attention_seekbar; // 注意報・警報 シークバー
	private IpButtonSeekbar seek_attention_volume; // 緊急地震速報 シークバー部品(注意) ButtonBase継承
	private SeekBar warning_seekbar; // 注意報・警報 シークバー
	private IpButtonSeekbar seek_warning_volume; // 緊急地震速報 シークバー部品(警報) ButtonBase継承
	private TextView notice_volume_check; // マナーモードOFFの時に表示する注意文

	private IpButtonToggle toggle_optout; // 配信拒否

	private IpButtonSubMenu btn_demo; // デモ
	private IpButtonSubMenu btn_howto; // 使い方
	private IpButtonSubMenu btn_logout; // ログアウト

	private View mButtonTermsOfUse;
	private View mButtonPrivacyPolicy;

	/**
	 * onTouchEvent records the touch-down Y in downY. On release, a vertical move of more than
	 * THRESHOLD_KEYBOARD_CANCEL pixels hides the display-name keyboard.
	 */
	float downY = 0;
	int THRESHOLD_KEYBOARD_CANCEL = 100;
	/**
	 * Non-null once a screen has been launched from this view. startActivity, startWebViewActivity
	 * and startSettingActivity all do nothing while it is set. The host must call
	 * resetAntiDoubleTapIntent, or every later launch is ignored.
	 */
	private Intent antiDoubleTapIntent = null;

	/**
	 * Only stores the context. No child widgets are looked up until init().
	 */
	public ProfileView(Context con, AttributeSet attr) {
		super(con, attr);
		this.con = con;

	}

	/**
	 * True from the point where init() has built all rows, including during its 500 ms hide delay.
	 */
	public boolean isInitialized() {
		return this.initialized;
	}

	public void setOnRequestPermissionListener(OnRequestPermissionsListener listener) {
		this.mOnRequestPermissionListener = listener;
	}

	/**
	 * Runs 700 ms later through a Handler bound to the calling thread, which must have a Looper.
	 * It scrolls to the frame's top minus half its height: a frame at top 1200 with height 300
	 * scrolls to 1050. It then plays a scale animation on the frame. Before init() the frame is
	 * null and nothing happens.
	 */
	public void gotoKunren() {
		// 訓練通知ウィジェットに遷移する
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (training_settings_frame != null) {
					final int top = training_settings_frame.getTop() - (training_settings_frame.getHeight()/2);
					smoothScrollTo(0, top);
					training_settings_frame.startAnimation(new ModScaleAnim(1, 1.1f,500, 200));
				}
			}
		}, 700);
	}

	/**
	 * The order of steps matters. The two utilities come first, find() must fill the widget fields
	 * before prepareForAutoAccount and initProf touch them, and initProf must fill the value
	 * fields that prepareViews reads.
	 */
	public void init() {
		// アプリ情報
		this.utilApkInfo = new UtilApkInfo(this.con);
		this.utilProf = new UtilProf(this.con);

		View v = this.findViewById(R.id.profile_view);

		// Multiplication comes before integer division: a width of 1080 gives 1080*4/9 = 480
		// pixels.
		this.volume_bar_width = v.getWidth()*4/9; // 横幅の4/9の比率に

		// Before layout the width is 0, so 180 dp is converted to pixels instead: at density 3.0
		// that is 540.
		if (this.volume_bar_width <= 0) {
			// 幅が取得できない場合は固定値を使う
			float dp = 180;
			float density = this.getContext().getResources().getDisplayMetrics().density;
			volume_bar_width = (int) (dp * density);
		}
		// 各Widgetを取得
		this.find();

		this.prepareForAutoAccount();

		this.initProf();

		// 設定表示
		this.prepareViews();

		// Laid out but not drawn for 500 ms, then GONE unless a channel showed it meanwhile; the
		// switch runs on the Handler of the thread that called init(). initialized is already true
		// during that delay.
		this.setVisibility(View.INVISIBLE);
		initialized = true;

		// 遅延して非表示にする
		this.handler = new Handler();
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only an INVISIBLE view becomes GONE. If the host showed the view during the
				// delay, that choice is left alone.
				if (getVisibility() == View.INVISIBLE) {
					setVisibility(View.GONE);
				}
			}
		}, 500);
	}

	/**
	 * Besides reading values, sets which dependent rows are shown. A toggle becomes SINGLE_LINE
	 * when the rows beneath it are hidden and TOP when they are shown, the same rule that
	 * changeAutoGpsViewStatus and the voice toggle listener apply later.
	 */
	private void initProf() {
		this.autoLocation = this.utilProf.getAutoGPS();
		this.homePref = this.utilProf.getPref();
		this.pointName = this.utilProf.getPointName();
		if (this.autoLocation == false) {
			// 自動位置同期機能が無効のとき、プリファレンス・地点名編集を見せる
			btn_prefs.setVisibility(View.VISIBLE);
			edit_display_name.setVisibility(View.VISIBLE);
			toggle_auto_location.resetButtonType(IPB_TYPE.TOP);
		} else {
			btn_prefs.setVisibility(View.GONE);
			edit_display_name.setVisibility(View.GONE);
			toggle_auto_location.resetButtonType(IPB_TYPE.SINGLE_LINE);
		}

		this.maxScale = this.utilProf.getMaxScale();
		this.pointScale = this.utilProf.getPointScale();
		this.magnitude = this.utilProf.getMagnitude();
		this.training_on = this.utilProf.getTrainingOnOff();
		this.voice_on = this.utilProf.getVoiceOnOff();
		this.mannermode_on = this.utilProf.getMannermodeOnOff();
		this.voiceWarningScale = this.utilProf.getWarningScale();
		this.voiceAttentionVolume = this.utilProf.getAttentionVolume();
		this.voiceWarningVolume = this.utilProf.getWarningVolume();

		// With voice read-out off, the manner mode, alert scale, both volume rows and the volume
		// notice are all hidden.
		if (!this.voice_on) { // 読み上げOFF
			toggle_mannermode_on.setVisibility(View.GONE);
			btn_warning_scale.setVisibility(View.GONE);
			seek_attention_volume.setVisibility(View.GONE);
			seek_warning_volume.setVisibility(View.GONE);
			notice_volume_check.setVisibility(View.GONE);
			toggle_voice_on.resetButtonType(IPB_TYPE.SINGLE_LINE);
		} else {
			toggle_mannermode_on.setVisibility(View.VISIBLE);
			btn_warning_scale.setVisibility(View.VISIBLE);
			seek_attention_volume.setVisibility(View.VISIBLE);
			seek_warning_volume.setVisibility(View.VISIBLE);
			notice_volume_check.setVisibility(View.VISIBLE);
			toggle_voice_on.resetButtonType(IPB_TYPE.TOP);

			// 音声読み上げON かつ マナーモードON の時警告文を非表示にする。それ以外は表示する。
			if (this.mannermode_on) {
				notice_volume_check.setVisibility(View.GONE);
			} else {
				notice_volume_check.setVisibility(View.VISIBLE);
			}
		}

		this.optout_on = this.utilProf.getMailOptOutOnOff();
		this.akey = this.utilProf.getAkey();
		this.valid_tm = this.utilProf.getValidTm();
		this.loginId = this.utilProf.getMailAddress();
	}

	/**
	 * Null or empty gives 0, for example when no volume has been saved. Otherwise Integer.parseInt
	 * is used, so "7" gives 7 and non-numeric text throws NumberFormatException.
	 */
	private int getVol(String vol) {
		if (vol == null || vol.equals("")) {
			return 0;
		}
		return Integer.parseInt(vol);
	}

	/**
	 * target is matched against the valueId array, and the entry at that index of the resId array
	 * is returned.
	 */
	private String getLabelFromArray(int resId, int valueId, String target) {
		if (target == null || target.equals("")) {
			return null;
		} else {
			return this.getValueFromArray(resId, valueId, target);
		}
	}

	/**
	 * Finds the first index whose entry in the resIdBy array equals target, then returns the entry
	 * at that index in the resId array. For value array {"a","b"} and label array {"A","B"},
	 * target "b" gives "B". With no match, or a null or empty target, it returns null. The label
	 * array needs at least as many entries as the value array.
	 */
	private String getValueFromArray(int resId, int resIdBy, String target) {

		if (target == null || target.equals("")) {
			return null;
		}
		String[] list = getResources().getStringArray(resIdBy);
		if (list == null) {
			return null;
		}

		for (int i = 0; i < list.length; i++) {
			if (target.equals(list[i])) {
				list = getResources().getStringArray(resId);
				if (list != null) {
					return list[i];
				}
			}
		}

		return null;
	}

	/**
	 * Builds the rows section by section, then fills the account text. The terms and privacy
	 * buttons open a web view with a URL and a title taken from string resources.
	 */
	private void prepareViews() {
		this.version_text.setText("Ver." + this.utilApkInfo.getApkVersion());

		// 会員情報
		this.initButtonMailaddress(); // メールアドレス
		this.initButtonLocationSettings(); // 地域設定
		this.initButtonNotificationSettings(); // 通知設定
		this.initButtonTraining(); // 訓練通知設定
		this.initButtonSoundSettings(); // 音量通知設定
		this.initOtherButton(); // その他

		this.setMemberType();
		this.setExpirationDate();
		this.setCurrentMailAddress(this.loginId);
		this.mButtonTermsOfUse.setOnClickListener(v ->
				startWebViewActivity(getStr(R.string.url_terms_of_use), getStr(R.string.terms_of_use)));
		this.mButtonPrivacyPolicy.setOnClickListener(v ->
				startWebViewActivity(getStr(R.string.url_privacy_policy), getStr(R.string.privacy_policy)));
	}

	/**
	 * For an auto-created account, shows the stored password and the profile message and hides
	 * change-password and logout. The mail button becomes SINGLE_LINE because no password row
	 * follows it. It is public but reads utilProf, so it is valid only after init() has created
	 * it.
	 */
	public void prepareForAutoAccount() {
		// 自動作成アカウントの場合の表示
		if (this.utilProf.isAutoAccount()) {
			String pwd = this.utilProf.getPassword();

			this.current_password.setText(pwd);
			this.password_frame.setVisibility(View.VISIBLE);
			this.current_password.setVisibility(View.VISIBLE);
			this.msg_profile.setVisibility(View.VISIBLE);
			this.btn_mailaddress.resetButtonType(IPB_TYPE.SINGLE_LINE);
			this.btn_password.setVisibility(View.GONE);
			this.btn_logout.setVisibility(View.GONE);
		} else {
			this.password_frame.setVisibility(View.GONE);
			this.current_password.setVisibility(View.GONE);
			this.msg_profile.setVisibility(View.GONE);
			this.btn_mailaddress.resetButtonType(IPB_TYPE.TOP);
			this.btn_password.setVisibility(View.VISIBLE);
			this.btn_logout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every lookup searches this view's subtree. The two seek-bar rows contain children with the
	 * same ids, seekbar and button, so those are looked up inside each row to keep the attention
	 * and warning widgets apart.
	 */
	private void find() {
		// 会員情報
		this.member_type = findViewById(R.id.member_type);
		this.expiration_date = findViewById(R.id.expiration_date);
		this.current_mail_address = findViewById(R.id.current_mail_address);
		this.password_frame = findViewById(R.id.password_frame);
		this.current_password = findViewById(R.id.current_password);
		this.msg_profile = findViewById(R.id.msg_profile);
		this.version_text = findViewById(R.id.version_text);
		this.btn_mailaddress = findViewById(R.id.btn_mailaddress);
		this.btn_password = findViewById(R.id.btn_password);

		// 地域設定
		this.toggle_auto_location = findViewById(R.id.toggle_auto_location);
		this.btn_prefs = findViewById(R.id.btn_prefs);
		this.edit_display_name = findViewById(R.id.edit_display_name);

		this.btn_maximum_seismic_intensity = findViewById(R.id.btn_maximum_seismic_intensity);
		this.btn_seismic_intensity = findViewById(R.id.btn_seismic_intensity);
		this.btn_magnitude = findViewById(R.id.btn_magnitude);

		this.toggle_training_on = findViewById(R.id.toggle_training_on);
		this.training_settings_frame = findViewById(R.id.training_settings_frame);

		this.toggle_voice_on = findViewById(R.id.toggle_voice_on);
		this.toggle_mannermode_on = findViewById(R.id.toggle_mannermode_on);
		// The manner mode toggle's subtitle acts as a link to the explanation page. Its click
		// handler is set in initOtherButton.
		this.btn_explanation_manner = this.toggle_mannermode_on.findViewById(R.id.subtitle);
		this.btn_explanation_manner.setVisibility(View.VISIBLE);

		this.btn_warning_scale = findViewById(R.id.btn_warning_scale);

		// 音量設定の部品を取得
		this.seek_attention_volume = findViewById(R.id.btn_attention_volume);
		this.attention_seekbar = this.seek_attention_volume.findViewById(R.id.seekbar);
		this.btn_attention_play = this.seek_attention_volume.findViewById(R.id.button);

		this.seek_warning_volume = findViewById(R.id.btn_warning_volume);
		this.warning_seekbar = this.seek_warning_volume.findViewById(R.id.seekbar);
		this.btn_warning_play = this.seek_warning_volume.findViewById(R.id.button);

		this.notice_volume_check = findViewById(R.id.notice_volume_check);

		this.toggle_optout = findViewById(R.id.toggle_optout);

		this.btn_demo = findViewById(R.id.btn_demo);
		this.btn_howto = findViewById(R.id.btn_howto);
		this.btn_logout = findViewById(R.id.btn_logout);

		this.mButtonTermsOfUse = findViewById(R.id.button_terms_of_use);
		this.mButtonPrivacyPolicy = findViewById(R.id.button_privacy_policy);
	}

	/**
	 * Both account buttons launch with request code 0, which setResult does not handle.
	 */
	private void initButtonMailaddress() {
		// メールアドレス変更
		boolean autoAccount = this.utilProf.isAutoAccount();
		IPB_TYPE ipb_type = autoAccount ? IPB_TYPE.SINGLE_LINE : IPB_TYPE.TOP;
		this.btn_mailaddress.init(ipb_type, getStr(R.string.change_id), null);
		this.btn_mailaddress.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startActivity(ActivityAccountSettingsMail.class, 0);
			}
		});

		// パスワード変更
		this.btn_password.init(IPB_TYPE.BOTTOM, getStr(R.string.change_pw), null);
		this.btn_password.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startActivity(ActivityAccountSettingsPw.class, 0);
			}
		});

		if (autoAccount) {
			this.btn_password.setVisibility(View.GONE);
		}
	}

	/**
	 * An overload, not an override of setVisibility(int). Plain setVisibility calls, such as the
	 * delayed hide in init(), do not start or stop the UtilProf timer or check location settings.
	 * The toggles' scroll position and size are adjusted again on every call. Showing the view
	 * also scrolls it back to the top.
	 */
	public void setVisibility(Activity activity, int visibility) {
		/*
		 * 表示時はUtilProfのタイマーを起動し、非表示時は停止する
		 */
		super.setVisibility(visibility);

		// 位置・幅設定
		this.toggle_auto_location.setScrollPosition();
		this.toggle_training_on.setScrollPosition();
		this.toggle_voice_on.setScrollPosition();
		this.toggle_mannermode_on.setScrollPosition();
		this.toggle_optout.setScrollPosition();

		this.toggle_auto_location.adjust();
		this.toggle_training_on.adjust();
		this.toggle_voice_on.adjust();
		this.toggle_mannermode_on.adjust();
		this.toggle_optout.adjust();

		if (visibility == View.VISIBLE) {
			this.utilProf.startTimer();
			scrollTo(0, 0);
			this.checkLocationSetting(activity);
		} else {
			this.utilProf.stopTimer();
		}
		return;
	}

	/**
	 * Applies only while auto GPS is stored as on. Without location permission it asks the host to
	 * request it. With permission it asks LocationClient whether device location is enabled: if so
	 * it notifies the host with isNeedPermission false, and if not it shows the dialog.
	 */
	private void checkLocationSetting(Activity activity) {
		if (utilProf.getAutoGPS() == false) {
			return;
		}

		if (!LocationUpdateWorker.isPermissionGranted(getContext())) {
			requestToStartAutoGps(true, REQUESTCODE_NOT_RETURN_RESULT);
			return;
		}

		LocationClient.checkLocationSettings(activity, (enabled, ct) -> {
			if (enabled) {
				requestToStartAutoGps(false, REQUESTCODE_NOT_RETURN_RESULT);
			} else {
				showErrorDialog();
			}
		});
	}

	/**
	 * Not cancelable, so the user must choose. Both answers turn auto GPS off, and "yes" also
	 * opens the system location source settings.
	 */
	private void showErrorDialog() {
			new AlertDialog.Builder(this.getContext())
					.setMessage(R.string.dialog_msg_location_settings_are_not_enabled)
					.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
						stopAutoGps();
						getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					})
					.setNegativeButton(R.string.no, (dialogInterface, i) -> {
						stopAutoGps();
					})
					.setCancelable(false)
					.create()
					.show();
	}

	/**
	 * The prefecture and display-name rows are disabled while auto-location is on.
	 * changeAutoGpsViewStatus also hides them.
	 */
	private void initButtonLocationSettings() {
		IPB_TYPE autoLocationType = autoLocation ? IPB_TYPE.SINGLE_LINE : IPB_TYPE.TOP;

		// 位置の自動取得
		this.toggle_auto_location.init(autoLocationType, getStr(R.string.auto_location), this.autoLocation, new ToggleSlider.OnChangedListener() {
			@Override
			public void onChanged(boolean isOn) {
				if (isOn) {
					// Turning the toggle on only asks the listener for permission with
					// REQUESTCODE_RETURN_RESULT; auto GPS starts later, in
					// applyRequestPermissionsResult. Turning it off stops auto GPS at once.
					requestToStartAutoGps(true, REQUESTCODE_RETURN_RESULT);
				} else {
					stopAutoGps();
				}
			}

		});

		// プリファレンス選択
		String label = getLabelFromArray(R.array.list_State, R.array.list_StateValues, homePref);
		this.btn_prefs.init(IPB_TYPE.MIDDLE, getStr(R.string.select_prefs), label);
		this.btn_prefs.setEnabled(autoLocation == false);
		this.btn_prefs.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startSettingActivity(REQUESTCODE_PREF, R.string.select_prefs, R.array.list_State, R.array.list_StateValues);
			}
		});
		// 地点名入力
		this.edit_display_name.init(IPB_TYPE.BOTTOM, getStr(R.string.select_display_name), this.pointName);
		this.edit_display_name.setEnabled(autoLocation == false);
		this.edit_display_name.setOnEditTextListener(new IpButtonEditText.OnEditTextListener() {
			@Override
			public void onFinished(String value) {
				// The point name is saved when editing finishes, not on each keystroke.
				utilProf.setPointName(value);
			}
		});
	}

	/**
	 * Maximum intensity and point intensity share the list_PopScale arrays. Only the request code
	 * tells setResult which value to store.
	 */
	private void initButtonNotificationSettings() {
		// 最大震度
		String maxScaleName = getLabelFromArray(R.array.list_PopScale, R.array.list_PopScaleValues, this.maxScale);
		this.btn_maximum_seismic_intensity.init(IPB_TYPE.TOP, getStr(R.string.maximum_seismic_intensity), maxScaleName);
		this.btn_maximum_seismic_intensity.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startSettingActivity(REQUESTCODE_POP_SCALE_MAX, R.string.maximum_seismic_intensity, R.array.list_PopScale,
						R.array.list_PopScaleValues);
			}
		});

		// 震度
		String pointScaleName = getLabelFromArray(R.array.list_PopScale, R.array.list_PopScaleValues, this.pointScale);
		this.btn_seismic_intensity.init(IPB_TYPE.MIDDLE, getStr(R.string.seismic_intensity), pointScaleName);
		this.btn_seismic_intensity.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startSettingActivity(REQUESTCODE_POP_SCALE, R.string.seismic_intensity, R.array.list_PopScale,
						R.array.list_PopScaleValues);
			}
		});

		// マグニチュード
		String magnitudeName = getLabelFromArray(R.array.list_PopM, R.array.list_PopMValues, this.magnitude);
		this.btn_magnitude.init(IPB_TYPE.BOTTOM, getStr(R.string.magnitude), magnitudeName);
		this.btn_magnitude.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startSettingActivity(REQUESTCODE_MAGNITUDE, R.string.magnitude, R.array.list_PopM, R.array.list_PopMValues);
			}

		});
	}

	/**
	 * A single row with no dependent rows. Each change is stored at once.
	 */
	private void initButtonTraining() {
		// 訓練通知するがON/OFF
		this.toggle_training_on.init(IPB_TYPE.SINGLE_LINE, getStr(R.string.training_on), this.training_on,
				new ToggleSlider.OnChangedListener() {
					@Override
					public void onChanged(boolean isOn) {
						utilProf.setTrainingOnOff(isOn);
					}
				});
	}

	/**
	 * One MediaPlayer serves both preview buttons. isPlayAttention and isPlayWarning record which
	 * button started it, so pressing one button first stops the other's preview. The device volume
	 * is saved before each preview and restored when it is stopped or completes.
	 */
	private void initButtonSoundSettings() {
		// 音声の確認で使う
		final MediaPlayer volumeCheckMediaPlayer = MediaPlayer.create(getContext(), R.raw.training_1);
		// Saves the device volume once, when utilAudio is first created. Each preview saves it
		// again before changing it.
		if (this.settingInfo.utilAudio == null) {
			this.settingInfo.utilAudio = new UtilAudio(getContext());
			this.settingInfo.utilAudio.saveOriginalVol();
		}

		// 読み上げON/OFF
		IPB_TYPE voiceType = this.voice_on == false ? IPB_TYPE.SINGLE_LINE : IPB_TYPE.TOP;
		// Shows or hides the same dependent rows as initProf.
		this.toggle_voice_on.init(voiceType, getStr(R.string.voice_on), this.voice_on, isOn -> {

			if (isOn == false) {
				toggle_mannermode_on.setVisibility(View.GONE);
				btn_warning_scale.setVisibility(View.GONE);
				seek_attention_volume.setVisibility(View.GONE);
				seek_warning_volume.setVisibility(View.GONE);
				notice_volume_check.setVisibility(View.GONE);
				toggle_voice_on.resetButtonType(IPB_TYPE.SINGLE_LINE);
			} else {
				toggle_mannermode_on.setVisibility(View.VISIBLE);
				btn_warning_scale.setVisibility(View.VISIBLE);
				seek_attention_volume.setVisibility(View.VISIBLE);
				seek_warning_volume.setVisibility(View.VISIBLE);
				notice_volume_check.setVisibility(View.VISIBLE);
				toggle_voice_on.resetButtonType(IPB_TYPE.TOP);
			}

			// turnOff() runs whether voice is switched on or off, so the manner mode toggle shows
			// off after any change of this toggle.
			toggle_mannermode_on.setEnabled(isOn);
			toggle_mannermode_on.turnOff();
			btn_warning_scale.setEnabled(isOn);
			seek_attention_volume.setEnabled(isOn);
			seek_warning_volume.setEnabled(isOn);
			btn_attention_play.setClickable(isOn);
			btn_warning_play.setClickable(isOn);

			utilProf.setVoiceOnOff(isOn);
		});

		// マナーモードON/OFF
		toggle_mannermode_on.setWrapContent(true);
		IPB_TYPE mannermodeType = this.mannermode_on == false ? IPB_TYPE.MIDDLE : IPB_TYPE.MIDDLE;
		toggle_mannermode_on.init(mannermodeType, getStr(R.string.manner_mode), this.mannermode_on, isOn -> {
			// ONにする場合は確認ダイアログを表示する
			if (isOn) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.mannermode_title);
				builder.setMessage(R.string.mannermode_message);
				builder.setPositiveButton("はい", (dialog, which) -> {
					utilProf.setMannermodeOnOff(isOn);
					notice_volume_check.setVisibility(View.GONE);
				});
				builder.setNegativeButton("いいえ", (dialog, which) -> {
					utilProf.setMannermodeOnOff(false);
					toggle_mannermode_on.turnOff();
				});
				builder.setOnCancelListener(dialog -> {
					utilProf.setMannermodeOnOff(false);
					toggle_mannermode_on.turnOff();
				});
				builder.show();
			} else {
				utilProf.setMannermodeOnOff(isOn);
				notice_volume_check.setVisibility(View.VISIBLE);
			}
		});

		// アラート受信条件 VoiceWarningScale
		String warningScaleName = getLabelFromArray(R.array.list_WarningScale, R.array.list_WarningScaleValues, this.voiceWarningScale);
		this.btn_warning_scale.init(IPB_TYPE.MIDDLE, getStr(R.string.warning_scale), warningScaleName);
		this.btn_warning_scale.setIpButtonClickListener(() -> startSettingActivity(REQUESTCODE_WARNING_SCALE, R.string.warning_scale, R.array.list_WarningScale, R.array.list_WarningScaleValues));

		// アラート音量
		int value = getVol(this.voiceAttentionVolume);
		// 音量バーの幅を変更
		final RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) this.attention_seekbar.getLayoutParams();
		lp1.width = this.volume_bar_width;
		this.attention_seekbar.setLayoutParams(lp1);
		// The volume is saved only when the user lifts the finger, from the row's current
		// progress, not on every step.
		this.seek_attention_volume.init(IPB_TYPE.MIDDLE, getStr(R.string.attention_volume), value, VOL_MAX, new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				utilProf.setAttentionVolume(String.valueOf(seek_attention_volume.getProgress()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (volumeCheckMediaPlayer.isPlaying()) {
					settingInfo.utilAudio.setVol(seek_attention_volume.getProgress());
				}
			}
		});

			// 緊急地震速報音声warningVolume
		value = getVol(this.voiceWarningVolume);
		// 音量バーの幅を変更
		final RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) this.warning_seekbar.getLayoutParams();
		lp2.width = this.volume_bar_width;
		this.warning_seekbar.setLayoutParams(lp2);
		this.seek_warning_volume.init(IPB_TYPE.BOTTOM, getStr(R.string.warning_volume), value, VOL_MAX, new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				utilProf.setWarningVolume(String.valueOf(seek_warning_volume.getProgress()));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (volumeCheckMediaPlayer.isPlaying()) {
					settingInfo.utilAudio.setVol(seek_warning_volume.getProgress());
				}
			}
		});

		// Read on each press to get the current ringer mode.
		AudioManager audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
		// アラート音量 動作確認ボタン接続
		this.btn_attention_play.setOnClickListener(v -> {
			// マナーモード設定は再生時に確認する
			this.isMannermode = this.utilProf.getMannermodeOnOff();
			int mode = audioManager.getRingerMode();

			// With the manner mode setting on, the ringer mode is treated as normal, so the
			// preview plays even in silent or vibrate mode. Otherwise a press in those modes does
			// nothing.
			if (this.isMannermode) {
				mode = AudioManager.RINGER_MODE_NORMAL;
			}

			if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
				return;
			}

			// 設定値を読む
			int vol = Integer.parseInt(this.utilProf.getAttentionVolume());
			// 警報を再生中なら止める
			if (this.isPlayWarning) {
				this.btn_warning_play.setImageResource(R.drawable.btn_volume_check);
				volumeCheckMediaPlayer.stop();
				this.settingInfo.utilAudio.setOriginalVol();
				this.isPlayWarning = false;
				try {
					volumeCheckMediaPlayer.prepare();
				} catch (Exception e) {
				}
			}

			// A second press on the same button stops its preview. A first press starts it from
			// the beginning at the saved level.
			if (volumeCheckMediaPlayer.isPlaying()) { // アラート音量
				this.btn_attention_play.setImageResource(R.drawable.btn_volume_check);
				volumeCheckMediaPlayer.stop();
				this.settingInfo.utilAudio.setOriginalVol();
				this.isPlayAttention = false;
				try {
					volumeCheckMediaPlayer.prepare();
				} catch (Exception e) {
				}
			} else {
				this.btn_attention_play.setImageResource(R.drawable.btn_volume_stop);
				// Saving just before setVol makes the level restored on stop or completion the one
				// the device had before this preview.
				this.settingInfo.utilAudio.saveOriginalVol();
				this.settingInfo.utilAudio.setVol(vol);
				volumeCheckMediaPlayer.start();
				volumeCheckMediaPlayer.seekTo(0);
				this.isPlayAttention = true;
			}

			// Set again on each press, so when playback ends the icon of the last pressed button
			// is reset and the device volume restored.
			volumeCheckMediaPlayer.setOnCompletionListener(player -> {
				btn_attention_play.setImageResource(R.drawable.btn_volume_check);
				isPlayAttention = false;
				settingInfo.utilAudio.setOriginalVol();
			});
		});

		// 緊急地震速報音量 動作確認ボタン接続
		this.btn_warning_play.setOnClickListener(v -> {
			// マナーモード設定は再生時に確認する
			this.isMannermode = this.utilProf.getMannermodeOnOff();
			int mode = audioManager.getRingerMode();

			if (this.isMannermode) {
				mode = AudioManager.RINGER_MODE_NORMAL;
			}

			if (mode == AudioManager.RINGER_MODE_SILENT || mode == AudioManager.RINGER_MODE_VIBRATE) {
				return;
			}

			// 設定値を読む
			int vol = Integer.parseInt(this.utilProf.getWarningVolume());

			// 注意報を再生中なら止める
			if (this.isPlayAttention) {
				this.btn_attention_play.setImageResource(R.drawable.btn_volume_check);
				volumeCheckMediaPlayer.stop();
				try {
					volumeCheckMediaPlayer.prepare();
				} catch (Exception e) {
				}
				this.settingInfo.utilAudio.setOriginalVol();
				this.isPlayAttention = false;
			}

			if (volumeCheckMediaPlayer.isPlaying()) {
						this.btn_warning_play.setImageResource(R.drawable.btn_volume_check);
						volumeCheckMediaPlayer.stop();
						this.settingInfo.utilAudio.setOriginalVol();
						this.isPlayWarning = false;
				try {
					volumeCheckMediaPlayer.prepare();
				} catch (Exception e) {
				}
			} else {
				this.btn_warning_play.setImageResource(R.drawable.btn_volume_stop);
				this.settingInfo.utilAudio.saveOriginalVol();
				this.settingInfo.utilAudio.setVol(vol);
				volumeCheckMediaPlayer.start();
				volumeCheckMediaPlayer.seekTo(0);
				this.isPlayWarning = true;
			}

			volumeCheckMediaPlayer.setOnCompletionListener(player -> {
				btn_warning_play.setImageResource(R.drawable.btn_volume_check);
				isPlayWarning = false;
				this.settingInfo.utilAudio.setOriginalVol();
			});
		});
	}

	/**
	 * The logout button gets no click listener here. The host supplies one through
	 * setOnLogoutClickListener, and the arrow is hidden.
	 */
	private void initOtherButton() {
		// 配信拒否設定 OnOFF
		this.toggle_optout.init(IPB_TYPE.SINGLE_LINE, getStr(R.string.optout), this.optout_on, new ToggleSlider.OnChangedListener() {
					@Override
					public void onChanged(boolean isOn) {
						utilProf.setMailOptOutOnOff(isOn);
					}
				});

		// デモ再生
		this.btn_demo.init(IPB_TYPE.SINGLE_LINE, getStr(R.string.demo), null);
		this.btn_demo.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startActivity(ActivityDemo.class, REQUESTCODE_DEMO);
			}
		});

		// 使い方
		this.btn_howto.init(IPB_TYPE.SINGLE_LINE, getStr(R.string.howto), null);
		this.btn_howto.setIpButtonClickListener(new IpButtonClickListener() {
			@Override
			public void onClicked() {
				startWebViewActivity(createHelpUrl(), getStr(R.string.howto));
			}
		});

		// ログアウト
		this.btn_logout.init(IPB_TYPE.SINGLE_LINE, getStr(R.string.logout), null);
		this.btn_logout.showArrow(false);

		// マナーモードの説明ページ
		this.btn_explanation_manner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startWebViewActivity(getStr(R.string.url_explanation_manner), getStr(R.string.mannermode_title));
			}
		});
	}

	private String createHelpUrl() {
		// The login ID and the device name are URL-encoded; the other values are appended as stored.
		String url = this.getStr(R.string.url_help) + "?akey=" + akey;
		url += "&loginid=" + Uri.encode(loginId);
		url += "&valid_tm=" + valid_tm;
		url += "&android_ver=" + this.utilApkInfo.getAndroidVer();
		url += "&app_ver=" + this.utilApkInfo.getApkVersion();
		// キャリアは固定値
		url += "&carrier=GOOG";
		url += "&network=" + this.utilApkInfo.getNetworkType();
		url += "&device=" + this.getDevice();

		return url;
	}

	/**
	 * Build.MODEL is form-encoded, so a space becomes "+". UTF-8 support is guaranteed by Java, so
	 * the "unknown" fallback is only kept if the exception is thrown.
	 */
	private String getDevice() {
		String device = "unknown";
		try {
			// デバイス名はURLエンコートして渡す
			device = URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return device;
	}
	/**
	 * Has an effect only after init(), because btn_logout is null until find() runs.
	 */
	public void setOnLogoutClickListener(IpButtonClickListener listener) {
		if (this.btn_logout != null) {
			this.btn_logout.setIpButtonClickListener(listener);
		}
	}

	/**
	 * Uses a new UtilProf rather than the field, so it also works before init().
	 */
	public void logout() {
		new UtilProf(this.con).logout();
	}

	/**
	 * The host calls this with the request code of a finished setting screen. It sets the row's
	 * second label to title and stores setting. Any other code, including REQUESTCODE_DEMO, is
	 * ignored.
	 */
	public void setResult(int requestCode, String title, String setting) {
		switch (requestCode) {
		case REQUESTCODE_PREF: // プロファイル：居住地（都道府県）
			this.btn_prefs.setLabel2(title);
			this.utilProf.setPref(setting);
			break;
		case REQUESTCODE_POP_SCALE_MAX: // プロファイル：（最大震度）
			this.btn_maximum_seismic_intensity.setLabel2(title);
			this.utilProf.setMaxScale(setting);
			break;
		case REQUESTCODE_POP_SCALE: // プロファイル：（震度）
			this.btn_seismic_intensity.setLabel2(title);
			this.utilProf.setPointScale(setting);
			break;
		case REQUESTCODE_MAGNITUDE: // プロファイル：（マグニチュード）
			this.btn_magnitude.setLabel2(title);
			this.utilProf.setMagnitude(setting);
			break;
		case REQUESTCODE_WARNING_SCALE: // 音声通知：（通知震度）
			this.btn_warning_scale.setLabel2(title);
			this.utilProf.setWarningScale(setting);
			break;
		}
	}

	/**
	 * The event is always passed on to ScrollView so scrolling still works. Down at y=200 and up
	 * at y=350 is a move of 150, which is over 100, so the keyboard is hidden.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downY = event.getY();
			break;
		}
		// 現在のY位置とタッチ開始時のY位置を比較
		case MotionEvent.ACTION_UP: {
			if (Math.abs(event.getY() - downY) > THRESHOLD_KEYBOARD_CANCEL) {
				edit_display_name.hideKeyboard();
			}
			break;
		}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns null when no context was given.
	 */
	private String getStr(int resId) {
		if (this.con == null) {
			return null;
		}
		return this.con.getResources().getString(resId);
	}

	/**
	 * Casts the context to Activity, and sets the double-tap gate before launching.
	 */
	private void startActivity(Class<?> clazz, int requestCode) {
		if (this.antiDoubleTapIntent == null && this.con != null && clazz != null) {
			this.antiDoubleTapIntent = new Intent(this.con, clazz);
			((Activity) this.con).startActivityForResult(this.antiDoubleTapIntent, requestCode);
		}
	}

	/**
	 * Uses plain startActivity, so no result comes back. The page is passed as the "url" and
	 * "title" extras.
	 */
	private void startWebViewActivity(String url, String title) {
		if (this.antiDoubleTapIntent == null && this.con != null) {
			this.antiDoubleTapIntent = new Intent(this.con, ActivityWebView.class);
			this.antiDoubleTapIntent.putExtra("url", url);
			this.antiDoubleTapIntent.putExtra("title", title);
			this.con.startActivity(this.antiDoubleTapIntent);
		}
	}

	/**
	 * Passes the title text and both array resource ids. The chosen entry comes back through the
	 * host's onActivityResult to setResult under the same request code.
	 */
	private void startSettingActivity(int requestCode, int titleId, int prefListId, int prefValueId) {
		if (this.antiDoubleTapIntent == null && this.con != null) {
			this.antiDoubleTapIntent = new Intent(this.con, ActivitySettingList.class);
			this.antiDoubleTapIntent.putExtra("title", this.getStr(titleId));
			this.antiDoubleTapIntent.putExtra("pref_list", prefListId);
			this.antiDoubleTapIntent.putExtra("pref_value_list", prefValueId);
			((Activity) this.con).startActivityForResult(this.antiDoubleTapIntent, requestCode);
		}
	}

	/**
	 * The host must call this when a launched screen returns. Until then every button that opens a
	 * screen does nothing.
	 */
	public void resetAntiDoubleTapIntent() {
		this.antiDoubleTapIntent = null;
	}

	private void setMemberType() {
		int resId = this.utilProf.isValidAccount() ? R.string.account_valid : R.string.account_invalid;
		if (member_type != null) {
			member_type.setText(resId);
		}
	}

	/**
	 * Only the product ids "qt_year" and "qt_monthly" set the text. Any other or empty id leaves
	 * the field as it is.
	 */
	private void setExpirationDate() {
		String productId = utilProf.getProductId();
		if (!TextUtils.isEmpty(productId)) {
			if (productId.equals("qt_year")) {
				expiration_date.setText(con.getString(R.string.qt_year));
			} else if (productId.equals("qt_monthly")) {
				expiration_date.setText(con.getString(R.string.qt_monthly));
			}
		}
	}

	/**
	 * Public so the host can refresh the field after the address changes. The address is shown
	 * masked by Strings.maskEmail.
	 */
	public void setCurrentMailAddress(String loginId) {
		if (current_mail_address != null) {
			current_mail_address.setText(Strings.maskEmail(loginId));
		}
	}

	/**
	 * Only forwards the request to the host. Nothing here asks for permission or starts location
	 * updates.
	 */
	private void requestToStartAutoGps(boolean isNeedPermission, int requestCode) {
		if (this.mOnRequestPermissionListener != null) {
			this.mOnRequestPermissionListener.onRequestPermissions(isNeedPermission, requestCode);
		}
	}

	/**
	 * Stores auto GPS as on, hides the manual location rows and starts LocationUpdateWorker.
	 */
	private void startAutoGps() {
		this.autoLocation = true;
		this.utilProf.setAutoGPS(true);
		changeAutoGpsViewStatus(true);

		LocationUpdateWorker.start(this.getContext());
	}

	/**
	 * Called when the toggle is switched off, from both dialog answers, and when permission is
	 * denied. It stores auto GPS as off, moves the toggle off, shows the manual rows again and
	 * stops LocationUpdateWorker.
	 */
	private void stopAutoGps() {
		this.autoLocation = false;
		this.utilProf.setAutoGPS(false);
		this.utilProf.setPref(this.utilProf.getPref());
		this.toggle_auto_location.turnOff(false);
		changeAutoGpsViewStatus(false);

		LocationUpdateWorker.stop(this.getContext());
	}

	/**
	 * The host calls this after its permission request returns. If every permission was granted,
	 * auto GPS starts only when device location settings are also enabled, and otherwise the
	 * dialog is shown. Any denial turns auto GPS off.
	 */
	public void applyRequestPermissionsResult(Activity activity, boolean isAllPermitted) {
		if (isAllPermitted) {
			LocationClient.checkLocationSettings(activity, (enabled, ct) -> {
				if (enabled) {
					startAutoGps();
				} else {
					showErrorDialog();
				}
			});
		} else {
			stopAutoGps();
		}
	}

	/**
	 * Hidden rows are also disabled, and shown rows enabled. The toggle's button type follows, as
	 * in initProf.
	 */
	private void changeAutoGpsViewStatus(boolean isAuto) {
		if (isAuto) {
			btn_prefs.setVisibility(View.GONE);
			btn_prefs.setEnabled(false);
			edit_display_name.setVisibility(View.GONE);
			edit_display_name.setEnabled(false);

			toggle_auto_location.resetButtonType(IPB_TYPE.SINGLE_LINE);
		} else {
			btn_prefs.setVisibility(View.VISIBLE);
			btn_prefs.setEnabled(true);
			edit_display_name.setVisibility(View.VISIBLE);
			edit_display_name.setEnabled(true);

			toggle_auto_location.resetButtonType(IPB_TYPE.TOP);
		}
	}

	/**
	 * Implemented by the host. isNeedPermission is false only from checkLocationSetting, once
	 * permission is held and location settings are enabled. The requestCode is
	 * REQUESTCODE_RETURN_RESULT or REQUESTCODE_NOT_RETURN_RESULT.
	 */
	public interface OnRequestPermissionsListener {
		void onRequestPermissions(boolean isNeedPermission, int requestCode);
	}
}
