/*
 * Stores login data, purchase data and user settings in one private SharedPreferences file, and
 * sends them as a profile to a server URL taken from string resources. Most setters go through
 * setString or setBoolean, which mark the shared status DIFF unless a nested lock count is held. A
 * one-second Timer posts a profile submit to a Handler whenever it sees DIFF, and update builds
 * the request URL from the stored values and runs an HttpGetTask. Coordinate changes take another
 * path: they are written under the lock, and a delayed position update is posted instead. Mail
 * address and password are AES-encrypted on write and decrypted on read. Static helpers keep a
 * JSON list of notified entries in the same file.
 */
package com.renvanix.l10s.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.renvanix.l10s.R;
import com.renvanix.l10s.loader.HttpGetTask;
import com.renvanix.l10s.loader.HttpTaskBase;
import com.renvanix.l10s.model.L10SData;
import com.renvanix.l10s.model.NotifiedL10s;
import com.renvanix.l10s.model.PointArea;
import com.renvanix.l10s.model.PushInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are touched from the timer thread and from the Handler's thread. Only status and
 * diffLockCount are guarded: they are read and written solely through synchronized methods.
 */
public class UtilProf {

    /**
     * Every instance accessor and both static list helpers use one file, named from the package
     * name plus PREFERENCE_NAME, so each key string must stay unique within this class.
     */
    public static final String PREF_KEY_FCM_REGID = "key_fcm_reg_id";
    public static final String PREF_KEY_PURCHASE = "key_parchase";
    public static final String PREF_KEY_PRODUCT_ID = "key_product_id";
    public static final String PREF_KEY_ORDER_ID = "key_order_id";
    private static final String PREF_KEY_CHARGE_SIGNATURE = "key_charge_signature";
    public static final String PREF_KEY_PURCHASE_TOKEN = "key_purchase_token";
    public static final String PREF_KEY_PURCHASE_TIME = "key_purchase_time";
    public static final String PREF_KEY_PURCHASE_STATE = "key_purchase_state";
    private static final String PREF_KEY_OVERLAY_PERMISSION_DIALOG_SHOWN = "key_overlay_permission_dialog_shown";

    // 都道府県
    public static final String PREF_KEY_HOMEPREF = "key_home_pref";
    // 座標
    public static final String PREF_KEY_LAT = "key_lat";
    public static final String PREF_KEY_LON = "key_lon";
    // 設定地点名
    public static final String PREF_KEY_POINTNAME = "key_point_name";
    // 自動取得
    public static final String PREF_KEY_HOMEAUTO = "HomeAuto";
    // 最大震度
    public static final String PREF_KEY_MAXSCALE = "key_max_scale";
    // 指定地点震度
    public static final String PREF_KEY_POINTSCALE = "key_point_scale";
    // M値
    public static final String PREF_KEY_MAGNITUDE = "key_magnitude";
    // 訓練モード
    public static final String PREF_KEY_TRAINING_ON = "key_training_on";
    // 音声アナウンス
    public static final String PREF_KEY_VOICE_ON = "key_voice_on";
    // マナーモードでのサウンド再生ON/OFF
    public static final String PREF_KEY_MANNERMODE_ON = "key_mannermode_on";
    // 注意のサウンド音量
    public static final String PREF_KEY_ATTENTIONVOLUME = "key_attention_volume";
    // 警報のサウンド音量
    public static final String PREF_KEY_WARNINGVOLUME = "key_warning_volume";
    // 通知音
    public static final String PREF_KEY_WARNINGSCALE = "key_warning_scale";
    // 通知メール受信有無
    public static final String PREF_KEY_MAIL_OPTOUT_ON = "key_mail_optout_on";
    // 訓練震度
    public static final String PREF_KEY_TRAININGSCALE = "key_training_scale";
    // 訓練時間
    public static final String PREF_KEY_TRAININGSECOND = "key_training_second";
    // プロキシあり・なし
    public static final String PREF_KEY_PROXYON = "key_proxy_on";
    // プロキシサーバ
    public static final String PREF_KEY_PROXYSERVER = "key_proxy_server";
    // プロキシポート番号
    public static final String PREF_KEY_PROXYPORT = "key_proxy_port";
    // 内部処理用
    public static final String PREF_KEY_LOGIN_REASON = "key_loginreason";
    public static final String PREF_KEY_ALWAYS_ON_CONNECTION = "key_always_on_connection";
    // メールアドレス
    public static final String PREF_KEY_MAIL = "key_mail_address";
    // メールアドレス(バックアップ)
    public static final String PREF_KEY_MAIL_BACKUP = "key_mail_address_backup";
    // パスワード
    public static final String PREF_KEY_PASSWORD = "key_password";
    // パスワード(バックアップ)
    public static final String PREF_KEY_PASSWORD_BACKUP = "key_password_backup";
    // Akey
    public static final String PREF_KEY_AKEY = "key_akey";
    // Akey(バックアップ)
    public static final String PREF_KEY_AKEY_BACKUP = "key_akey_backup";
    // サスペンド状態
    private static final String PREF_KEY_SUSPEND = "key_suspend";
    // Akey(サスペンド時用)
    public static final String PREF_KEY_AKEY_SUSPEND = "key_akey_suspend";
    // パスワード無効時間
    public static final String PREF_KEY_VALIDDATE = "key_valid_date";
    // 各種設定保存済みフラグ
    public static final String PREF_KEY_CONFIG_SAVED = "key_config_saved";
    // 課金会員の決済種別
    public static final String PREF_KEY_CHARGE_TYPE = "key_charge_type";

    /**
     * These two keys hold JSON made by Json.serialize and are written straight to pref, so saving
     * them never marks the profile DIFF.
     */
    public static final String PREF_KEY_PREVIOUS_NOTIFIED_L10S_INFO = "key_previous_notified_l10s_info";
    public static final String PREF_KEY_PREVIOUS_PUSH_MESSAGE = "key_previous_push_message";
    public static final String PREF_KEY_AGREE_TO_PRIVACY_POLICY = "key_agree_to_privacy_policy";

    /**
     * Arguments for update: true sends the full profile, and false sends only akey and position.
     */
    private static final boolean UPDATE_PROF = true;
    private static final boolean UPDATE_POS = false;

    private static final String TAG = "UtilProf";

    /**
     * These are string resource ids, resolved with context.getString when a URL is built, not URL
     * strings themselves.
     */
    private static final int BASE_URL_PROF_SUBMIT = R.string.api_prof_submit;
    private static final int BASE_URL_UPDATE_POS = R.string.api_update_position;

    /**
     * Deltas for setDiffLock. Each LOCK must be paired with an UNLOCK, because any count other
     * than zero stops writes from marking DIFF.
     */
    private static final int UNLOCK = -1;
    private static final int LOCK = 1;
    /**
     * Timer tick interval in milliseconds. A marked change is posted for submit at the next tick.
     */
    private static final int TIMER_PERIOD = 1000;

    /**
     * Defaults returned when a key was never written. They are not stored, so a setting read with
     * its default is absent from preferences until a setter writes it.
     */
    private static final boolean defAutoGPS = false;
    private static final boolean defOptOutOnOff = true;
    private static final boolean defVoiceOnOff = true;
    private static final boolean defMannermodeOnOff = false;
    private static final boolean defTrainingOnOff = false;
    private static final boolean defAlwaysOnConnection = true;
    private static final boolean defEncrypted = false;

