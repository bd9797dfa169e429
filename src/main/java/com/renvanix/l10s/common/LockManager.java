/*
 * Keeps the screen on and shows the app over the lock screen. One shared instance holds at most
 * one wake lock. wakelock_acquire creates and acquires the lock, then sets window flags;
 * wakelock_release releases the lock, then clears exactly the flags that acquire set, so the two
 * calls work as a pair.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

/**
 *　WakeLockしてすぐにスリープするのを防ぐ
 */
public class LockManager {

	private final static LockManager instance = new LockManager();

	/**
	 * Null when no lock is held. acquire creates a new lock only while this is null, so repeated
	 * calls do not stack locks.
	 */
	private PowerManager.WakeLock wakelock = null;

	public static LockManager getInstance() {
		return instance;
	}
	
	// WakeLockしてすぐにスリープするのを防ぐ --------------------------------
	public void wakelock_acquire(Context context,Window window) {
		
    	// 画面をつけっぱなしにする
        if( wakelock==null ) {

        	// スリープさせないための設定 acquire時間 20分
        	PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        	// Without a PowerManager the method returns before setting window flags, so neither
        	// the lock nor the keyguard change takes effect.
        	if( pm==null ){
        		return;
        	}
        	wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "l10s:EarthQuakeCountdown");
            // Times out after 20 * 60 * 1000 = 1,200,000 ms (20 minutes), even if release is never
            // called.
            wakelock.acquire(20*60*1000L);
            DebugLog.i("LockManager: wakelock.acquire");
        }
        disableKeyguard(window);
	}
	
	public void wakelock_release(Window window) {
    	// 画面を消す
        if( wakelock!=null ) {
            wakelock.release();
        	DebugLog.i("LockManager: wakelock.release");
            // Cleared so that the next acquire builds a fresh lock.
            wakelock=null;
        }
    	// Runs even when no lock was held, so the window flags are cleared on every call.
    	enableKeyguard(window);
	}
	
	//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// 関数名：disableKeyguard
	// 機能概要：ロックキーガード(ホームキーを含む)を無効化する
	//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	private void disableKeyguard(Window window){
        window.addFlags(
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD //キーガードを無効化する
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED //ロック中でもウィンドウを表示する
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON  
                );
	}
	
	//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	// 関数名：enableKeyguard
	// 機能概要：ロックキーガードを有効に戻す
	//＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	private void enableKeyguard(Window window){
        window.clearFlags(
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                );
	}
}
