/*
 * Obtains one position per request from Android's LocationManager and reports it through a
 * GpsLocationListener. startLocationService either answers from a recent last-known fix or walks
 * the providers array in order, network then GPS. For each provider it registers an update request
 * plus a one-second timer that moves on to the next provider after about 30 s. A first fix,
 * running out of providers, or a request that allows neither source ends in
 * finishGpsLocationListener, which posts the callback to the Handler created in the constructor.
 * locTimer, locListener, locman, time and onLocationChangedCount are shared by these steps, and
 * each switch of provider first tears down the previous timer and listener.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GpsLocation { 
	// 有効な前回値の時間
	private final static long GPS_LASTLOC_VALID_SEC = 30 * 60;
	// TIMEOUT時間
	private final static int GPS_TIMEOUT_SEC = 30;
	// プロバイダー
	private final static String providers[] = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
	
	public class LatLon {
		public final double lat;		// 緯度
		public final double lon;		// 経度
		public final float accuracy;		// 信頼度

		public LatLon(final double lat, final double lon, final float acc) {
			this.lat = lat;
			this.lon = lon;
			this.accuracy = acc;
		}
	}
	
	// 位置情報確定後コールバック用interface
	public interface GpsLocationListener {
		/**
		 * mode is passed through unchanged; lat and lon of -999 mean no position was obtained.
		 */
		void finishGpsLocationListener(
				final double lat, final double lon, final float accuracy, final int mode);
    }
	// GpsLocationListener変数
	private GpsLocationListener gpsLocationListener = null;
	// LocationListener変数
	private LocationListener locListener = null;
	// LocationManager変数
	private LocationManager locman;
	// Timerインスタンス
    private Timer locTimer;
    // Handlerインスタンス
    private Handler handler;
    // 時間計測カウンタ
    private long time;
    // コンテキスト
    private Context context;
    // onLocationChanged呼び出し回数
    private int onLocationChangedCount = 0;
   
	//コンストラクタ
    public GpsLocation(Context context) { 
    	this.context = context;
    	// The Handler binds to the constructing thread's looper, so all callbacks and timer work
    	// run on that thread.
    	handler = new Handler();
    	locman = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    } 
    
    /*
     *  setOnGpsLocationAccuracyListener
     *  位置情報の種類、精度と引数modeを返すためにコールバック
     */
    public void setOnGpsLocationAccuracyListener(GpsLocationListener listener) {
        gpsLocationListener = listener;
    }
    
	/**
	 * プロバイダ有効チェック
	 * @return boolean   有効ならtrue,無効ならfalse
	 */
    boolean isProviderEnabled(){
		// Fetched again because deleteManager may have nulled locman; true as soon as either
		// provider is enabled.
		locman = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if(locman == null) {
				return false;
		}
		for(String provider : providers) {
			if(locman.isProviderEnabled(provider)) {
				return true;
			}
		}
		return false;
	}
    
    /**
     * 位置情報取得
     * @param mode   modeの値をそのまま位置情報取得後のコールバックに返す
     * @return 無し
     */
	public void startLocationService(final Boolean preferCache, final Boolean preferGps, final int mode) {
		onLocationChangedCount = 0;
		// With neither source allowed the callback fires at once with -999, -999 and accuracy
		// -999.0f, and no provider is touched.
		if (!preferCache && !preferGps) {
			finishGpsLocationListener(-999, -999, -999.0f, mode);
			return;
		}
		// Cancels any request still running so two timers or listeners never overlap; this also
		// nulls locman, which the later steps fetch again.
		stopLocationService();
		
		if (preferCache) {
			// 端末最後の位置情報が過去の有効時間内に取得されている場合はそのまま 
			final LatLon loc = getLastLocation();
			// null means no enabled provider has a fix younger than 30 minutes.
			if (loc != null) {
				finishGpsLocationListener(loc.lat, loc.lon, loc.accuracy, mode);
				return; 
			}
		}

		// getCurrentLocation
		getCurrentLocation(0, preferGps, mode);
	}

	/**
	 * 位置情報取得終了
	 * @return 無し
	 */
	public void stopLocationService() {
		deleteTimer();
		deleteManager();
	} 
	
	
	/*
	 * 以下 内部メソッド
	 */
	
	/**
	 * 有効時間内の最後の位置情報を取得
	 */
    private LatLon getLastLocation(){
		Location location =null;
		if(locman == null) {
			locman = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);		
		}
		// The first provider with a fresh fix wins, so a network fix is preferred over a GPS fix.
		for(String provider : providers) {
			// プロバイダが無効な場合は次のプロバイダ
			if(!(locman != null && locman.isProviderEnabled(provider))) {
				debugLog("LastLocation[%s] : Invalid provider", provider);
				continue;
			}
			
			// 各プロバイダから最後の位置情報取得
			location = locman.getLastKnownLocation(provider);
			if (location == null) continue;

			// 最後の位置情報取得時間が一定時間以内(=現在の位置情報からみて有効と判断)である
			// 場合は、最後の位置情報を返す
			final long last = location.getTime();
			final SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
			final String last_date = fmt.format(new Date(last));
			debugLog("getLastKnownLocation[%s] %s", provider, last_date);
			final long cur = System.currentTimeMillis();
			// Example: a fix 29 minutes old gives 1,740,000 < 1,800,000 and is used; one exactly
			// 30 minutes old is skipped.
			if (cur - last >= GPS_LASTLOC_VALID_SEC * 1000) {
				continue;
			}
			final LatLon loc = new LatLon(location.getLatitude(),
					location.getLongitude(), location.getAccuracy());		
			debugLog("LastLocation[%s] : %f, %f", provider, loc.lat, loc.lon);
			return loc;
		}
    	return null;
    }

	/**
	 * Timer生成
	 */
	private Timer createTimeoutTimer(final int providerIndex, final int timeout,
			final Boolean preferGps, final int mode) {
		// A daemon Timer does not keep the process alive; resetting time restarts the count for
		// each provider.
		final Timer timer = new Timer(true);
		time = 0;
		// Timer Task
	    timer.scheduleAtFixedRate(new TimerTask(){
	        @Override
	        public void run() {
	        	// Each tick is posted to the handler, so time and the switch to the next provider
	        	// run on the handler's thread rather than the timer's.
	        	handler.post(new Runnable() {	
	        		public void run() {
	        		// timeoutとなった場合
	        		if (time  >= timeout * 1000L) {
	        			debugLog("---TIMEOUT---");
	    				// 次のプロバイダから位置情報取得
	            		getCurrentLocation(
	            				providerIndex + 1,
	            				preferGps, mode);
	        		} else {
	        			time += 1000; // TimerTaskのperiodに合わせる
	        		}}});}
	    	// 即時開始、1秒間隔でtask実行
	        }, 0, 1 * 1000);
		return timer;
	}
	
	/**
	 * LocationListener生成
	 */
	private LocationListener createLocationListener(
			final int providerIndex, final Boolean preferGps, final int mode) {
		return new LocationListener() {
			@Override
			public synchronized void onLocationChanged(Location location) { 
				// The counter is reset only in startLocationService, so only the first call in a
				// whole request, across all providers, is acted on.
				onLocationChangedCount++;
				if (onLocationChangedCount > 1) {
					return;
				}
				if (location != null) {
					final LatLon loc = new LatLon(location.getLatitude(),
							location.getLongitude(), location.getAccuracy());
					debugLog("CurrentLocation[%s] : %f, %f", providers[providerIndex], loc.lat, loc.lon);
					// modeを返すためにコールバック
					finishGpsLocationListener(loc.lat, loc.lon, loc.accuracy, mode);
					// タイマーの削除
					deleteTimer();
					// locationListenerリスナー削除
					deleteListener();
				} else {
					// 次のプロバイダから位置情報取得
		    		getCurrentLocation(
		    				providerIndex + 1,
		    				preferGps, mode);
				}
			}
			
			@Override
			public void onProviderDisabled(String provider){ 
			}
			
			@Override
			public void onProviderEnabled(String provider){ 
			}
			
			@Override
			public void onStatusChanged(String provider,int status,Bundle extras){ 
			}
		};
	}
    
    /**
     * 位置情報取得
     * @param providerIndex プロバイダのインデックス(0以上)
     * @param preferGps gps を取得を優先するか
     * @param mode   modeの値をそのまま位置情報取得後のコールバックに返す
     * @return 無し
     */
	private void getCurrentLocation(
			final int providerIndex, final Boolean preferGps, final int mode) {
		// locman is null after stopLocationService, so it is fetched again here.
		if(locman == null){
			locman = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		}
		   
		// Clearing the previous provider's timer and listener first keeps the recursive calls
		// below from leaving one running.
		deleteTimer();
		deleteListener();
		
		if (providerIndex >= providers.length) {
			// Accuracy -1.0f marks that every provider was tried, unlike the -999.0f used when no
			// source was allowed.
			finishGpsLocationListener(-999, -999, -1.0f, mode);
			return;
		}
		
		if(!locman.isProviderEnabled(providers[providerIndex])) {
			debugLog("CurrentLocation[%s] : Invalid provider", providers[providerIndex]);
			// 次のプロバイダから位置情報取得
    		getCurrentLocation(
    				providerIndex + 1,
    				preferGps, mode);
			return;
		}
		
		// preferGpsによって GPS_PROVIDERを利用するか判断 		
		if(!preferGps && providers[providerIndex].equals(LocationManager.GPS_PROVIDER)) {
			debugLog("CurrentLocation[%s] : unused", providers[providerIndex]);
			// 次のプロバイダから位置情報取得
			getCurrentLocation(
					providerIndex + 1,
					preferGps, mode);
			return;
		}

		// タイマー生成
		locTimer = createTimeoutTimer(
				providerIndex, GPS_TIMEOUT_SEC, preferGps, mode);		
				
		// locationListenerリスナー生成
		locListener = createLocationListener(providerIndex, preferGps, mode);
		
    	if (locListener != null) {	
    		// 位置情報の更新を要求
    		debugLog("StartLocationListener[%s]", providers[providerIndex]);
    		// Updates are requested at most every 60 s with no minimum distance; the listener acts
    		// only on the first one.
    		locman.requestLocationUpdates(providers[providerIndex], 60 * 1000, 0.0f, locListener);
    	} else {
    		stopLocationService();
    	}
    }
	
	/**
	 * タイマーオブジェクト削除
	 */
	private void deleteTimer() {
		if (locTimer != null) {
			locTimer.cancel();
			locTimer.purge();
			locTimer = null;
			debugLog("deleteTimer");
		}
	}
		
	/**
	 * リスナーオブジェクト削除
	 */
	private void deleteListener() {
		if (locListener != null) {	
			// Without a manager the reference is just dropped.
			if (locman != null) {
				locman.removeUpdates(locListener);
			}
			locListener = null;
			debugLog("deleteLocationListener");
		}
	}

	/**
	 * locManagerオブジェクト削除
	 */
	private void deleteManager() {
		if (locman != null) {
			// The listener is removed before locman is nulled, since removeUpdates needs the
			// manager.
			deleteListener();
			locman = null;
			debugLog("deleteLocationManager");
		}
	}

	/**
	 * コールバック
	 */
	private void finishGpsLocationListener(
			final double lat, final double lon, final float accuracy, final int mode) {
		// Without a registered listener the result is dropped.
		if (gpsLocationListener == null) return;
		
		// Posting rather than calling means the listener runs later on the handler thread, even
		// when startLocationService answers within the same call.
		handler.post(new Runnable() {
			@Override
			public void run() {
				gpsLocationListener.finishGpsLocationListener(lat, lon, accuracy, mode);
			}
		});
	}
	
	private void debugLog(final String format, final Object... args) {
		DebugLog.i("GpsLocation:" + String.format(format, args));
	}

}