    /**
     * Settings are kept as strings even when numeric; convShindoClassToValue turns the two scale
     * strings into floats when a caller needs numbers.
     */
    private static final String defPref = "14";
    private static final String defPointName = "自宅";
    private static final String defLat = "35.69";
    private static final String defLon = "139.69";
    private static final String defMaxScale = "5";
    private static final String defPointScale = "3";
    private static final String defWarningScale = "3";
    private static final String defAttentionVolume = "4";
    private static final String defWarningVolume = "6";
    private static final String defMagnitude = "5";
    private static final String defTrainingScale = "99";
    private static final String defTrainingSecond = "10";
    private static final boolean defProxyOnOff = false;
    private static final String defProxyServer = "";
    private static final String defProxyPortNo = "0";
    private static final String defFcmRegid = "";

    // Yure alarm
    private static final boolean defYureOnOff = false;
    private static final boolean defYureAutomaticOnOff = false;

    /**
     * Appended to the package name to name the preferences file, both in the constructors and in
     * the static list helpers.
     */
    public static final String PREFERENCE_NAME = "_preferences";
    public static final String PREF_KEY_ENCRYPTED = "key_encrypted";
    public static final String PREF_KEY_NOTIFIED_L10S = "key_notified_l10s";
    public static final String PREF_KEY_IS_CONVERTED = "key_is_converted";

    /**
     * Used as both password and salt in createSecretKey, so every call derives the same key and
     * values encrypted earlier can still be decrypted.
     */
    private static final String SALT = "wniqt!";
    /**
     * Key argument for Crypto.decrypt, used only by convertInfo to read mail and password stored
     * in the older format.
     */
    @Deprecated
    private static final String SEED = "wniqt";

    /**
     * May be null. Then pref stays null, the private helpers fall back to defaults or skip the
     * write, and getStr returns null.
     */
    private Context context = null;
    /**
     * Thread on which timer-triggered submits and delayed position updates run. It is null when
     * the two-argument constructor gets noTimer true, and then neither is ever posted.
     */
    private Handler handler = null;
    private SharedPreferences pref = null;
    /**
     * Non-null only between startTimer and stopTimer.
     */
    private Timer timer = null;
    /**
     * Latest request started by update, of either kind. A new profile submit cancels whatever it
     * references through stopHttpGetTask.
     */
    private HttpGetTask httpGetTask = null;

    /**
     * Cached copy of the stored config-saved flag. firstTime refreshes it and the first successful
     * submit sets it; logout clears only the stored flag.
     */
    private boolean configSaved = false;
    /**
     * Nesting depth of locks. Example: setAutoGPS(false) locks (1), setPref locks again (2), then
     * unlocks (1) and writes the area code while still locked. The outer unlock returns the count
     * to 0, so only the final auto-GPS write marks DIFF.
     */
    private int diffLockCount = 0;

    /**
     * The timer submits only in DIFF. A profile submit moves the status to UPDATE, and its request
     * callback moves it back to INITIAL unless a write marked DIFF meanwhile.
     */
    private enum Status {
        INITIAL,    // 初回
        DIFF,   // データに差分をあり
        UPDATE  // データ更新中
    };
    /**
     * The timer thread checks this while the Handler thread changes it, which is why every access
     * goes through the synchronized getter and setter.
     */
    private Status status = Status.INITIAL;

    /**
     * getDiffLockCount
     *
     * @return diffLockCount
     */
    public synchronized int getDiffLockCount() {
        return diffLockCount;
    }

    /**
     * setDiffLock
     *
     * @param diff 差分
     */
    public synchronized void setDiffLock(final int diff) {
        // Adds the delta rather than setting a flag, so locks can nest. The count is not clamped:
        // an extra UNLOCK drives it below zero, and writes then stop marking DIFF until it is back
        // at 0.
        diffLockCount += diff;
        LOG(String.format("DiffLock:%s[%d]", (diffLockCount == 0 ? "UNLOCK" : "LOCK"), diffLockCount));
    }

    /**
     * getStatus
     *
     * @return Status
     */
    private synchronized Status getStatus() {
        return status;
    }

    /**
     * setStatus
     *
     * @param inStatus 状態
     * @param str      ログ用文字列
     */
    private synchronized void setStatus(final Status inStatus, String str) {
        // nowLog runs inside the same synchronized call, so the logged prefix shows the status
        // just set, unless a lock is held.
        status = inStatus;
        nowLog(str);
    }

    /**
     * UtilProf
     *
     * @param inContext Context
     */
    public UtilProf(Context inContext) {
        context = inContext;
        if (context != null) {
            pref = context.getSharedPreferences(context.getPackageName() + PREFERENCE_NAME, Context.MODE_PRIVATE);
            // Bound to the main looper, so posted submits and position updates run on the main
            // thread whichever thread built this instance.
            handler = new Handler(inContext.getMainLooper());
        }

        // Runs even when context is null. convertInfo then returns at once, because getBoolean
        // gives false and pref is null.
        convertInfo();
    }

