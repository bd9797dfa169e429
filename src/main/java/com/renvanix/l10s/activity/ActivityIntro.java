/*
 * Runs the intro screen: a five-page image and text pager with a page indicator, plus buttons that
 * start account creation or login for a result. A child result with a non-empty akey and a
 * positive valid_tm is saved to the profile and ends this screen with RESULT_OK. A suspended
 * profile with a product id gets a resume-subscription link instead, and the next onResume ends
 * the screen with RESULT_OK. Back ends it with RESULT_CANCELED, and a pending-intent field blocks
 * repeat launches until the window regains focus.
 */
package com.renvanix.l10s.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.anim.ModTranslateAnim;
import com.renvanix.l10s.common.DebugLog;
import com.renvanix.l10s.common.Strings;
import com.renvanix.l10s.common.UtilCountLog;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.PageIndicator;
import com.renvanix.l10s.pager.Adapter;
import com.renvanix.l10s.pager.PageFragment;

public class ActivityIntro extends FragmentActivity{

	/**
	 * Guards the one-time pager and indicator setup done on the first window focus change.
	 */
	private boolean once 					= false;
	private static final int REQUESTCODE_CREATE_ACCOUNT 	= 1000;
	private static final int REQUESTCODE_LOGIN 			= 2000;
	private String akey = null;

	private UtilProf utilProf 			= null;
	private UtilCountLog utilcount 		= null;

	/**
	 * Read by the same index as intro_text, so both arrays must keep the same length and order;
	 * this length also sets the indicator's page count.
	 */
	private static final int intro_image[] = {
				R.drawable.qt_intro_01, 
				R.drawable.qt_intro_02, 
				R.drawable.qt_intro_03, 
				R.drawable.qt_intro_04,
				R.drawable.qt_intro_05
				};
	private static final int intro_text[] = {
				R.string.intro_page_01,
				R.string.intro_page_02,
				R.string.intro_page_03,
				R.string.intro_page_04,
				R.string.intro_page_05
				};

	private ViewPager viewpager;
	private PageIndicator indicator 	= null;

	private TextView button_create_account;
	private TextView button_login;
	/**
	 * Set when the resume-subscription page is opened; the next onResume clears it and finishes
	 * with RESULT_OK.
	 */
	private boolean	 waitForResumeSubscription = false;
	/**
	 * Non-null while a child activity launch is pending; startActivity ignores taps until
	 * onWindowFocusChanged clears it.
	 */
	private Intent antiDoubleTapIntent = null;

	public ActivityIntro ref = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		utilProf = new UtilProf(this);
		utilcount = new UtilCountLog();
		utilcount.setStartupCount(this);
		utilcount.sendLog(this, "intro");

