/*
 * Wraps android.util.Log with a fixed tag and a prefix of thread id, thread name and the calling
 * method and line. Every method writes only when isDebug is true, so with that constant false, as
 * shown, all of them do nothing.
 */
package com.renvanix.l10s.common;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DebugLog {
	private static final boolean isDebug = false;
	private static final String TAG = "WNI_QT";

	public static final void v(final String msg) {
		if (isDebug) {
			Log.v(TAG, createLogMessage(msg));
		}
	}

	public static final void v(final String msg, final Throwable tr) {
		if (isDebug) {
			Log.v(TAG, createLogMessage(msg), tr);
		}
	}

	public static final void w(final String msg) {
		if (isDebug) {
			Log.w(TAG, createLogMessage(msg));
		}
	}

	public static final void w(final String msg, final Throwable tr) {
		if (isDebug) {
			Log.w(TAG, createLogMessage(msg), tr);
		}
	}

	public static final void i(final String msg) {
		if (isDebug) {
			Log.i(TAG, createLogMessage(msg));
		}
	}

	public static final void i(final String msg, final Throwable tr) {
		if (isDebug) {
			Log.i(TAG, createLogMessage(msg), tr);
		}
	}

	public static final void d(final String msg) {
		if (isDebug) {
			Log.d(TAG, createLogMessage(msg));
		}
	}

	public static final void d(final String msg, final Throwable tr) {
		if (isDebug) {
			Log.d(TAG, createLogMessage(msg), tr);
		}
	}

	public static final void e(final String msg) {
		if (isDebug) {
			Log.e(TAG, createLogMessage(msg));
		}
	}

	public static final void e(final String msg, final Throwable tr) {
		if (isDebug) {
			Log.e(TAG, createLogMessage(msg), tr);
		}
	}

	/**
	 * Frame 0 is this method and frame 1 the public logging method, so frame 2 is its caller;
	 * calling this from anywhere else would report the wrong frame.
	 */
	private static String createLogMessage(final String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append(Thread.currentThread().getId());
		builder.append(":");
		builder.append(Thread.currentThread().getName());
		builder.append("]");

		Throwable throwable = new Throwable();
		StackTraceElement[] traces = throwable.getStackTrace();

		if (traces == null || traces.length < 3) {
			builder.append("(unknown) - ");
		} else {
			builder.append("(");
			builder.append(traces[2].getMethodName());
			builder.append(":");
			builder.append(traces[2].getLineNumber());
			builder.append(") - ");
		}
		builder.append(msg);
		
		return builder.toString();
	}
	
	/**
	 * Logs under a separate tag at error level, with a local-time timestamp instead of the thread
	 * and caller prefix.
	 */
	public static final void debugLog(String msg) {
		if (isDebug) {
			Calendar c = Calendar.getInstance();
			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
			String logMesg = dateFormatter.format(c.getTime()) + " " + msg;
			Log.e("zzzz", logMesg);
		}
	}

}