    /**
     * UtilProf
     *
     * @param inContext Context
     * @param noTimer   Handlerの生成とログイン情報の変換を行わない場合true
     */
    public UtilProf(Context inContext, boolean noTimer) {
        context = inContext;
        if (context != null) {
            pref = context.getSharedPreferences(context.getPackageName() + PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
        // With noTimer true, handler stays null and convertInfo is skipped. Such an instance reads
        // and writes settings but never posts a submit or a position update.
        if (noTimer) {
            return;
        }

        // The no-argument Handler binds to the calling thread's Looper. This constructor must
        // therefore run on a thread that has one, unlike the other constructor, which uses the
        // main looper.
        handler = new Handler();

        convertInfo();
    }

    /**
     * ログイン情報を暗号化せずに保持していた場合のみ処理
     * aes暗号化で保存
     */
    private void convertInfo() {
        // 以前にコンバートを済ませている場合は何もしない
        if (getBoolean(PREF_KEY_IS_CONVERTED, false)) {
            return;
        }
        if (pref == null) return;

        // あらかじめ値の有無を確認のうえコンバートを行う
        String mailAddress = pref.getString(PREF_KEY_MAIL, null);
        // Raw values are read straight from pref rather than through getString, so the new-format
        // decryption is not applied before the old one.
        String password = pref.getString(PREF_KEY_PASSWORD, null);
        if (TextUtils.isEmpty(mailAddress) && TextUtils.isEmpty(password)) {
            // ログインしていないならコンバート済みとするためtrueをセット
            setBoolean(PREF_KEY_IS_CONVERTED, true, "isConverted");
            return;
        }

        // 旧暗号化を使用
        try {
            // If either stored value cannot be read by the old scheme, the exception skips every
            // write below. The converted flag then stays false, and the next instance built with
            // conversion tries again.
            mailAddress = Crypto.decrypt(SEED, pref.getString(PREF_KEY_MAIL, null));
            password = Crypto.decrypt(SEED, pref.getString(PREF_KEY_PASSWORD, null));
            // 新暗号化で保存
            setString(PREF_KEY_MAIL, mailAddress, "MailAddress");
            setString(PREF_KEY_PASSWORD, password, "Password");
            setBoolean(PREF_KEY_IS_CONVERTED, true, "isConverted");
        } catch (Exception e) {
            // 旧の複合化に失敗している場合は何もしない
        }
    }


    /**
     * firstTime
     */
    public void firstTime() {
        // Reads the stored flag into the cached field. A profile submit starts at once, without
        // waiting for the timer, only when the stored flag is false.
        configSaved = getConfigSaved();
        if (!configSaved) {
            update(UPDATE_PROF);
        }
        LOG("firstTime configSaved == " + (configSaved ? "true" : "false"));
    }

    /**
     * logout
     */
    public void logout() {
        // The lock covers every write below, including the backup copies, so logging out does not
        // queue a profile submit.
        setDiffLock(LOCK);
        setValidTm("");
        // バックアップとしてログイン情報をコピーする。
        copyLogoutData();
        // copyLogoutData must run before these clears, because it reads the current akey, mail and
        // password.
        setAkey("");
        setMailAddress("");
        setPassword("");
        // Only the stored flag is cleared; the cached configSaved field keeps its value until
        // firstTime runs again.
        setConfigSaved(false);
        setDiffLock(UNLOCK);
    }

    /**
     * ログイン情報のバックアップを行う。
     * バックアップを行うタイミングはログアウト時
     * 呼び出しはlogoutのみ
     */
    private void copyLogoutData() {
        // With no stored type, getChargeType returns the defLon default, which is not equal to
        // google, so nothing is copied.
        String chargeType = getChargeType();
        if (!TextUtils.isEmpty(chargeType)) {
            if (chargeType.equals("google")) {
                // メールアドレス・パスワード・Akeyをバックアップする。
                setString(PREF_KEY_AKEY_BACKUP, getAkey(), "Akey");
                setString(PREF_KEY_MAIL_BACKUP, getMailAddress(), "Mail");
                setString(PREF_KEY_PASSWORD_BACKUP, getPassword(), "Pass");
            }
        }
    }

    /**
     * isLogin
     *
     * @return boolean
     */
    public boolean isLogin() {
        // Checks the raw stored strings without decrypting. encrypt leaves an empty string empty,
        // so a cleared mail or password also reads as empty here. Reads pref directly, so the
        // instance needs a non-null context.
        if (TextUtils.isEmpty(pref.getString(PREF_KEY_MAIL, null)) || TextUtils.isEmpty(pref.getString(PREF_KEY_PASSWORD, null))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * getConfigSaved
     *
     * @return boolean
     */
    public boolean getConfigSaved() {
        return getBoolean(PREF_KEY_CONFIG_SAVED, false);
    }

    /**
     * setConfigSaved
     *
     * @param configSaved boolean
     */
    public void setConfigSaved(boolean configSaved) {
        // An unlocked call marks DIFF like any other write, so the request callback wraps it in a
        // lock.
        setBoolean(PREF_KEY_CONFIG_SAVED, configSaved, "ConfigSaved");
    }

    /**
     * isValidAccount
     *
     * @return boolean
     */
    public boolean isValidAccount() {
        try {
            // The stored value is epoch seconds as a string. Null, or the empty string stored at
            // logout, makes Long.valueOf throw, so the account counts as invalid. Example: a
            // stored 100 gives 100000 ms, long past, so diffTm is negative and the result is
            // false.
            long tm = Long.valueOf(getValidTm()) * 1000;
            long diffTm = 0;
            diffTm = tm - System.currentTimeMillis();

            if (diffTm <= 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * isValidAccount
     *
     * @param tm long
     * @return boolean
     */
    public boolean isValidAccount(long tm) {
        // Same rule as the no-argument form, applied to a seconds value passed in. A value above
        // Long.MAX_VALUE / 1000 wraps when multiplied, and the sign of the wrapped number decides
        // the result.
        tm = tm * 1000;
        long diffTm = 0;
        try {
            diffTm = tm - System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }

        if (diffTm <= 0) {
            return false;
        }

        return true;
    }

    /**
     * getAkey
     *
     * @return String
     */
    public String getAkey() {
        return getString(PREF_KEY_AKEY, null);
    }

    /**
     * setAkey
     *
     * @param akey String
     */
    public void setAkey(String akey) {
        setString(PREF_KEY_AKEY, akey, "Akey");
        // Only a non-empty akey is copied to the suspend key. Clearing the akey at logout
        // therefore keeps the last real one available to getAkeySuspend.
        if (Strings.isNotEmpty(akey)) setString(PREF_KEY_AKEY_SUSPEND, akey, "AkeySuspend");
    }

    /**
     * getAkeyBackup
     *
     * @return String
     */
    public String getAkeyBackup() {
        return getString(PREF_KEY_AKEY_BACKUP, null);
    }

    // setApiAkeyはなし

    /**
     * getAkey(Suspend)
     *
     * @return String
     */
    public String getAkeySuspend() {
        String akey = null;
        // Returns the saved copy only while the suspend flag is set, and null otherwise even if a
        // copy exists. Reads pref directly, so pref must not be null.
        if (pref.getBoolean(PREF_KEY_SUSPEND, false)) {
            akey = getString(PREF_KEY_AKEY_SUSPEND, null);
        }
        return akey;
    }

    /**
     * getValidTm
     *
     * @return String
     */
    public String getValidTm() {
        return getString(PREF_KEY_VALIDDATE, null);
    }

    /**
     * setValidTm
     *
     * @param validTm String
     */
    public void setValidTm(String validTm) {
        setString(PREF_KEY_VALIDDATE, validTm, "ValidTm");
    }

    /**
     * getMailAddress
     *
     * @return String
     */
    public String getMailAddress() {
        // getString decrypts this key. When nothing is stored, the null default decrypts to an
        // empty string, so callers get empty rather than null unless pref itself is null.
        return getString(PREF_KEY_MAIL, null);
    }

    /**
     * setMailAddress
     *
     * @param mailAddress String
     */
    public void setMailAddress(String mailAddress) {
        setString(PREF_KEY_MAIL, mailAddress, "MailAddress");
    }

    /**
     * getMailAddressBackup
     *
     * @return String
     */
    public String getMailAddressBackup() {
        return getString(PREF_KEY_MAIL_BACKUP, null);
    }

    // setMailAddressBackupはなし

    /**
     * getPassword
     *
     * @return String
     */
    public String getPassword() {
        return getString(PREF_KEY_PASSWORD, null);
    }

    /**
     * setPassword
     *
     * @param password String
     */
    public void setPassword(String password) {
        setString(PREF_KEY_PASSWORD, password, "Password");
    }

    /**
     * getPasswordBackup
     *
     * @return String
     */
    public String getPasswordBackup() {
        return getString(PREF_KEY_PASSWORD_BACKUP, null);
    }

    /**
     * getAutoGPS
     *
     * @return boolean
     */
    public boolean getAutoGPS() {
        return getBoolean(PREF_KEY_HOMEAUTO, defAutoGPS);
    }

    /**
     * setAutoGPS
     *
     * @param autoGPS boolean
     */
    public void setAutoGPS(boolean autoGPS) {
        // Turning auto GPS off re-applies the stored area code, so lat and lon go back to that
        // area's coordinates. The lock keeps those writes from marking DIFF, leaving the auto-GPS
        // write below as the one change that does.
        if (!autoGPS) {
            setDiffLock(LOCK);
            setPref(getPref());
            setDiffLock(UNLOCK);
        }

        setBoolean(PREF_KEY_HOMEAUTO, autoGPS, "AutoGPS");
    }

    /**
     * getPref
     *
     * @return pref
     */
    public String getPref() {
        return getString(PREF_KEY_HOMEPREF, defPref);
    }

    /**
     * setPref
     *
     * @param pref String
     */
    public void setPref(String pref) {
        // 都道府県コードに対応する緯度・経度をセットする
        PointArea pointArea = PointArea.fromCode(pref);
        // For a code PointArea.fromCode does not resolve, the coordinates are left as they are and
        // only the code is stored.
        if (pointArea != null) {
            setDiffLock(LOCK);
            setLat(String.valueOf(pointArea.latitude));
            setLon(String.valueOf(pointArea.longitude));
            setDiffLock(UNLOCK);
        }

        // Written after this method's lock is released, so this write alone marks DIFF when no
        // outer lock is held.
        setString(PREF_KEY_HOMEPREF, pref, "Pref");
    }

    /**
     * getPointName
     *
     * @return String
     */
    public String getPointName() {
        return getString(PREF_KEY_POINTNAME, defPointName);
    }

    /**
     * setPointName
     *
     * @param pointName String
     */
    public void setPointName(String pointName) {
        setString(PREF_KEY_POINTNAME, pointName, "PointName");
    }

    /**
     * getLat
     *
     * @return String
     */
    public String getLat() {
        return getString(PREF_KEY_LAT, defLat);
    }

    /**
     * setLat
     *
     * @param lat String
     */
    public void setLat(String lat) {
        setString(PREF_KEY_LAT, lat, "Lat");
    }

    /**
     * getLon
     *
     * @return String
     */
    public String getLon() {
        return getString(PREF_KEY_LON, defLon);
    }

    /**
     * setLon
     *
     * @param lon String
     */
    public void setLon(String lon) {
        setString(PREF_KEY_LON, lon, "Lon");
    }

    public void updateLatLon(String lat, String lon) {
        // Waits 5000 ms before sending the position update.
        updateLatLon(lat, lon, 5000);
    }

    /**
     * LatLonを更新
     *
     * @param location Location
     * @param delay    long
     */
    public void updateLatLon(final Location location, long delay) {
        // Needs a non-null location. Its coordinates are stored as strings made with
        // String.valueOf.
        updateLatLon(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), delay);
    }

    /**
     * LatLonを更新
     *
     * @param lat   String
     * @param lon   String
     * @param delay long
     */
    public void updateLatLon(final String lat, final String lon, final long delay) {
        // Lat and lon are written under the lock so that they do not trigger a profile submit.
        // Instead a position update is posted after delay milliseconds, and it reads the stored
        // values when it runs. Each call posts its own update.
        setDiffLock(LOCK);
        setLat(lat);
        setLon(lon);
        setDiffLock(UNLOCK);
        // Without a handler, as in a noTimer instance, the coordinates are stored but no position
        // update is sent.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    update(UPDATE_POS);
                }
            }, delay);
        }
    }

    /**
     * getChargeType
     *
     * @return String
     */
    public String getChargeType() {
        return getString(PREF_KEY_CHARGE_TYPE, defLon);
    }

    /**
     * setChargeType
     *
     * @param charge String
     */
    public void setChargeType(String charge) {
        setString(PREF_KEY_CHARGE_TYPE, charge, "");
    }

    /**
     * getChargeJson, setChargeJson and delChargeJson use the same key as getChargeType and
     * setChargeType, so all of them share one stored value. Writing either pair replaces the
     * other, and delChargeJson sets it to an empty string.
     */
    public String getChargeJson() {
        return getString(PREF_KEY_CHARGE_TYPE, defLon);
    }

    public void setChargeJson(String charge) {
        setString(PREF_KEY_CHARGE_TYPE, charge, "");
    }

    public void delChargeJson() {
        setString(PREF_KEY_CHARGE_TYPE, "", "");
    }

    /**
     * getChargeSignature
     *
     * @return signature
     */
    public String getChargeSignature() {
        return getString(PREF_KEY_CHARGE_SIGNATURE, "");
    }

    /**
     * setChargeSignature
     *
     * @param signature String
     */
    public void setChargeSignature(String signature) {
        setString(PREF_KEY_CHARGE_SIGNATURE, signature, "");
    }

    /**
     * convShindoClassToValue
     *
     * @param str 震度クラス
     * @return float 震度クラス
     */
    private float convShindoClassToValue(String str) {
        // Class strings 0 to 5 map to themselves, 6 to 9 rise in 0.5 steps from 5.5 to 7.0, and 10
        // maps to 10.0. Any other string, including an empty one, gives 0.0. Example: "7" gives
        // 6.0.
        float value = 0.0f;
        if (str.equals("0")) {
            value = 0.0f;
        } else if (str.equals("1")) {
            value = 1.0f;
        } else if (str.equals("2")) {
            value = 2.0f;
        } else if (str.equals("3")) {
            value = 3.0f;
        } else if (str.equals("4")) {
            value = 4.0f;
        } else if (str.equals("5")) {
            value = 5.0f;
        } else if (str.equals("6")) {
            value = 5.5f;
        } else if (str.equals("7")) {
            value = 6.0f;
        } else if (str.equals("8")) {
            value = 6.5f;
        } else if (str.equals("9")) {
            value = 7.0f;
        } else if (str.equals("10")) {
            value = 10.0f;
        }
        return value;
    }

    /**
     * getMaxScale
     *
     * @return String
     */
    public String getMaxScale() {
        return getString(PREF_KEY_MAXSCALE, defMaxScale);
    }

    /**
     * setMaxScale
     *
     * @param maxScale String
     */
    public void setMaxScale(String maxScale) {
        setString(PREF_KEY_MAXSCALE, maxScale, "MaxScale");
    }

    /**
     * getMaxScaleFloatValue
     *
     * @return float
     */
    public float getMaxScaleFloatValue() {
        // Converts the stored class string; the default "5" gives 5.0.
        return convShindoClassToValue(getString(PREF_KEY_MAXSCALE, defMaxScale));
    }

    /**
     * getPointScale
     *
     * @return String
     */
    public String getPointScale() {
        return getString(PREF_KEY_POINTSCALE, defPointScale);
    }

    /**
     * setPointScale
     *
     * @param pointScale String
     */
    public void setPointScale(String pointScale) {
        setString(PREF_KEY_POINTSCALE, pointScale, "PointScale");
    }

    /**
     * getPointScaleFloatValue
     *
     * @return float
     */
    public float getPointScaleFloatValue() {
        // Converts the stored class string; the default "3" gives 3.0.
        return convShindoClassToValue(getString(PREF_KEY_POINTSCALE, defPointScale));
    }

    /**
     * getMagnitude
     *
     * @return String
     */
    public String getMagnitude() {
        return getString(PREF_KEY_MAGNITUDE, defMagnitude);
    }

    /**
     * setMagnitude
     *
     * @param magnitude String
     */
    public void setMagnitude(String magnitude) {
        setString(PREF_KEY_MAGNITUDE, magnitude, "Magnitude");
    }

    /**
     * getTrainingOnOff
     *
     * @return boolean
     */
    public boolean getTrainingOnOff() {
        return getBoolean(PREF_KEY_TRAINING_ON, defTrainingOnOff);
    }

    /**
     * setTrainingOnOff
     *
     * @param onOff boolean
     */
    public void setTrainingOnOff(boolean onOff) {
        setBoolean(PREF_KEY_TRAINING_ON, onOff, "TrainingOnOff");
    }

    /**
     * getVoiceOnOff
     *
     * @return boolean
     */
    public boolean getVoiceOnOff() {
        return getBoolean(PREF_KEY_VOICE_ON, defVoiceOnOff);
    }

    /**
     * setVoiceOnOff
     *
     * @param onOff boolean
     */
    public void setVoiceOnOff(boolean onOff) {
        setBoolean(PREF_KEY_VOICE_ON, onOff, "VoiceOnOff");
    }

    /**
     * getMannermodeOnOff
     *
     * @return boolean
     */
    public boolean getMannermodeOnOff() {
        return getBoolean(PREF_KEY_MANNERMODE_ON, defMannermodeOnOff);
    }

    /**
     * setMannermodeOnOff
     *
     * @param onOff boolean
     */
    public void setMannermodeOnOff(boolean onOff) {
        setBoolean(PREF_KEY_MANNERMODE_ON, onOff, "MannermodeOnOff");
    }

    /**
     * getWarningScale
     *
     * @return String
     */
    public String getWarningScale() {
        return getString(PREF_KEY_WARNINGSCALE, defWarningScale);
    }

    /**
     * setWarningScale
     *
     * @param warningScale String
     */
    public void setWarningScale(String warningScale) {
        setString(PREF_KEY_WARNINGSCALE, warningScale, "WarningScale");
    }

    /**
     * getAttentionVolume
     *
     * @return String
     */
    public String getAttentionVolume() {
        return getString(PREF_KEY_ATTENTIONVOLUME, defAttentionVolume);
    }

    /**
     * setAttentionVolume
     *
     * @param attentionVolume String
     */
    public void setAttentionVolume(String attentionVolume) {
        setString(PREF_KEY_ATTENTIONVOLUME, attentionVolume, "AttentionVolume");
    }

    /**
     * getWarningVolume
     *
     * @return String
     */
    public String getWarningVolume() {
        return getString(PREF_KEY_WARNINGVOLUME, defWarningVolume);
    }

    /**
     * setWarningVolume
     *
     * @param warningVolume String
     */
    public void setWarningVolume(String warningVolume) {
        setString(PREF_KEY_WARNINGVOLUME, warningVolume, "WarningVolume");
    }

    /**
     * getMailOptOutOnOff
     *
     * @return boolean
     */
    public boolean getMailOptOutOnOff() {
        return getBoolean(PREF_KEY_MAIL_OPTOUT_ON, defOptOutOnOff);
    }

    /**
     * setMailOptOutOnOff
     *
     * @param onOff boolean
     */
    public void setMailOptOutOnOff(boolean onOff) {
        setBoolean(PREF_KEY_MAIL_OPTOUT_ON, onOff, "MailOptOutOnOff");
    }

    /**
     * getTrainingScale
     *
     * @return String
     */
    public String getTrainingScale() {
        return getString(PREF_KEY_TRAININGSCALE, defTrainingScale);
    }

    /**
     * setTrainingScale
     *
     * @param trainingScale String
     */
    public void setTrainingScale(String trainingScale) {
        setString(PREF_KEY_TRAININGSCALE, trainingScale, "TrainingScale");
    }

    /**
     * getTrainingSecond
     *
     * @return String
     */
    public String getTrainingSecond() {
        return getString(PREF_KEY_TRAININGSECOND, defTrainingSecond);
    }

    /**
     * setTrainingSecond
     *
     * @param trainingSecond String
     */
    public void setTrainingSecond(String trainingSecond) {
        setString(PREF_KEY_TRAININGSECOND, trainingSecond, "TrainingSecond");
    }

    /**
     * getProxyOnOff
     *
     * @return boolean
     */
    public boolean getProxyOnOff() {
        return getBoolean(PREF_KEY_PROXYON, defProxyOnOff);
    }

    /**
     * setProxyOnOff
     *
     * @param onOff boolean
     */
    public void setProxyOnOff(boolean onOff) {
        setBoolean(PREF_KEY_PROXYON, onOff, "ProxyOnOff");
    }

    /**
     * getProxyServer
     *
     * @return String
     */
    public String getProxyServer() {
        return getString(PREF_KEY_PROXYSERVER, defProxyServer);
    }

    /**
     * setProxyServer
     *
     * @param pserver String
     */
    public void setProxyServer(String pserver) {
        setString(PREF_KEY_PROXYSERVER, pserver, "ProxyServer");
    }

    /**
     * getProxyPortNo
     *
     * @return String
     */
    public String getProxyPortNo() {
        return getString(PREF_KEY_PROXYPORT, defProxyPortNo);
    }

    /**
     * setProxyPortNo
     *
     * @param port String
     */
    public void setProxyPortNo(String port) {
        setString(PREF_KEY_PROXYPORT, port, "ProxyPortNo");
    }

    /**
     * getGcmRegId
     *
     * @return String
     */
    public String getGcmRegId() {
        return getString(PREF_KEY_FCM_REGID, defFcmRegid);
    }

    /**
     * setGcmRegId
     *
     * @param regid String
     */
    public void setGcmRegId(String regid) {
        setString(PREF_KEY_FCM_REGID, regid, "FcmRegId");
    }

    /**
     * getPurchase
     *
     * @return String
     */
    public String getPurchase() {
        return getString(PREF_KEY_PURCHASE, "");
    }

    /**
     * setPurchase
     *
     * @param orderid String
     */
    public void setPurchase(String orderid) {
        setString(PREF_KEY_PURCHASE, orderid, "Orderid");
    }

    /**
     * getOrderid
     *
     * @return Orderid
     */
    public String getOrderid() {
        return getString(PREF_KEY_ORDER_ID, "");
    }

    /**
     * setOrderid
     *
     * @param orderid OrderId
     */
    public void setOrderid(String orderid) {
        setString(PREF_KEY_ORDER_ID, orderid, "Orderid");
    }

    /**
     * getProductId
     *
     * @return String
     */
    public String getProductId() {
        return getString(PREF_KEY_PRODUCT_ID, "");
    }

    /**
     * setProductId
     *
     * @param productId プロダクトID
     */
    public void setProductId(String productId) {
        setString(PREF_KEY_PRODUCT_ID, productId, "ProductId");
    }

    /**
     * getPurchaseToken
     *
     * @return String
     */
    public String getPurchaseToken() {
        return getString(PREF_KEY_PURCHASE_TOKEN, "");
    }

    /**
     * setPurchaseToken
     *
     * @param purchaseToken 決済確定時のトークン文字列
     */
    public void setPurchaseToken(String purchaseToken) {
        setString(PREF_KEY_PURCHASE_TOKEN, purchaseToken, "PurchaseToken");
    }

    /**
     * getPurchaseTime
     *
     * @return String
     */
    public String getPurchaseTime() {
        return getString(PREF_KEY_PURCHASE_TIME, "");
    }

    /**
     * setPurchaseTime
     *
     * @param purchaseToken 決済確定時の日時(文字列)
     */
    public void setPurchaseTime(String purchaseToken) {
        setString(PREF_KEY_PURCHASE_TIME, purchaseToken, "PurchaseTime");
    }

    /**
     * getPurchaseState
     *
     * @return String
     */
    public String getPurchaseState() {
        return getString(PREF_KEY_PURCHASE_STATE, "");
    }

    /**
     * setPurchaseState
     *
     * @param purchaseState 決済ステータス
     */
    public void setPurchaseState(String purchaseState) {
        setString(PREF_KEY_PURCHASE_STATE, purchaseState, "PurchaseState");
    }

    /**
     * getLoginReason
     *
     * @return String
     */
    public String getLoginReason() {
        // 初期値にも未設定状態を返すようにする
        return getString(PREF_KEY_LOGIN_REASON, "");
    }

    /**
     * setLoginReason
     *
     * @param loginreason loginreason
     */
    public void setLoginReason(String loginreason) {
        setString(PREF_KEY_LOGIN_REASON, loginreason, "LoginReason");
    }

    /**
     * isSuspend
     *
     * @return boolean
     */
    public boolean isSuspend() {
        // Reads pref directly, so it needs an instance made with a non-null context.
        return pref.getBoolean(PREF_KEY_SUSPEND, false);
    }

    /**
     * setSuspend
     *
     * @param suspend boolean
     */
    public void setSuspend(boolean suspend) {
        // Writes pref directly rather than through setBoolean. Changing the suspend flag therefore
        // never marks DIFF, and it is saved with apply instead of commit.
        pref.edit().putBoolean(PREF_KEY_SUSPEND, suspend).apply();
    }

    /**
     * isAutoAccount
     *
     * @return boolean
     */
    public boolean isAutoAccount() {
        String mailAddress = getMailAddress();
        // A non-empty decrypted mail address with no @ sign counts as an automatic account. An
        // empty value, as after logout, does not.
        if (mailAddress != null && !mailAddress.equals("")
                && mailAddress.indexOf("@") == -1) {
            return true;
        }
        return false;
    }

    /**
     * 前回通知したL10sの情報の取得
     *
     * @return L10SData
     */
    public L10SData getPreviousNotifiedL10SInfo() {
        if (pref == null) {
            return null;
        }
        String json = pref.getString(PREF_KEY_PREVIOUS_NOTIFIED_L10S_INFO, null);
        return Json.deserialize(json, L10SData.class);
    }

    /**
     * 前回通知したL10sの情報の保存
     *
     * @param object L10SData
     */
    public void setPreviousNotifiedL10SInfo(L10SData object) {
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_KEY_PREVIOUS_NOTIFIED_L10S_INFO, Json.serialize(object));
        editor.apply();
    }

    public PushInfo getPreviousPushMessage() {
        if (pref == null) {
            return null;
        }
        String json = pref.getString(PREF_KEY_PREVIOUS_PUSH_MESSAGE, null);
        return Json.deserialize(json, PushInfo.class);
    }

    public void setPreviousPushMessage(PushInfo object) {
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_KEY_PREVIOUS_PUSH_MESSAGE, Json.serialize(object));
        editor.apply();
    }

