/*
 * Thin wrapper over android.util.Log that adds an "L10S:" prefix to each tag. It writes only when
 * BuildConfig.DEBUG is true, so release builds log nothing through it.
 */
package com.renvanix.l10s.common;

import android.util.Log;

import com.renvanix.l10s.BuildConfig;

/**
 * ログクラス
 */
public final class Logger {

	private static final String PREFIX = "L10S:";

	/**
	 * ログタグを生成する
	 * 長すぎるタグを切り詰める
	 */
	private static String createTag( final String tag ){
		final String prefixedTag = PREFIX + tag;
		// Caps the tag at 23 characters, the long-standing Android tag limit. For example,
		// "MainActivityHelper" becomes "L10S:MainActivityHelper", exactly 23 characters, and any
		// longer result is cut at that length.
		return prefixedTag.length() > 23 ? prefixedTag.substring( 0, 23 ) : prefixedTag;
	}
	
	/**
	 * VERBOSE ログ
	 */
	public static void v( final String tag, final String msg ){
		if (BuildConfig.DEBUG) {
			Log.v( createTag( tag ), msg );
		}
	}

	/**
	 * INFO ログ
	 */
	public static void i( final String tag, final String msg ) {
		if (BuildConfig.DEBUG) {
			// INFO messages are written at DEBUG level, so they appear as D in logcat.
			Log.d( createTag( tag ), msg );
		}
	}

	/**
	 * DEBUG ログ
	 */
	public static void d( final String tag, final String msg ) {
		if (BuildConfig.DEBUG) {
			Log.d( createTag( tag ), msg );
		}
	}
	
	/**
	 * WARN ログ
	 */
	public static void w( final String tag, final String msg ) {
		if (BuildConfig.DEBUG) {
			Log.w( createTag( tag ), msg );
		}
	}

	/**
	 * WARN ログ
	 */
	public static void w( final String tag, final String msg, final Throwable tr ) {
		if (BuildConfig.DEBUG) {
			Log.w( createTag( tag ), msg, tr );
		}
	}

	/**
	 * WARN ログ
	 */
	public static void w( final String tag, final Throwable tr ) {
		if (BuildConfig.DEBUG) {
			Log.w( createTag( tag ), tr );
		}
	}
	
	/**
	 * ERROR ログ
	 */
	public static void e( final String tag, final String msg ) {
		if (BuildConfig.DEBUG) {
			Log.e( createTag( tag ), msg );
		}
	}

	/**
	 * ERROR ログ
	 */
	public static void e( final String tag, final String msg, final Throwable tr ) {
		if (BuildConfig.DEBUG) {
			Log.e( createTag( tag ), msg, tr );
		}
	}

	/**
	 * ERROR ログ
	 */
	public static void e( final String tag, final Throwable tr ) {
		if (BuildConfig.DEBUG) {
			// Uses the throwable's toString as the message, so tr must not be null.
			Log.e( createTag( tag ), tr.toString(), tr );
		}
	}

}