		find();
		setListener();
	}


	@Override
	public void onResume() {
		super.onResume();
		if (waitForResumeSubscription) {
			waitForResumeSubscription = false;

			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	// ハードキーのキーダウンイベントハンドラ
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Every key-down is reported as unhandled without calling super; back is acted on in
		// onKeyUp instead.
		return false;
	}

	private void find(){
		button_create_account = findViewById(R.id.button_create_account);
		button_login = findViewById(R.id.button_login);
		viewpager = findViewById(R.id.viewpager);
		indicator = findViewById(R.id.indicator);
	}

	private void setListener()
	{
		clickChangeBackground(button_create_account, R.drawable.zabu_c7_navy_solid, R.drawable.zabu_c7_lightgray_solid);
		clickChangeBackground(button_login, R.drawable.zabu_c7_darkgray_solid, R.drawable.zabu_c7_lightgray_solid);

		// The resume option needs both the suspend flag and a product id; a suspended profile
		// without a product id is reset to not suspended and gets the normal create-account flow.
		if(utilProf.isSuspend() && Strings.isNotEmpty(utilProf.getProductId())) {
			final String productId = utilProf.getProductId();

			button_create_account.setText(R.string.resume_from_suspend);
			button_create_account.setOnClickListener(v -> {
				final String url = getString(R.string.url_resume_subscription, productId, getPackageName());
				final Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				waitForResumeSubscription = true;
				startActivity(mIntent);
			});
		} else {
			if(utilProf.isSuspend()) {
				utilProf.setSuspend(false);
			}
			button_create_account.setOnClickListener(v -> {
				utilcount.sendLog(ref, "initbtn");
				startActivity(ActivityConcept.class, false);
			});
		}
		button_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(ActivityLogin.class, true);
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			antiDoubleTapIntent = null;
		}

		// Setup waits for focus so the pager has been laid out and getWidth has a real value for
		// the slide-in animation; later focus changes only clear the launch guard.
		if(once) {
			return;
		}

		once = true;
		initViewpager();
		initIndicator();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUESTCODE_CREATE_ACCOUNT:
		case REQUESTCODE_LOGIN:
			if (resultCode != RESULT_OK) {
				//キャンセルとかでここきてる
				return;
			}
			IntentExtra extra = new IntentExtra(data);
			akey = extra.getString("akey");
			int valid_tm = extra.getInt("valid_tm");

			DebugLog.debugLog("Intro : onActivityResult 1 ::: akey set = "+!TextUtils.isEmpty(akey)+" / valid_tm="+valid_tm);

			// Example: an akey with valid_tm 0 saves nothing and leaves the intro showing; both
			// checks must pass to store and finish.
			if(!TextUtils.isEmpty(akey)&&valid_tm>0){
				//akeyとvalid_tmの保存
				utilProf.setAkey(akey);
				utilProf.setValidTm(String.valueOf(valid_tm));
				
				DebugLog.debugLog("Intro : onActivityResult 2 ::: akey saved / valid_tm : "+valid_tm);

				setResult(RESULT_OK);
				finish();
			}
			return;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void initViewpager(){
		// FragmentとしてViewPagerを追加
		Adapter adapter = new Adapter(getSupportFragmentManager());
		viewpager.setAdapter(adapter);

		// ページが切り替わったときに呼び出される
		viewpager.clearOnPageChangeListeners();
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// The indicator is refreshed from the pager's current item on each scroll state
				// change, and each change is also logged as a flick.
				indicator.setVisibility(View.VISIBLE);
				indicator.setCurrentPage(viewpager.getCurrentItem());
				indicator.invalidate();
				
				utilcount.sendLog(ref, "flick");
			}
		});

		// Fragmentの登録
		for(int i=0;i<intro_image.length;i++){
			adapter.add(PageFragment.newInstance(intro_image[i], getResources().getString(intro_text[i])));
		}
		adapter.notifyDataSetChanged();

		// Viewpagerのスクロール 横にスクロールする
		viewpager.setCurrentItem(0);
		viewpager.startAnimation(new ModTranslateAnim(viewpager.getWidth(), 0f, 0f, 0f, 0,400) {
			{ setInterpolator(new DecelerateInterpolator()); }}); 
	}

	private void initIndicator() {
		indicator.setVisibility(View.VISIBLE);
		indicator.init(intro_image.length, 0);
		indicator.bringToFront();
		indicator.invalidate();
	}

	private void clickChangeBackground(final View clickableView, final int resIdOff, final int resIdOn) {

		clickableView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch(ev.getAction()){
				case MotionEvent.ACTION_DOWN: clickableView.setBackgroundResource(resIdOn); break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: clickableView.setBackgroundResource(resIdOff); break;
				}
				// Returning false lets the click listeners still receive the tap after the
				// background swap.
				return false;
			}
		});
	}

	private void startActivity(Class<?> clazz, boolean islogin) {
		if (antiDoubleTapIntent != null) {
			return;
		}
		antiDoubleTapIntent = new Intent(this, clazz);
		antiDoubleTapIntent.putExtra("islogin", islogin);
		// Example: the login button passes true, giving REQUESTCODE_LOGIN 2000; create-account
		// passes false, giving 1000; onActivityResult handles both codes the same way.
		int requestCode = islogin ? REQUESTCODE_LOGIN : REQUESTCODE_CREATE_ACCOUNT;
		startActivityForResult(antiDoubleTapIntent, requestCode);
	}
}