    /**
     * プライバシーポリシーへの同意を取得する。
     *
     * @return プライバシーポリシーへの同意状態。同意済ならtrue、未同意ならfalse。
     */
    public boolean isAgreeToPrivacyPolicy() {
        return getBoolean(PREF_KEY_AGREE_TO_PRIVACY_POLICY, false);
    }

    /**
     * プライバシーポリシーへの同意をセットする。
     *
     * @param agreeToPrivacypolicy プライバシーポリシーに同意済の場合はtrue、未同意の場合false。
     */
    public void setAgreeToPrivacyPolicy(boolean agreeToPrivacypolicy) {
        setBoolean(PREF_KEY_AGREE_TO_PRIVACY_POLICY, agreeToPrivacypolicy, "AgreeToPrivacypolicy");
    }

    /**
     * 上部重畳権限付与のダイアログを表示するかを取得する。
     *
     * @return ダイアログの表示・非表示。表示する場合trueを、しない場合falseを返す。
     */
    public boolean isShowOverlayPermissionDialog() {
        // Defaults to true, so the dialog counts as due until something stores false.
        return getBoolean(PREF_KEY_OVERLAY_PERMISSION_DIALOG_SHOWN, true);
    }

    /**
     * 上部重畳権限付与のダイアログを表示するかをセットする。
     *
     * @param isShowDlg 上部重畳付与ダイアログの表示を行うーtrue、行わない＝false
     */
    public void setShowOverlayPermissionDialog(boolean isShowDlg) {
        setBoolean(PREF_KEY_OVERLAY_PERMISSION_DIALOG_SHOWN, isShowDlg, "overlay_permission_dialog_shown");
    }

