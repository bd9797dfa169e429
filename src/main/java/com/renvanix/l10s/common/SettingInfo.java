/*
 * Holds app-wide settings state in one shared instance. It provides preference file and key names,
 * defaults named with an _UNKNOWN suffix, receive-state codes, and mutable public fields that
 * other code reads and writes directly. Nothing here loads or saves preferences; it only supplies
 * names, defaults and live values.
 */
package com.renvanix.l10s.common;

//
// 設定情報
//
public class SettingInfo {
	private static SettingInfo instance = new SettingInfo();
	public static SettingInfo getInstance() {
		return instance;
	}
    
	/**
	 * Empty until other code assigns it.
	 */
	public String AppVersion = "";

	// プリファレンス名とキー
	public static final String PREFERENCE_NAME = "_preferences";
	public static final String PREFERENCE_KEY_MNUMBER 	= "MNumber";
	public static final String PREFERENCE_KEY_APPINIT 	= "AppInit";
	public static final String PREFERENCE_KEY_AUTOSTART 	= "AutoStart";
	public static final String PREFERENCE_KEY_MEMBERLOCK 	= "MemberLock";
	public static final String PREFERENCE_KEY_REBOOT 	= "Reboot";

	
	public static final String		MNUMBER_UNKNOWN		= "";							// 「M番号」
	public static final String		MPASSWORD_UNKNOWN	= "";							// 「MPASSWORD」
	public static final boolean		APPINIT_UNKNOWN		= false;					// 「初回起動」
	public static final boolean		AUTOSTART_UNKNOWN	= false;					// 「再起動時に自動的に起動する」
	
	public static final String POPESTSCALE_UNKNOWN		= "";						// 直前で受信したポップアップステータス
	public static final String POPMAXSCALE_UNKNOWN		= "";						// 表示したポップアップ中の最大震度
	public static final String POPM_UNKNOWN				= "";						// 表示したポップアップ中のM

	public static final boolean HOMEAUTO_UNKNOWN		= true;						// 「自動的にホームの都道府県を設定する」
	
	public static final String HOMEPLACE_UNKNOWN		= "";						// ホームの地域
	public static final String HOMESTATE_UNKNOWN		= "";						// ホームの都道府県

	public static final String WARNINGSCALE_UNKNOWN		= "";						// 「緊急地震速報を受信する」
	public static final String TRAININGSCALE_UNKNOWN		= "";					// 「訓練通報を受信する」
	public static final String TRAININGSECOND_UNKNOWN	= "";						// 「訓練通報の残り時間」

	public static final String WARNINGVOLUME_UNKNOWN 	= "";						// 「緊急地震速報ボリューム」
	public static final String ATTENTIONVOLUME_UNKNOWN	= "";						// 「注意報ボリューム」

	/**
	 * Codes for waitReceiveState: -1 means waiting for completion, 0 stopped, and 1 stop
	 * requested.
	 */
	public static final int RECEIVE_STATE_WAITING		= -1;						// ダウンロード完了待ち中
	public static final int RECEIVE_STATE_STOP 			= 0;						// ダウンロード停止中
	public static final int RECEIVE_STATE_STOP_REQUEST	= 1;						// ダウンロード停止リクエスト中      

	public static final boolean		PROXYON_UNKNOWN		= false;					// 「ProxyON」
	public static final String		PROXYSERVER_UNKNOWN	= "";						// ProxyServer	
	/**
	 * The default port is the string "0", while ProxyInfo.ProxyPortNo is an int, so the value has
	 * to be parsed before it is stored there.
	 */
	public static final String		PROXYPORTNO_UNKNOWN	= "0";						// ProxyPort
    
    public Class<?> clsService;
	// ProxyInfo 
	public ProxyInfo proxyInfo = new ProxyInfo();
	/**
	 * Inner class, so each ProxyInfo needs an enclosing SettingInfo; its fields start as false,
	 * null and 0 until assigned.
	 */
	public class ProxyInfo {
		public boolean ProxyOn ;												// ProxyServerを使う
		public String ProxyServer ;
		public int ProxyPortNo ;
	}
	
	// 音声再生クラスのインスタンス
	public UtilAudio utilAudio = null;

	/**
	 * Starts as RECEIVE_STATE_STOP.
	 */
	public int waitReceiveState = RECEIVE_STATE_STOP;	
}
