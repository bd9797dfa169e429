/*
 * Runs GpsLocation over and over on a fixed-rate timer, once an hour by default, and offers
 * provider checks with an optional dialog that opens the system location settings. The timer fires
 * on a daemon Timer thread but posts each request to the Handler created in the constructor, so
 * GpsLocation is always driven from the constructing thread. Results reach the listener passed to
 * the constructor. stopTimer cancels both the timer and any request still in progress.
 */
package com.renvanix.l10s.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import java.util.Timer;
import java.util.TimerTask;

/**
 * GPS位置情報取得処理．
 * 位置情報の一定間隔取得のために実装しています。
 */
public class GpsLocationSchedule {
	// 測位間隔(ms)
	private static final int TIMER_PERIOD = 3600000;
	// 1分
	private static final int MIN = 60000;
	// コンテキスト
	private Context context = null;
	// 測位タイマー
	private Timer timer = null;
	// 測位メインスレッド
	private Handler handler = null;
	// 測位インスタンス
	private GpsLocation gps = null;
	
	/**
	 * コンストラクタ
	 * @param con 描画されているコンテキスト
	 */
	public GpsLocationSchedule(Context con, GpsLocation.GpsLocationListener listener) {
		context = con;
		handler = new Handler();
		gps = new GpsLocation(con);
		gps.setOnGpsLocationAccuracyListener(listener);
	}
	
	/**
	 * 位置情報プロバイダが有効かどうか
	 */
	public boolean isProviderEnabled() {
		if (gps == null) {
			return false;
		} else {
			return gps.isProviderEnabled();
		}
	}
			
	/**
	 * 位置情報プロバイダ有効チェック
	 */
	public boolean checkGpsProvider(boolean dialog) {

		boolean on = false;

		// Without context or gps the check reports false.
		if (context == null || gps == null) {
			return on;
		}
		
		if (gps.isProviderEnabled()) {
			on = true;
		} else {
			// The dialog appears only when no provider is enabled and dialog is true; the method
			// still returns false whatever the user picks.
			if (dialog) {
				showDialog();
			}
		}
		
		return on;
	}

	/**
	 *  Dialog表示
	 */
	private void showDialog () {
		// An anonymous Builder subclass whose initializer block sets the message and buttons
		// before create() is called.
		AlertDialog.Builder alert_dlg = new AlertDialog.Builder(context) {
			{
				// メッセージの設定
				setMessage("位置情報設定が有効になっていません。\n設定画面を開きますか?");
		
				// 「はい」ボタンの設定
				setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override      
					public void onClick(DialogInterface dialog, int which) {
				   		// 位置情報設定画面を開く
				   		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
   
				   		context.startActivity(intent);
					}
				});
				// 「いいえ」ボタンの設定
				setNegativeButton("いいえ", new DialogInterface.OnClickListener(){
					@Override  
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
				    }
				});
			}};
		// ダイアログの表示
		alert_dlg.create().show();		
	}
	
	/**
	 * 測位タイマー起動
	 */
	public void startTimer() {
		startTimer(TIMER_PERIOD);
	}

	/**
	 * 測位タイマー起動
	 */
	public void startTimer(int period) {

		// 既に起動中の場合は再起動しない
		if (timer != null) {
			return;
		}
		LOG("start Location");
		
		timer = new Timer(true);
		// The first request fires immediately (delay 0), then once every period ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
		    public void run() {
		    	handler.post(new Runnable() {	
		    		public void run() {
		    			if (gps != null) {
		    				// preferCache false and preferGps true force a live fix each time,
		    				// network first, then GPS; mode 0 is returned in the callback.
		    				gps.startLocationService(false, true, 0);
		    			}
		    		}
		    	});
		    }
		}, 0, period);
	}

	/**
	 * 測位タイマー停止
	 */
	public void stopTimer() {

		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		if (gps != null) {
			// Also stops a request still in progress, so its timer and listener do not outlive the
			// schedule.
			gps.stopLocationService();
		}
			
		LOG("stop Location");
	}

	/**
	 * ログ出力
	 */
	private void LOG(String msg) {

		DebugLog.d("GpsLocationSchedule:" + "LOCATION" + msg);
		// Each message is both logged and passed to ModToast.debug.
		ModToast.debug(context, msg);
	}
}