    /**
     * ログイン情報が暗号化済みか取得
     *
     * @return true:暗号化されている /false:されていない
     */
    public boolean getEncrypted() {
        return getBoolean(PREF_KEY_ENCRYPTED, defEncrypted);
    }

    /**
     * ログイン情報が暗号化済みかをセット
     *
     * @param encrypted boolean
     */
    public void setEncrypted(boolean encrypted) {
        setBoolean(PREF_KEY_ENCRYPTED, encrypted, "Encrypted");
    }

    /**
     * ログイン情報の暗号化チェック&暗号化
     */
    public void checkEncrypted() {
        if (pref == null) {
            return;
        }
        if (getEncrypted() == true) {
            return;
        }

        // Reads the raw stored strings and passes them back through the setters, so setString's
        // encryption applies to them. These writes are not locked, so they mark DIFF.
        String mail = pref.getString(PREF_KEY_MAIL, null);
        if (!isEmpty(mail)) {
            setMailAddress(mail);
        }

        String pass = pref.getString(PREF_KEY_PASSWORD, null);
        if (!isEmpty(pass)) {
            setPassword(pass);
        }

        // Set even when neither value was present, so empty preferences also count as encrypted
        // and later calls return at once.
        setEncrypted(true);
    }

    @SuppressWarnings("all")
    private boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    // ログに値を出さないキー(暗号化対象のログイン情報)
    private boolean isSecretKey(String key) {
        return key.equals(PREF_KEY_MAIL) || key.equals(PREF_KEY_PASSWORD);
    }

