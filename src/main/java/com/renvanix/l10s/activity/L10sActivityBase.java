/*
 * Base activity for the app's screens, adding helpers on top of PermissiveActivity. Resource
 * lookups return a fallback instead of throwing, a main-thread Handler posts work, and further
 * helpers cover the network, the keyboard and toasts. Touch listeners swap an image, background,
 * colour or visibility while a view is pressed. The Handler is created in onCreate, so post and
 * postDelayed only work after that call. Subclasses also get short visibility and on/off
 * constants, string checks and a simple stopwatch.
 */
package com.renvanix.l10s.activity;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanix.android.permission.PermissionState;
import com.renvanix.android.permission.PermissiveActivity;
import com.renvanix.l10s.common.ModToast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class L10sActivityBase extends PermissiveActivity {
	private static final String TAG = "L10sActivityBase";
	/**
	 * Created on the thread that runs onCreate, the main thread, so posted runnables run there.
	 */
	protected Handler handler = null;

	protected static final int INVI = View.INVISIBLE;
	protected static final int GONE = View.GONE;
	protected static final int VISI = View.VISIBLE;
	protected static final boolean HIDE = false;
	protected static final boolean SHOW = true;
	protected static final boolean ON = true;
	protected static final boolean OFF = false;
    /**
     * Static, so one flag is shared by every activity built on this class for the life of the
     * process.
     */
    protected static boolean onSignIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
	}

	protected boolean isValidPermission() {
		// Builds a request with code 0 for coarse and fine location, phone state and accounts, and
		// returns what checkPermission reports for them.
		return PermissionState.ofRequest(this, 0,
				new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS})
				.checkPermission();
	}

	/**
	 * Throws when no view with this id is in the current layout, because findViewById then returns
	 * null.
	 */
	protected View findAndGone(int id) {
		View view = findViewById(id);
		view.setVisibility(GONE);
		return view;
	}

	protected View findAndInvisible(int id) {
		View view = findViewById(id);
		view.setVisibility(INVI);
		return view;
	}

	/**
	 * Any lookup failure, such as an unknown id, is swallowed and null is returned.
	 */
	protected String getStr(int id) {
		try {
			return getResources().getString(id);
		} catch (Exception e) {
		}
		return null;
	}

	protected float getDimen(int id) {
		try {
			return getResources().getDimension(id);
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Uses Resources.getColor without a theme; on any failure white is returned.
	 */
	protected int getResourceColor(int id) {
		try {
			return getResources().getColor(id);
		} catch (Exception e) {
		}
		return Color.WHITE;
	}

	protected void clearListener(View view) {
		view.setOnClickListener(null);
		view.setOnTouchListener(null);
	}

	/**
	 * True only when an active network exists and reports itself connected; a missing service or
	 * any exception gives false.
	 */
	protected boolean isNetworkConnected() {
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager.getActiveNetworkInfo() != null) return manager.getActiveNetworkInfo().isConnected();
		} catch (Exception e) {
		}
		return false;
	}

	protected void keyboardOff(EditText text) {
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}

	/**
	 * Encodes in UTF-8 for a URL query, so a space becomes "+" and "a&b" becomes "a%26b".
	 */
	protected String urlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}

	/**
	 * Returns false when called before onCreate has created the handler.
	 */
	protected boolean post(Runnable runnable) {
		if (handler != null) return handler.post(runnable);
		return false;
	}

	protected boolean postDelayed(Runnable runnable, long delay) {
		if (handler != null) return handler.postDelayed(runnable, delay);
		return false;
	}

	/**
	 * Shows on while pressed and off when the touch is released or cancelled. Returning false
	 * leaves the event unconsumed, so click handling on the view still runs. This replaces any
	 * touch listener already set on the view.
	 */
	protected void clickChange(final ImageView clickImg, final int off, final int on) {
		clickImg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						clickImg.setImageResource(on);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						clickImg.setImageResource(off);
						break;
					}
					default:
						break;
				}
				return false;
			}
		});
	}

	protected void clickChangeBackground(final View clickView, final int off, final int on) {
		clickView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						clickView.setBackgroundResource(on);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						clickView.setBackgroundResource(off);
						break;
					}
					default:
						break;
				}
				return false;
			}
		});
	}

	/**
	 * Takes colour values, not resource ids as clickChangeBackground does.
	 */
	protected void clickChangeBackgroundColor(final View clickView, final int off, final int on) {
		clickView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						clickView.setBackgroundColor(on);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						clickView.setBackgroundColor(off);
						break;
					}
					default:
						break;
				}
				return false;
			}
		});
	}

	/**
	 * dsplView starts hidden and is shown only while clickView is held down.
	 */
	protected void clickOnOff(View clickView, final View dsplView) {
		dsplView.setVisibility(GONE);
		clickView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						dsplView.setVisibility(VISI);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						dsplView.setVisibility(GONE);
						break;
					}
					default:
						break;
				}
				return false;
			}
		});
	}

	/**
	 * The parameter order here is on then off, the reverse of the other press helpers.
	 */
	protected void clickChangeTextColor(final TextView clickView, final int on, final int off) {
		clickView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						clickView.setTextColor(on);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP: {
						clickView.setTextColor(off);
						break;
					}
					default:
						break;
				}
				return false;
			}
		});
	}

	protected void onClickDummy(View view) {

	}

	protected void toast(int id) {
		toast(getString(id));
	}

	protected void toastCenter(int id) {
		toastCenter(getString(id));
	}

	protected void toast(String text) {
		if (text == null) return;
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the same short toast at the default position as toast(String).
	 */
	protected void toastCenter(String text) {
		if (text == null) return;
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Delegates to ModToast.center; unlike toast, there is no null check here.
	 */
	protected void centerToast(String text) {
		ModToast.center(this, text);
	}

	private long start_time;

	protected void startTime() {
		start_time = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since the last startTime call. Without such a call start_time is 0, so the
	 * whole current epoch time is returned.
	 */
	protected long stopTime() {
		return System.currentTimeMillis() - start_time;
	}

	protected boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Returns opt in place of a null or empty string; for example, isEmpty("", "none") gives
	 * "none".
	 */
	protected String isEmpty(String str, String opt) {
		return str == null || str.length() == 0 ? opt : str;
	}

	protected boolean isOK(String str) {
		return str != null && str.equals("OK");
	}

	protected boolean isNG(String str) {
		return str != null && str.equals("NG");
	}

	/**
	 * A null on either side counts as no difference, so diff(null, "a") is false while diff("a",
	 * "b") is true.
	 */
	protected boolean diff(String str1, String str2) {
		if (str1 == null || str2 == null) return false;
		return !str1.equals(str2);
	}

	/**
	 * Display.getSize is looked up by reflection. If the method is missing or the call fails,
	 * getWidth and getHeight fill the point instead.
	 */
	@SuppressWarnings("deprecation")
	protected Point getWindowSize() {
		Display windowDisplay = getWindowManager().getDefaultDisplay();
		Point windowSize = new Point();
		try {
			Method method = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
			method.invoke(windowDisplay, windowSize);
		} catch (Exception e) {
			windowSize.x = windowDisplay.getWidth();
			windowSize.y = windowDisplay.getHeight();
		}
		return windowSize;
	}

	protected boolean diff(boolean bool1, boolean bool2) {
		return bool1 != bool2;
	}
}
