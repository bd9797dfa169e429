/*
 * Receives Firebase push messages and token updates, filters the messages and turns them into
 * notifications. onMessageReceived copies the message data into a map, needs a stored akey and a
 * "content" value, then branches on content. "0" and "99" take the earthquake path, which stores
 * the quake values in the shared DataManager, checks the report with isPopup, records history and
 * shows the notification. Other content values are shown unless isNonDisplayPush finds a repeat of
 * the previous push. utilProf holds the previous report and the previous push that these checks
 * read, and a new token is stored and then sent to a server.
 */
package com.renvanix.l10s;

import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvanix.l10s.common.DataManager;
import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.UtilConvert;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.common.WniManager;
import com.renvanix.l10s.loader.JsonUtil;
import com.renvanix.l10s.model.L10SData;
import com.renvanix.l10s.model.NotificationMessageBuilder;
import com.renvanix.l10s.model.NotifiedL10s;
import com.renvanix.l10s.model.PushInfo;
import com.renvanix.l10s.payment.BillingUtil;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    /**
     * Created lazily in onMessageReceived or setRegId. isPopup and isNonDisplayPush use it without
     * a null check, so they depend on onMessageReceived having set it first.
     */
    private UtilProf utilProf					= null;
    /**
     * Shared singleton. In the earthquake path, setQuakeInfoFromGCM runs before getEstScale, but
     * on a cancel report it is skipped, so getEstScale returns whatever DataManager already holds.
     */
    private DataManager dataManager				= DataManager.getInstance();

    /**
     * Compared as strings against "content", "cancel" and "training"; content "1" takes the
     * sound-offset branch.
     */
    private static final String TRUE				= "1";
    private static final String FALSE				= "0";
    private static final String L10S_CANCEL		= "99";

    /**
     * Turns scale codes into ordered integers so they can be compared with >=. For example, "5-"
     * gives 5 and "5+" gives 6, so "5+" passes a threshold of 5; "98" and "99" give 0.
     */
    static final HashMap<String, Integer> scale2int = new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;
        {
            put("98", 0);	put("99", 0);
            put("01", 1);	put("02", 2);	put("03", 3);	put("04", 4);
            put("5-", 5);	put("5+", 6);	put("6-", 7);	put("6+", 8);
            put("07", 9);
        }
    };

    /**
     * Added to the numeric sound value when atime matches the stored first quake, so sound "3"
     * becomes "13".
     */
    public static final int SECOND_SOUND = 10;


    @Override
    public void onNewToken(String regId) {
        // A null or empty token is not stored; sendMessage is called with the literal text as the
        // regid parameter instead.
        if (regId != null && !regId.isEmpty()) {
            setRegId(regId);
        } else {
            sendMessage("C2DM Unregistered");
        }
    }

    /**
     * Codes missing from the table, including null, give 0, which is the lowest level.
     */
    private int getScaleInt(String scale) {
        int scaleInt = 0;
        if (scale2int.containsKey(scale)) {
            scaleInt = scale2int.get(scale);
        }
        return scaleInt;
    }

    /**
     * strDate must start with yyyyMMddHHmmss in Tokyo time; a null, short or non-numeric date
     * makes the result false. A cancel report within the time window returns true at once.
     * Otherwise a report with the same ndid as the previous one passes only if the estimated scale
     * changed, and a new ndid is checked against the user thresholds.
     */
    private boolean isPopup(String strMag, String strScale, String strEptScale,
                            String strDate, boolean cansel, String ndid) {
        boolean isPopup = false;
        try {
            // getInstance starts at the current time and only the fields down to SECOND are
            // overwritten, so milliseconds carry over from now. For a quake at 10:00:00 checked at
            // 10:59:00 the difference is 3,540,000 ms, which is within 3,600,000.
            Calendar quaketime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            quaketime.set(Calendar.YEAR, Integer.valueOf(strDate.substring(0, 4)));
            quaketime.set(Calendar.MONTH, (Integer.valueOf(strDate.substring(4, 6)) - 1));
            quaketime.set(Calendar.DAY_OF_MONTH, Integer.valueOf(strDate.substring(6, 8)));
            quaketime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(strDate.substring(8, 10)));
            quaketime.set(Calendar.MINUTE, Integer.valueOf(strDate.substring(10, 12)));
            quaketime.set(Calendar.SECOND, Integer.valueOf(strDate.substring(12, 14)));

            DebugLog.debugLog("current : quake = "  + System.currentTimeMillis() + " : " + quaketime.getTimeInMillis() + " ::: " + (System.currentTimeMillis() - quaketime.getTimeInMillis()));
            // GCMで受信した地震時刻が、現在時刻より60分以内のものであればtrue
            if ((System.currentTimeMillis() - quaketime.getTimeInMillis()) <= 60 * 60 * 1000) {
                isPopup = true;
            }
            if (isPopup && cansel) {
                // キャンセル報受信時は、常にtrue
                return true;
            }

        } catch (Exception e) {
            // Covers substring and number-format failures, so the message is dropped without a
            // notification.
            return false;
        }

        if (isPopup) {
            // For example, previous estimated scale "04" and current "04" gives false, while
            // current "5-" gives true.
            L10SData previousInfo = utilProf.getPreviousNotifiedL10SInfo();

            if (previousInfo != null && TextUtils.equals(previousInfo.getNdid(), ndid)) {
                // 比較対象が存在してかつndidが同一の場合は、推定震度が同じ場合にfalseとします
                isPopup = !TextUtils.equals(previousInfo.getEstimateScale(), strEptScale);
            } else {
                // Thresholds are read fresh from settings on each call.
                UtilProf tmpPref = new UtilProf(this);
                // 設定された通知条件と比較する
                float est_mag = Float.valueOf(tmpPref.getMagnitude());
                // A positive magnitude setting is raised by one, so a setting of 4 becomes 5.0 and
                // a report of "5.2" passes; a setting of 0 stays 0, so every magnitude passes.
                if (est_mag > 0) {
                    est_mag += 1;
                }
                int est_maxscale = Integer.valueOf(tmpPref.getMaxScale());
                int est_pointscale = Integer.valueOf(tmpPref.getPointScale());
                // A stored magnitude of 8 reaches 9.0 after the raise above; together with both
                // scale thresholds at 10, this combination is treated as having no conditions set.
                if ((est_mag == 9.0) && (est_pointscale == 10) && (est_maxscale == 10)) {
                    DebugLog.e("isPopup() すべて条件なしの場合は、false");
                    return false;
                }
                DebugLog.e("GCM ::::: est_mag = " + est_mag + " : est_maxscale = " + est_maxscale + " : est_pointscale = " + est_pointscale);
                DebugLog.e("GCM ::::: mag = " + strMag + " : max scale = " + strScale + " : pointscale = " + strEptScale);
                int maxscale = getScaleInt(strScale);
                if (maxscale == 98 || maxscale == 99) {
                    maxscale = 0;
                }
                int pointScale = getScaleInt(strEptScale);
                if (pointScale == 98 || pointScale == 99) {
                    pointScale = 0;
                }
                DebugLog.e("GCM ::::: mag = " + strMag + " : max scale = " + maxscale + " : pointscale = " + pointScale);
                // Any one condition is enough. With thresholds of 5.0, 5 and 10, a report with mag
                // "4.1" and scale "5-" passes because 5 >= 5. A null or non-numeric mag throws
                // outside the try above, and onMessageReceived catches it.
                isPopup = !(Float.valueOf(strMag) < est_mag)
                        || maxscale >= est_maxscale
                        || pointScale >= est_pointscale;
            }
        }
        return isPopup;
    }

    /**
     * Returns the default for a null map, a missing key or an empty value, so callers never get ""
     * from here; direct extras.get calls can still return null.
     */
    private String getStringFromIntent(Map<String, String> extras, String name, String defaultValue) {
        if (extras == null) return defaultValue;
        String value = extras.get(name);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        return value;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Must run before any DataManager use in this message.
        dataManager.setContext(FCMService.this);

        DebugLog.debugLog("FCMService onMessage()");
        // Copied so the sent-time entry can be added without writing into the message's own map.
        Map<String, String> extras = new HashMap<>(remoteMessage.getData());
        // 送信時刻がデータに含まれない場合は補完する
        if (!extras.containsKey("google.sent_time")) {
            // A sent time of 0 means none is available, so nothing is added.
            long sentTime = remoteMessage.getSentTime();
            if (sentTime != 0) {
                extras.put("google.sent_time", String.valueOf(sentTime));
            }
        }

        if (utilProf == null) {
            utilProf = new UtilProf(this);
        }

        // Without a stored akey, every message is ignored.
        if(TextUtils.isEmpty(utilProf.getAkey())) {
            return;
        }

        // "999" marks a missing content value, and such a message is ignored.
        String cont	= getStringFromIntent(extras, "content", "999");

        if(cont.equals("999")) {
            return;
        }

        try {
            final String msg				= extras.get("message");
            final String title			= getStringFromIntent(extras, "title", "地震津波の会");
            final String channel		= getStringFromIntent(extras, "ch", "main");
            final String pop				= getStringFromIntent(extras, "pop", "true");	// ポップアップ
            String sound					= getStringFromIntent(extras, "sound", "3");
            // Only the exact text "true" shows a popup; a missing pop value defaults to "true".
            final boolean disp			= "true".equals(pop);

            String eqid						= getStringFromIntent(extras, "eqid", "");

            // 緊急地震速報
            if(cont.equals(FALSE) || cont.equals(L10S_CANCEL)) {


                final String cmp_eqid = WniManager.getNDnmSkbQuake();

                final String depth			= extras.get("depth");
                final String lat			= extras.get("lat");
                final String lon			= extras.get("lon");
                final String mag			= extras.get("mag");
                final String scale			= extras.get("scale");
                final String strDate		= extras.get("date");
                String areaName		= extras.get("areaname");
                final String training 		= getStringFromIntent(extras, "training", null);
                final String cancelFlag		= getStringFromIntent(extras, "cancel", "0");
                // Only "1" marks a cancel report; a missing value defaults to "0".
                final boolean cancel			= TRUE.equals(cancelFlag);

                DebugLog.debugLog("RECEIVE1 : msg = " + msg + " title : " + title + " ch : " + channel + " cont : " + cont + " pop : " + disp
                        + " sound : " + sound + " eqid : " + eqid + " cmp_eqid : " + cmp_eqid + " depth : " +	depth
                        + " lat : " + lat + " lon : " + lon + " mag : " + mag + " scale : " + scale + " strDate : " + strDate + " areaName : " + areaName + " cancel : " + cancelFlag);

                // Sound "99" is turned into "0" for the quake notification; other values pass
                // through unchanged.
                final String notifySound = sound.equals(L10S_CANCEL) ? "0" : sound;

                // A normal report stores its values in DataManager. A cancel report is shown only
                // for an eqid already recorded as notified, and it uses that record's area name
                // (null if empty) instead of the push's areaname.
                if (!cancel) {
                    dataManager.setQuakeInfoFromGCM(depth, lat, lon, mag, scale, strDate);
                    DebugLog.e("***** finish dataManager setQuakeInfoFromGCM");
                } else {
                    DebugLog.e("キャンセル報のpushです");
                    NotifiedL10s notified = L10SApplication.getInstance().findNotifiedL10s(eqid);
                    // 通知済みでない地震のキャンセル報は通知しない
                    if (notified == null) {
                        DebugLog.e("通知する必要の無いキャンセル報");
                        return;
                    }
                    areaName = TextUtils.isEmpty(notified.getAreaName()) ? null : notified.getAreaName();
                    DebugLog.i("通知済みの地震から震央を取得 areaName = " + areaName);
                }
                // Read after setQuakeInfoFromGCM so that a normal report is compared using its own
                // values.
                String estimateScale = dataManager.getEstScale();
                if (!isPopup(mag, scale, estimateScale, strDate, cancel, eqid)) {
                    DebugLog.e("isPopup == false");
                    return;
                } else {
                    DebugLog.e("isPopup == true");
                }

                // Parsed in Tokyo time to match isPopup. A parse failure only skips the history
                // entry; the notification is still shown.
                if ((!cancel) && !TRUE.equals(training)) {
                    // キャンセル報受信時、訓練報受信時は履歴に残さない
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    try {
                        long date = sdf.parse(strDate).getTime();
                        NotifiedL10s notifiedL10s = new NotifiedL10s(date, eqid, areaName);
                        L10SApplication.getInstance().updateNotifiedL10s(notifiedL10s);
                    } catch (ParseException e) {
                        // ここでの例外は無視する
                    }
                }

                DebugLog.e("FCMService training = " + training);
                DebugLog.e("FCMService cancel = " + cancelFlag);
                DebugLog.e("RECEIVE2 : msg = " + msg  + " title : " + title + " ch : " + channel +
                        " cont : " + cont + " pop : " + disp + " sound : " + sound + " eqid : " + eqid +
                        " cmp_eqid : " + cmp_eqid + " depth : " + depth + " lat : " + lat + " lon : " +
                        lon + " mag : " + mag + " scale : " + scale + " strDate : " + strDate + " areaName : " + areaName);

                // The date is passed down to the minute, so seconds are dropped. The notification
                // id comes from eqid, unlike the other branches, which use the current time. Any
                // exception here is caught below, so none of the state updates after it take
                // place.
                L10SApplication.getInstance().showNotification(
                        title,
                        new NotificationMessageBuilder()
                                .withDate(Integer.parseInt(strDate.substring(0, 4)),
                                        Integer.parseInt(strDate.substring(4, 6)),
                                        Integer.parseInt(strDate.substring(6, 8)),
                                        Integer.parseInt(strDate.substring(8, 10)),
                                        Integer.parseInt(strDate.substring(10, 12)))
                                .withArea(areaName)
                                .withMagnitude(Float.parseFloat(mag))
                                .withEstimateScale(dataManager.getEstScale())
                                .withMaxScale(scale)
                                .withTraining(!TextUtils.isEmpty(training) && training.equals("1"))
                                .withCancel(cancel).build(),
                        channel,
                        "0",
                        disp,
                        notifySound,
                        true,
                        cancel,
                        UtilConvert.convertNDIdtoNotifyId(eqid));
                // Runs only after the notification is shown. setFirstQuake gets characters 4 to 13
                // of eqid, which later content "1" pushes compare with their atime. An eqid
                // shorter than 14 characters throws here, so the following updates are skipped.
                WniManager.setNDnmSkbQuake(eqid);
                WniManager.setFirstQuake(eqid.substring(4, 14));
                WniManager.setPreviousEstScale(dataManager.getEstScale());

                // Saved for the same-ndid check in the next isPopup call.
                L10SData previousL10SInfo = new L10SData(eqid, scale, dataManager.getEstScale(), Float.valueOf(mag));
                utilProf.setPreviousNotifiedL10SInfo(previousL10SInfo);

            } else if (cont.equals(TRUE)) {
                String atime = extras.get("atime");
                String first_atime = WniManager.getFirstQuake();
                if (WniManager.equalsFirstQuake(first_atime, atime)) {
                    // A non-numeric sound throws, and the message is dropped by the catch below.
                    String secondSound = String.valueOf(Integer.valueOf(sound) + SECOND_SOUND);
                    DebugLog.i("SameAtime: " + first_atime + " = " + atime);
                    DebugLog.i("Sound: " + sound + " => " + secondSound);
                    sound = secondSound;
                }

                // A null result from PushInfo.from counts as non-displayable.
                PushInfo currentPushInfo = PushInfo.from(extras);
                if (isNonDisplayPush(currentPushInfo)) {
                    return;
                }

                L10SApplication.getInstance().showNotification(
                        title,
                        msg,
                        channel,
                        cont,
                        disp,
                        sound,
                        false,
                        false,
                        false,
                        UtilConvert.converUnixTimetoNotifyId((new Date()).getTime()));
                // Stored only after showing, so a suppressed push does not change the value that
                // later pushes compare against.
                WniManager.setFirstQuake(atime);
                utilProf.setPreviousPushMessage(currentPushInfo);

            } else {
                // Same as content "1", but without the sound offset or the atime bookkeeping.
                PushInfo currentPushInfo = PushInfo.from(extras);
                if (isNonDisplayPush(currentPushInfo)) {
                    return;
                }
                L10SApplication.getInstance().showNotification(
                        title,
                        msg,
                        channel,
                        cont,
                        disp,
                        sound,
                        false,
                        false,
                        false,
                        UtilConvert.converUnixTimetoNotifyId((new Date()).getTime()));
                utilProf.setPreviousPushMessage(currentPushInfo);
            }
        } catch(Exception e) {
            // Exceptions from every branch end here: the message is logged and dropped, and any
            // state updates after the failing step are skipped.
            DebugLog.e("BGMIntentService : catch Exception : " + e, e);

        }
    }

    /**
     * 通知をしない条件かどうかをチェック
     * - PushInfoが取得できない場合は通知しない
     * - 前回と同じ内容のpushで、isOtherPushに該当しない場合は通知しない
     */
    private boolean isNonDisplayPush(PushInfo currentPushInfo) {
        if (currentPushInfo == null) {
            return true;
        }

        PushInfo previousPushInfo = utilProf.getPreviousPushMessage();
        if (previousPushInfo == null) {
            return false;
        }

        // The previous push is saved only after a notification is shown, so a suppressed repeat
        // never replaces it. An equal push is still shown when isOtherPush on the previous one
        // returns true for the current time.
        return currentPushInfo.equals(previousPushInfo)
                && !previousPushInfo.isOtherPush(new Date());
    }

    /**
     * onNewToken can run before any message arrives, so utilProf may still be null here.
     */
    private void setRegId(String regId) {
        if (utilProf == null) {
            utilProf = new UtilProf(this);
        }
        // The token is stored locally before the upload, so it is kept even if every try fails.
        utilProf.setGcmRegId(regId);
        sendMessage(regId);
    }

    // 登録IDをサーバーへ送信
    private void sendMessage(String regId) {
        // クエリ情報を構築
        String url = getString(R.string.url_send_regid_alluser);
        // Uri.Builder encodes the regid and the account list as query parameters.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("regid", regId);
        builder.appendQueryParameter("gmlac", BillingUtil.getAccountlist(this));
        url = builder.toString();

        DebugLog.e("sendMessage :: GCM Registration Id");
        // Makes up to three requests and stops early only when the response has status "OK". A
        // null response or a caught exception moves on to the next try, and after three failures
        // nothing else is done.
        for (int tries = 3; tries > 0; tries--) {
            try {
                String jsonStr = BillingUtil.getStringFromUrl(new URL(url));
                DebugLog.e("sendMessage from GCM :: strgin = " + jsonStr + " tries = " + tries);
                if (jsonStr == null)
                    continue;
                JSONObject json = new JSONObject(jsonStr);
                String status = JsonUtil.getString(json, "status");
                if (status.equals("OK"))
                    break;
            } catch (IOException | NullPointerException | JSONException e) {
            }
        }
    }
}