    /********************************************************************************************
     * SharedPrefferenceの読み(String)
     *
     * @param key String
     * @param def String
     * @return String
     ********************************************************************************************/
    private String getString(String key, String def) {
        if (pref == null) {
            return def;
        }
        String value = pref.getString(key, def);
        // Only mail and password are decrypted. Through decrypt's fallback, a stored value that is
        // not valid ciphertext reads back exactly as written.
        if (key.equals(PREF_KEY_MAIL) || key.equals(PREF_KEY_PASSWORD)) {
            value = decrypt(value); // 複合化処理を加える

        }
        // Secret keys are logged as three asterisks, so decrypted mail and password are not passed
        // to the debug log.
        DebugLog.i("UtilProf#getString() :: " + key + ":" + (isSecretKey(key) ? "***" : value));
        return value;
    }

    /********************************************************************************************
     * SharedPrefferenceの書込(String)
     *
     * @param key String
     * @param val String
     * @param logName String
     ********************************************************************************************/
    private void setString(String key, String val, String logName) {
        if (pref == null) {
            return;
        }

        // Marks DIFF on every unlocked write, even when the value is unchanged, because nothing
        // compares it with the stored one. The status changes before the value is written.
        if (getDiffLockCount() == 0) {
            setStatus(Status.DIFF, String.format("%s[%s]", logName, isSecretKey(key) ? "***" : val));
        } else {
            LOG("LOCK:" + logName);
        }

        if (key.equals(PREF_KEY_MAIL) || key.equals(PREF_KEY_PASSWORD)) {
            // encrypt returns null and empty input unchanged. Clearing mail or password therefore
            // stores an empty string, or removes the key when null is passed, as putString does
            // with null.
            val = encrypt(val); // 暗号化処理を加える
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, val);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getString already sees the new value.
        editor.apply();
    }

