/*
 * Holds process-wide state for the app. Lifecycle callbacks keep three activity lists (created,
 * started, resumed), which isFocused reads, and copy whether MainActivity exists into DataManager.
 * onCreate sets the static instance, the preference helper, the security provider and the
 * notification channels. actionOnCreate must be called separately to register the callbacks and
 * crash recording. showNotification posts a notification, picks sound and vibration from the
 * ringer mode, the event type and user settings, and then may bring MainActivity forward or open
 * NotificationDialog. Other members start and bind BgService, send the push registration id, and
 * keep a persisted list of at most three notified items.
 */
package com.renvanix.l10s;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.activity.NotificationDialog;
import com.renvanix.l10s.common.DataManager;
import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.Logger;
import com.renvanix.l10s.common.PendingIntentCompat;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.model.NotifiedL10s;
import com.renvanix.l10s.notification.Notification;
import com.renvanix.l10s.notification.NotificationChannelManager;
import com.renvanix.l10s.service.BgService;
import com.renvanix.libwnihttp.HttpGetTask;
import com.renvanix.libwnihttp.HttpListener;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class L10SApplication extends Application {
	private static final String TAG = "L10SApplication";

    private static L10SApplication sInstance;
    /**
     * Static, so the value lasts as long as the process, not one Application instance; it is read
     * and written only through isStartupRetryFinished and setStartupRetryFinished.
     */
    private static boolean mStartupRetryFinished;

    private DataManager dataManager = DataManager.getInstance();
	private UtilProf mUtilProf = null;
	private HttpGetTask httpGetTask = null;
	private BgService mBgService;

	private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

	/**
	 * CopyOnWriteArrayList lets isFocused iterate while the lifecycle callbacks add or remove
	 * entries, without a ConcurrentModificationException.
	 */
	private List<Activity> mCreatedActivityList = new CopyOnWriteArrayList<Activity>();
	private List<Activity> mRunningActivityList = new CopyOnWriteArrayList<Activity>();
	private List<Activity> mForegroundActivityList = new CopyOnWriteArrayList<Activity>();
	private ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

    /**
     * ActivityLifecycleCallbacksを登録
     */
    private void registerActivityLifecycleCallbacks() {
        // Removing any earlier callbacks first means a second call replaces the set instead of
        // adding another, which would add every activity to the lists twice.
        if (mActivityLifecycleCallbacks != null) {
            unregisterActivityLifecycleCallbacks();
        }
        mActivityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
            /**
             * 現在のActivityインスタンスの概況を集計して出力する
             *
             * @return 集計した文字列
             */
            String summarize() {
                return mCreatedActivityList.size() + " created, "
                        + mRunningActivityList.size() + " running, "
                        + mForegroundActivityList.size() + " foreground";
            }

            @Override
            public void onActivityCreated(final Activity aActivity, final Bundle savedInstanceState) {
                // An activity stays in this list from creation until onActivityDestroyed removes
                // it.
                mCreatedActivityList.add(aActivity);
				if(aActivity instanceof MainActivity){
					dataManager.setMainActivityAlive(true);
				}
            }

            @Override
            public void onActivityStarted(final Activity aActivity) {
                mRunningActivityList.add(aActivity);
            }

            @Override
            public void onActivityResumed(final Activity aActivity) {
                // Added on resume and removed on pause, stop or destroy, so this list holds
                // activities that are currently resumed.
                mForegroundActivityList.add(aActivity);
            }

            @Override
            public void onActivityPaused(final Activity aActivity) {
                mForegroundActivityList.remove(aActivity);
            }

            @Override
            public void onActivityStopped(final Activity aActivity) {
                // Stopping also clears the foreground entry, so a stopped activity never counts as
                // foreground.
                mRunningActivityList.remove(aActivity);
                mForegroundActivityList.remove(aActivity);
            }

            @Override
            public void onActivitySaveInstanceState(final Activity aActivity, final Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(final Activity aActivity) {
                // Removing from all three lists is harmless when the activity is not in one of
                // them, because List.remove then simply returns false.
                mCreatedActivityList.remove(aActivity);
                mForegroundActivityList.remove(aActivity);
                mRunningActivityList.remove(aActivity);

                if (aActivity instanceof MainActivity) {
                    dataManager.setMainActivityAlive(false);
                }
            }
        };
        registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    /**
     * ActivityLifecycleCallbacksを登録解除
     */
    private void unregisterActivityLifecycleCallbacks() {
        // The null check makes repeated calls a no-op, and clearing the field lets
        // registerActivityLifecycleCallbacks know nothing is registered.
        if (mActivityLifecycleCallbacks == null) {
            return;
        }
        unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        mActivityLifecycleCallbacks = null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so getInstance returns this object once onCreate has run; onTerminate sets it
        // back to null.
        sInstance = this;
		mUtilProf = new UtilProf(this);
        // Runs on the main thread; if Play services are missing or need an update, a Toast is
        // shown and startup carries on.
        installProviderIfNeeded();
        createNotificationChannels();
    }


	/**
	 * ユーザーを認証する必要があるかどうかを返します。
	 */
	public boolean shouldAuthorize() {
		// Login is checked before privacy-policy consent; true is returned only when both checks
		// fail.
		if (mUtilProf.isLogin()) {
			// ログイン済みであれば同意済みと見なし、認証しない
			return false;
		}

		if (mUtilProf.isAgreeToPrivacyPolicy()) {
			// プライバシーポリシーに同意済み（認証済み）であれば、認証しない
			return false;
		}

		// 上記以外の場合は、プライバシーポリシーの同意確認を行うため、認証する
		return true;
	}

	/** ActivityLifecycleCallbacksの登録と未処理例外の記録設定を行う */
	public void actionOnCreate() {
		// This is not called from onCreate, so tracking of activities and MainActivity liveness
		// starts only once a caller invokes this method.
		registerActivityLifecycleCallbacks();

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCrashlyticsCollectionEnabled(true);

		// The guard installs the wrapper only once, so the saved handler is the real previous
		// default and never this wrapper itself.
		if (mDefaultUncaughtExceptionHandler == null) {

			// 未処理の例外をCrashlyticsに記録してから既定のハンドラに渡す。
			mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				// If recording throws back into this handler before the first call ends, the
				// nested call skips recording and only forwards the exception.
				boolean crashed = false;

				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					if(crashed){
					}else{
						crashed = true;
						// Any Throwable from Crashlytics is swallowed so the saved default handler
						// still runs.
						try{
							FirebaseCrashlytics.getInstance().recordException(ex);
						} catch (Throwable e) {
						}
					}

					if(mDefaultUncaughtExceptionHandler != null){
						mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
					}

					// Reset only if the default handler returns, so a later uncaught exception is
					// recorded again.
					crashed = false;
				}
			});
		}
	}

	/**
	 * BgServiceをスタートさせる。
	 */
	public void startSocketService(){
		Intent intent = new Intent(this, BgService.class);
		intent.setAction("start");
		// From API 26, startForegroundService is used to start the service; the platform then
		// expects the service to call startForeground soon after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		}
		else{
			startService(intent);
		}
		// Flags of 0 do not create the service; this binds to the instance just started and
		// reports it to bgServiceConn.
		bindService(intent, bgServiceConn, 0);
	}


	ServiceConnection bgServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// When the connection drops, the binding is released and the service reference is
			// cleared.
			unbindService(bgServiceConn);
			mBgService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Any other binder type leaves mBgService unchanged.
			if(service instanceof BgService.BgServiceBinder){
				mBgService = ((BgService.BgServiceBinder) service).getService();
			}
		}
	};


	/** ライフサイクルに関係のあるStatic変数を解放 */
	@Override
	public void onTerminate() {
		super.onTerminate();

        unregisterActivityLifecycleCallbacks();

        sInstance = null;
	}

	public static L10SApplication getInstance() {
		return sInstance;
	}

    /**
     * Being resumed is not enough: the result is true only when at least one resumed activity
     * currently holds window focus.
     */
    public boolean isFocused() {
        if (mForegroundActivityList.isEmpty()) {
            return false;
        }
        for (Activity foregroundActivity : mForegroundActivityList) {
            if (foregroundActivity != null && foregroundActivity.hasWindowFocus()) {
                return true;
            }
        }
        return false;
    }

	/** プッシュ用のregidをAPIサーバーに送信 */
	public void sendRegId(){
		String _regid = null;
		String _akey = null;
		// Before onCreate has created mUtilProf, nothing is sent; checkEncrypted is called before
		// the id and key are read.
		if(mUtilProf != null){
			mUtilProf.checkEncrypted();
			_regid = mUtilProf.getGcmRegId();
			_akey = mUtilProf.getAkey();
		}else{
			return;
		}
		String _url = getString(R.string.api_regid);
		// Nothing is sent without a registration id. Uri.Builder percent-encodes both values, so
		// an akey of "a b" becomes akey=a%20b.
		if(!TextUtils.isEmpty(_regid)){
			Uri.Builder _builder = Uri.parse(_url).buildUpon();
			_builder.appendQueryParameter("akey", _akey).appendQueryParameter("regid", _regid);
			_url = _builder.build().toString();

			DebugLog.d("L10SApplication :  sendRegId ::: start");
			// The response is only logged; the field keeps just the most recent task.
			httpGetTask= new HttpGetTask(this, new HttpListener.OnHttpTaskListener() {
				@Override
				public void onStart() {
					DebugLog.d("L10SApplication : : sendRegId onStartd");
				}

				@Override
				public void onFinish(HttpListener.HttpResult result, String buf) {
					DebugLog.d("L10SApplication : : sendRegId ::: result = "+buf);
				}
			});
			httpGetTask.execute(_url);
		}
	}


	/**
	 * バックグラウンドサービスの稼働状況を返す。
	 * @return 稼働中の場合にtrueが返る。
	 */
	public boolean isBgServiceRunning(){
		boolean _running = false;
		String _bgservice_classname = BgService.class.getCanonicalName();
		// バックグラウンドサービス起動状態を取得

		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE removes the cap on how many running services are returned; the
		// service's class name is then compared with BgService's.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			// 実行中のサービスであるかチェック
			if (_bgservice_classname.equals(service.service.getClassName())) {
				// 実行中のサービスである場合
				_running = true;
				break;
			}
		}
		return _running;
	}

	/**
	 * 通知を表示する。
	 * 条件によって通知Dialog（NotificationDialog.class）も起動する。
	 *
	 * @param _title 通知のタイトル
	 * @param _msg 通知のメッセージ
	 * @param _title_msg_only 通知Dialogを起動する場合
	 * @param _uptocancel 「訂正」用のサウンドを鳴らすか
	 * @param _niid 通知のID
	 */
	public void showNotification(String _title, String _msg, String _ch, String _content, boolean _title_msg_only, String _est, boolean _est_l10, boolean _uptocancel, int _niid) {
		// The service-running flag is taken from ActivityManager at the moment of the call.
		showNotification(_title, _msg, _ch, _content, _title_msg_only, _est, _est_l10, isBgServiceRunning(), _uptocancel, _niid);
	}

	/**
	 * 通知を表示する。
	 * 条件によって通知Dialog（NotificationDialog.class）も起動する。
	 *
	 * @param _title 通知のタイトル
	 * @param _msg 通知のメッセージ
	 * @param _title_msg 通知Dialogを起動する場合
	 * @param _servicerunning バックグラウンドサービスが稼働中であるか
	 * @param _uptocancel 「訂正」用のサウンドを鳴らすか
	 * @param _niid 通知のID
	 */
	public void showNotification(String _title, String _msg, String _ch, String _content, boolean _title_msg, String estType, boolean _est_l10, boolean _servicerunning, boolean _uptocancel, int _niid) {
		// A null or non-numeric estType throws NumberFormatException here, before any notification
		// is posted.
		int type = Integer.valueOf(estType);

		int msgid;
		int niid = _niid;
		// An id of 0 is replaced by the time mod Integer.MAX_VALUE, e.g. 4294967300 ms becomes
		// 4294967300 - 2×2147483647 = 6, which is always in 0..2147483646.
		if(niid == 0){
			niid = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
		}

		// Active is read from DataManager as stored; alive is the flag the lifecycle callbacks set
		// on MainActivity creation and destruction.
		boolean _appactive = dataManager.getMainActivityActive();
		boolean _listactive = dataManager.getMainActivityAlive();

		// Notificationのパーツを作成
		Intent _intent = new Intent(this, MainActivity.class);
		_intent.putExtra("ch", _ch);
		_intent.putExtra("content", _content);
		_intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// niid is also the request code, so notifications with different ids get separate
		// PendingIntents; FLAG_UPDATE_CURRENT replaces the extras only when an id repeats.
		PendingIntent pi = PendingIntent.getActivity(this,
				niid, _intent, PendingIntentCompat.addFlagImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
		Resources res = this.getResources();
		android.app.Notification mNotification = new NotificationCompat.Builder(this, Notification.DEFAULT.getId())
				.setSmallIcon(R.drawable.icon_qtpush_small)
				.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.icon_qtpush))
				.setTicker(_msg)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(_title)
				.setContentText(_msg)
				.setContentIntent(pi)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(_msg)
						.setBigContentTitle(_title))
				.setAutoCancel(true)
				.build();
		AudioManager audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		// 通知を出す

		if(mUtilProf==null) mUtilProf = new UtilProf(this);
		boolean _mannermodeonoff = mUtilProf.getMannermodeOnOff();
		// マナーモード設定を加味した上でバイブレーションとサウンドを設定
		if ((mUtilProf.getVoiceOnOff() || !_appactive)) {
			int _ringermode = audioManager.getRingerMode();
			// With the manner-mode setting on, only type 0 overrides the real ringer mode: a
			// silent phone plus type 0 becomes NORMAL and plays notification_l10s.
			if(_mannermodeonoff){ // マナーモード設定がＯＮのとき、Nは通常の鳴動にする
				if(type==0) _ringermode = AudioManager.RINGER_MODE_NORMAL;
			}
			switch (_ringermode) {
	            case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					// Pattern: 0 ms delay, then three 200 ms pulses separated by 100 ms pauses.
					mNotification.vibrate = new long[] { 0, 200, 100, 200, 100, 200 };
					break;
				case AudioManager.RINGER_MODE_NORMAL:
				default:
					// Types 0/10, 1/11 and 2/12 share a sound played through MediaPlayer, which
					// releases itself on completion; any other type falls back to the
					// notification's default sound.
					switch(type){
					case 0: // N
					case 10:
						msgid = R.raw.notification_l10s;
						// The correction sound can replace the normal one only for types 0 and 10.
						if(_uptocancel){
							msgid = R.raw.up_to_cancel;
						}
						MediaPlayer mp = MediaPlayer.create(this, msgid);
						// When the resource cannot be prepared, create returns null, so no sound
						// plays but vibration is still set.
						if(mp != null){
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
						}
						mNotification.vibrate = new long[] { 0, 200, 100, 200, 100, 200 };
						break;
					case 1: // quake
					case 11:
				    	msgid = R.raw.notification_quake;
				    	mp = MediaPlayer.create(this, msgid);
						if(mp != null){
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
						}
				    	mNotification.vibrate = new long[] { 0, 200, 100, 200, 100, 200 };
						break;
					case 2: // tsunami
					case 12:
				    	msgid = R.raw.notification_tsunami;
				    	mp = MediaPlayer.create(this, msgid);
						if(mp != null){
							mp.setOnCompletionListener(MediaPlayer::release);
							mp.start();
						}
						mNotification.vibrate = new long[] { 0, 200, 100, 200, 100, 200 };
						break;
					default:
						mNotification.defaults |= android.app.Notification.DEFAULT_SOUND;
						mNotification.vibrate = new long[] { 0, 200, 100, 200, 100, 200 };
						break;
					}
					break;
				}
		}

			// Lights are set in every case: red, 300 ms on and 1000 ms off.
			mNotification.ledARGB = 0xffff0000;
			mNotification.ledOnMS = 300;
			mNotification.ledOffMS = 1000;
			mNotification.flags |= android.app.Notification.FLAG_SHOW_LIGHTS;
		mNotification.defaults |= android.app.Notification.DEFAULT_LIGHTS;

        mNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
		NotificationManager nm = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a NotificationManager, the method returns before either launch below.
		if (nm == null)
			return;
		nm.notify(niid, mNotification);

		// L10の場合、MainActivityが生きていればフォアグラウンドにする
		if(_est_l10 && !_appactive && _listactive){
			Logger.d(TAG, "showNotification(): MainActivityが生きているので、フォアグラウンドにします。");
			Intent _mintent = new Intent(this, MainActivity.class);
			_mintent.putExtra("content", _content);
			_mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(_mintent);
			return;
		}
		// NEW_TASK is required because the dialog is started from the Application context, not
		// from an activity.
		if(_title_msg && !_appactive){
			Intent _nintent = new Intent(this, NotificationDialog.class);
			_nintent.putExtra("notifyid", niid);
			_nintent.putExtra("from", "push");
			_nintent.putExtra("title", _title);
			_nintent.putExtra("message", _msg);
			_nintent.putExtra("ch", _ch);
			_nintent.putExtra("content", _content);
			_nintent.putExtra("l10", _est_l10);
			_nintent.putExtra("scale", dataManager.getEstScale());
			_nintent.putExtra("servicerunning", _servicerunning);
			_nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(_nintent);
		}
	}

    public NotifiedL10s findNotifiedL10s(String ndid) {
        // A null or empty ndid returns null without loading the list; otherwise the first entry
        // with an equal ndid is returned.
        if (TextUtils.isEmpty(ndid) == true) {
            return null;
        }
        List<NotifiedL10s> notifiedL10s = UtilProf.getNotifiedL10sList(this);
        for (NotifiedL10s n : notifiedL10s) {
            if (TextUtils.equals(ndid, n.getNdid()) == true) {
                return n;
            }
        }
        return null;
    }

    /**
     * NotifiedL10sを保持しているリストを更新する。同じndidの場合は上書きされる。
     *
     */
    public void updateNotifiedL10s(NotifiedL10s notifiedL10s) {
        // Entries with the same ndid are removed, the new one is added, the list is sorted by
        // NotifiedL10s's own ordering, entries are dropped from the front until three remain, and
        // the result is saved.
        List<NotifiedL10s> notifiedL10sList = UtilProf.getNotifiedL10sList(this);
        for (int i = 0; i < notifiedL10sList.size(); i++) {
            NotifiedL10s l10s = notifiedL10sList.get(i);
            if (TextUtils.equals(l10s.getNdid(), notifiedL10s.getNdid())) {
                notifiedL10sList.remove(i);
            }
        }
        notifiedL10sList.add(notifiedL10s);
        Collections.sort(notifiedL10sList);
        // For example, three stored entries plus one new one give four after sorting, and the
        // first in sort order is dropped.
        while (notifiedL10sList.size() > 3) {
            notifiedL10sList.remove(0);
        }
        UtilProf.setNotifiedL10sList(this, notifiedL10sList);
    }

    public boolean isStartupRetryFinished() {
        return mStartupRetryFinished;
    }

    public void setStartupRetryFinished(boolean isFinished) {
        mStartupRetryFinished = isFinished;
    }

    /**
     * Both channels are created at startup; showNotification posts on DEFAULT.
     */
    private void createNotificationChannels() {
        NotificationChannelManager channelManager = NotificationChannelManager.from(this);
        channelManager.createNotificationChannel(Notification.DEFAULT);
        channelManager.createNotificationChannel(Notification.BG_SERVICE);
    }

    private void installProviderIfNeeded() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            // Google Playサービスが無い、または更新が必要
            Toast.makeText(this, R.string.please_update_google_play_services, Toast.LENGTH_LONG).show();
        }
    }
}