    /********************************************************************************************
     * SharedPrefferenceの読込(boolean)
     *
     * @param key String
     * @param def boolean
     * @return boolean
     ********************************************************************************************/
    private boolean getBoolean(String key, boolean def) {
        if (pref != null) {
            return pref.getBoolean(key, def);
        }
        return def;
    }

    /********************************************************************************************
     * SharedPrefferenceの書込(boolean)
     *
     * @param key String
     * @param val boolean
     * @param logName String
     * @return boolean
     ********************************************************************************************/
    private boolean setBoolean(String key, boolean val, String logName) {
        if (pref == null) {
            return false;
        }

        // Same DIFF rule as setString.
        if (getDiffLockCount() == 0) {
            setStatus(Status.DIFF, String.format("%s[%s]", logName, val ? "true" : "false"));
        } else {
            LOG("LOCK:" + logName);
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, val);

        // Unlike setString, commit writes synchronously and returns whether the write succeeded.
        // The method also returns false when pref is null.
        return editor.commit();
    }

    /********************************************************************************************
     * nowLog
     *
     * @param str String
     ********************************************************************************************/
    private void nowLog(String str) {
        // While any lock is held, only a LOCK line is logged, whatever the status.
        if (getDiffLockCount() != 0) {
            LOG("LOCK:" + str);
            return;
        }

        Status status = getStatus();
        if (status == Status.INITIAL) {
            LOG("INITIAL:" + str);
        } else if (status == Status.DIFF) {
            LOG("DIFF:" + str);
        } else if (status == Status.UPDATE) {
            LOG("UPDATE:" + str);
        }
    }

    /********************************************************************************************
     * LOG
     *
     * @param str String
     ********************************************************************************************/
    private void LOG(String str) {
        DebugLog.d(str);
    }

    /********************************************************************************************
     * getStr
     *
     * @param resId int
     * @return str
     ********************************************************************************************/
    private String getStr(int resId) {
        // Returns null without a context, and convValidTm2String passes that null on to its
        // caller.
        if (context == null) {
            return null;
        }
        return context.getResources().getString(resId);
    }

    /********************************************************************************************
     * getStr
     *
     * @param resId int
     * @param formatArgs Object...
     * @return str
     ********************************************************************************************/
    private String getStr(int resId, Object... formatArgs) {
        if (context == null) {
            return null;
        }
        return context.getResources().getString(resId, formatArgs);
    }

    /**
     * convValidTm2String
     *
     * @param validTm validTm
     * @return validTm
     */
    public String convValidTm2String(String validTm) {
        // Null, empty or non-numeric input returns the default string resource.
        String ret = getStr(R.string.default_string);
        if (validTm == null || validTm.equals("")) {
            return ret;
        }

        try {
            // validTm is epoch seconds, converted to milliseconds and read in the default time
            // zone through Calendar.getInstance.
            long validTmMs = TimeUnit.SECONDS.toMillis(Long.valueOf(validTm));
            Date date = new Date(validTmMs);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, hence the +1 before formatting.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            ret = getStr(R.string.expiration_date, year, month, day, hour);
        } catch (Exception e) {
            ret = getStr(R.string.default_string);
        }
        return ret;
    }

    /**
     * startTimer
     */
    public void startTimer() {
        // Returns while a timer exists, so repeated calls do not stack timers; stopTimer must run
        // before a restart.
        if (timer != null) {
            return;
        }

        // The true argument makes the timer thread a daemon. The first tick runs immediately, then
        // every TIMER_PERIOD ms at a fixed rate.
        timer = new Timer(true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread, so it only reads the synchronized status and posts the
                // submit to the handler. Status stays DIFF until the posted update runs, so ticks
                // while the handler is busy can post more than one submit, and each later one
                // cancels the request before it.
                if (getStatus() == Status.DIFF) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                update(UPDATE_PROF);
                            }
                        });
                    }
                } else {
                    nowLog("schedule:return");
                }
            }
        }, 0, TIMER_PERIOD);
    }

    /**
     * stopTimer
     */
    public void stopTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer
            // builds a new one. Updates already posted to the handler, and a running request, are
            // left alone.
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * update
     *
     * @param isProf プロフィール送信ならtrue、位置更新ならfalse
     */
    private void update(final boolean isProf) {
        // For a profile submit, status becomes UPDATE first so that later timer ticks do not post
        // another submit while this one runs, and any earlier request is cancelled before it
        // starts. A position update leaves the status and a running submit alone.
        if (isProf) {
            setStatus(Status.UPDATE, ">>>>>");
            stopHttpGetTask();
        }
        String url;
        if (isProf) {
            // Every setting is read at this moment. A write made after the status change marks
            // DIFF again, so it goes out in a later submit.
            url = createUrlProf();
        } else {
            url = createUrlUpdatePos();
        }
        LOG(((isProf) ? "[UPDATE_PROF]" : "[UPDATE_POS]") + url);

        // The URL builders return null when adding a parameter throws. A profile submit then goes
        // back to INITIAL, so the timer does not retry until another write marks DIFF.
        if (url == null) {
            if (isProf) {
                setStatus(Status.INITIAL, "");
            }
            return;
        }

        // Assigned for both kinds of update, so a position request replaces the reference and a
        // later profile submit cancels that position request.
        httpGetTask = new HttpGetTask(context, new HttpTaskBase.OnHttpTaskListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onFinished(HttpTaskBase.HttpTaskResult result, String str) {
                if (result == HttpTaskBase.HttpTaskResult.RES_OK) {
                    LOG("[OK] " + str);
                    // The first successful profile submit after firstTime or logout stores
                    // configSaved both in preferences and in the cached field. The write is
                    // locked, so it does not mark the profile as changed.
                    if (isProf && !getConfigSaved()) {
                        setDiffLock(LOCK);
                        setConfigSaved(true);
                        setDiffLock(UNLOCK);
                        configSaved = true;
                        LOG("configSaved == " + (configSaved ? "true" : "false"));
                    }
                } else {
                    LOG("[NG] " + str);
                }
                // After a submit, status returns to INITIAL whatever the result, so a failed
                // request is not repeated, unless an unlocked write marked DIFF while it ran.
                if (isProf && getStatus() == Status.UPDATE) {
                    setStatus(Status.INITIAL, "Finished<<<<<");
                }
            }
        });
        httpGetTask.execute(url);
    }

    /**
     * スレッドを停止
     */
    public void stopHttpGetTask() {
        // Cancels only the request referenced now. Requests whose reference was replaced by a
        // later update are not reached.
        if (httpGetTask != null) {
            httpGetTask.cancel(true);
        }
        httpGetTask = null;
    }

    /**
     * createUrlProf
     *
     * @return createUrl
     */
    private String createUrlProf() {
        // context.getString runs outside the try, so this needs a non-null context. A failure
        // while adding parameters returns null.
        UtilUrl urlData = new UtilUrl(context.getString(BASE_URL_PROF_SUBMIT));
        String retUrl = null;
        try {
            urlData.addParam("akey", getAkey());
            urlData.addParam("autoGPS", getAutoGPS());
            // With auto GPS on, a fixed literal replaces the stored point name. The stored name is
            // kept for when auto GPS is turned off.
            urlData.addParam("pointName", (getAutoGPS() ? "現在地" : getPointName()));
            urlData.addParam("lat", getLat());
            urlData.addParam("lon", getLon());
            urlData.addParam("pointAreaCode", getPref());
            urlData.addParam("maxScale", getMaxScale());
            urlData.addParam("pointScale", getPointScale());
            urlData.addParam("magnitude", getMagnitude());
            // Sends the negation of the stored opt-out flag; with the default true, mail_optout is
            // sent as false.
            urlData.addParam("mail_optout", !getMailOptOutOnOff());
            urlData.addParam("training", getTrainingOnOff());

            urlData.addParam("carrier", "GOOG");

            retUrl = urlData.getUrl();
        } catch (Exception e) {
        }

        return retUrl;
    }

    /**
     * createUrlUpdatePos
     *
     * @return createUrl
     */
    private String createUrlUpdatePos() {
        UtilUrl urlData = new UtilUrl(context.getString(BASE_URL_UPDATE_POS));
        String retUrl = null;
        try {
            // Reads lat and lon when the delayed update runs, not when updateLatLon was called, so
            // several quick calls each send the latest stored coordinates.
            urlData.addParam("akey", getAkey());
            urlData.addParam("lat", getLat());
            urlData.addParam("lon", getLon());
            urlData.addParam("carrier", "GOOG");

            retUrl = urlData.getUrl();
        } catch (Exception e) {
        }

        return retUrl;
    }

    /**
     * アカウント一覧取得
     *
     * @param context Context
     * @return accounts
     */
    public String getAccountlist(Context context) {
        String accountlist = "";
        String[] accounts = getAccounts(context);
        // Joins the names with commas and no spaces; no accounts gives an empty string. Example:
        // names a and b give "a,b". Uses the context argument, not the instance's field.
        for (int i = 0; i < accounts.length; i++) {
            if (i > 0) {
                accountlist += "," + accounts[i];
            } else {
                accountlist = accounts[i];
            }
        }
        return accountlist;
    }

    /**
     * アカウント一覧取得
     *
     * @param context Context
     * @return String
     */
    public String[] getAccounts(Context context) {
        List<String> list = new ArrayList<String>();
        // 端末内のアカウント一覧を取得
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();

        String name;
        for (Account account : accounts) {
            name = account.name;
            // Keeps only accounts whose type equals com.google, in the order AccountManager
            // returned them.
            if (account.type.equals("com.google")) {
                // Googleアカウントのみ反映
                list.add(name);
            }
        }

        String[] result = new String[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * 通知されたL10sの情報のListを保存
     *
     * @param context Context
     * @param list    List<NotifiedL10s>
     * @return 成否
     */
    public static boolean setNotifiedL10sList(Context context, List<NotifiedL10s> list) {
        // Static so it works without an instance. It opens the same preferences file directly and
        // never touches the status or lock count.
        String key = PREF_KEY_NOTIFIED_L10S;

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + PREFERENCE_NAME, Context.MODE_PRIVATE);
        String jsonString;
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("receivedTime", list.get(i).getReceivedTime());
                object.put("ndid", list.get(i).getNdid());
                // The area name is stored under quakeCenter, and getNotifiedL10sList passes that
                // field back as the third constructor argument.
                object.put("quakeCenter", list.get(i).getAreaName());
                jsonArray.put(object);
            }
            jsonString = jsonArray.toString();
        } catch (JSONException e) {
            // On a JSON error nothing is written, and the previously stored list stays.
            return false;
        }
        // The stored list is replaced as a whole; an empty list stores "[]".
        pref.edit().putString(key, jsonString).apply();
        return true;
    }

    /**
     * 通知されたL10sの情報のListを取得
     *
     * @param context Context
     * @return List<NotifiedL10s>
     */
    public static List<NotifiedL10s> getNotifiedL10sList(Context context) {
        List<NotifiedL10s> list;
        String key = PREF_KEY_NOTIFIED_L10S;

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + PREFERENCE_NAME, Context.MODE_PRIVATE);
        String jsonString = pref.getString(key, null);
        // Missing or empty data gives a new empty list. No path of this method returns null.
        if (TextUtils.isEmpty(jsonString)) {
            return new ArrayList<>();
        }
        try {
            list = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Entries that are not JSON objects are skipped. Missing fields become 0 or an
                // empty string through the opt getters.
                JSONObject object = jsonArray.optJSONObject(i);
                if (object != null) {
                    long receivedTime = object.optLong("receivedTime");
                    String ndid = object.optString("ndid");
                    String quakeCenter = object.optString("quakeCenter");
                    list.add(new NotifiedL10s(receivedTime, ndid, quakeCenter));
                }
            }
        } catch (JSONException e) {
            // A string that does not parse as a JSON array returns an empty list.
            list = new ArrayList<>();
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 指定したplainTextをAES暗号化
     * 暗号化キーはPBKDF2で生成する
     *
     * @param plainText String
     * @return 暗号化された文字列
     */
    static String encrypt(final String plainText) {
        // Null and empty input come back unchanged, so cleared values are stored as they are.
        if (TextUtils.isEmpty(plainText)) {
            return plainText;
        }
        String retStr = plainText;
        try {
            // Plain "AES" uses the provider's default mode and padding, so decrypt requests the
            // same transformation to read the result.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, createSecretKey());
            // getBytes uses the default charset. The ciphertext is Base64-encoded without line
            // breaks, so it fits in one preference string.
            byte[] byteStr = cipher.doFinal(plainText.getBytes());
            retStr = Base64.encodeToString(byteStr, Base64.NO_WRAP);
        } catch (Exception e) {
            // 失敗時は入力をそのまま返す
        }
        return retStr;
    }

    /**
     * 指定したencryptedTextをAES複合化
     * 複合化キーはPBKDF2で生成する
     *
     * @param encryptedText String 暗号化された文字列
     * @return 復号を行った文字列
     */
    static String decrypt(final String encryptedText) {
        // Unlike encrypt, null gives an empty string here.
        if (TextUtils.isEmpty(encryptedText)) {
            return "";
        }
        String retStr = encryptedText;
        try {
            // Input that is not Base64, or was not made with this key, throws. The input is then
            // returned as read, which is how plain values stored before encryption still read
            // back.
            byte[] byteStr = Base64.decode(encryptedText.getBytes(), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, createSecretKey());
            byte[] bytePlain = cipher.doFinal(byteStr);
            retStr = new String(bytePlain);
        } catch (Exception e) {
            // 失敗時は入力をそのまま返す
        }
        return retStr;
    }

    // AES暗号化のための鍵を生成
    private static SecretKey createSecretKey() throws Exception {
        // PBKDF2 with 1000 iterations gives a 128-bit key. The same constant is both password and
        // salt, so every call derives the same key and decrypt can read what encrypt wrote, across
        // restarts.
        PBEKeySpec spec = new PBEKeySpec(SALT.toCharArray(), SALT.getBytes(), 1000, 128);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        SecretKey tmp = factory.generateSecret(spec);
        byte[] encoded = tmp.getEncoded();
        // The derived bytes are rewrapped under the AES algorithm name, so Cipher.init accepts
        // them as an AES key.
        return new SecretKeySpec(encoded, "AES");
    }

}
