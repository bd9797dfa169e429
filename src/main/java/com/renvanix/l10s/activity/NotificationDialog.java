/*
 * Shows the title and message from a notification intent in a dialog-style activity that can
 * appear over the lock screen and turn the screen on. Each intent, whether at creation or through
 * onNewIntent, is copied into the si holder and shown again. The up button opens the app, either
 * the splash screen or the main screen with the intent's content. It then cancels the notification
 * and closes. The back button and the back key only close the dialog.
 */
package com.renvanix.l10s.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanix.l10s.R;

public class NotificationDialog extends Activity {
	private static final String TAG = "NotificationDialog";

	/**
	 * Holds this instance so it can serve as the Context for launch intents.
	 */
	NotificationDialog ref = null;

	public NotificationDialog(){
		super();
		ref = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // On Android 8.0 only, super.onCreate runs while the shared ApplicationInfo reports a
        // target SDK of 8.0. The previous value is put back right after, so the rest of the app
        // sees the original.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            ApplicationInfo applicationInfo = getApplicationInfo();
            int oldTargetVersion = applicationInfo.targetSdkVersion;
            applicationInfo.targetSdkVersion = Build.VERSION_CODES.O;
            super.onCreate(savedInstanceState);
            applicationInfo.targetSdkVersion = oldTargetVersion;
        }
        else {
            super.onCreate(savedInstanceState);
        }

		Window window = getWindow();
		// Lets the dialog show above the keyguard and wake the screen when it arrives.
		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		// Must come before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.notification_dialog);
	    showDialog(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showDialog(intent);
	}

	public void showDialog(Intent intent) {
		si.setParameter(intent);
	    
	    ImageView back = findViewById(R.id.background);
	    // The background image is shown only when the from extra equals "Startup".
	    // TextUtils.equals also accepts a missing extra, which gives false.
	    if(TextUtils.equals(si.from, "Startup")){
	    	back.setVisibility(View.VISIBLE);
	    }else{
	    	back.setVisibility(View.GONE);
	    }

	    TextView msg = findViewById(R.id.notification_message);
	    msg.setText(si.msgTxt);

	    TextView title = findViewById(R.id.notification_title);
	    title.setText(si.ttlTxt);
	}
	
	public void startApp(){
	    // The splash screen is used only for an l10 intent while the service is not running. Every
	    // other case opens MainActivity and passes on the content extra, which may be null.
	    if(si.isL10 && si.isServiceRunning == false){
	    	Intent startSplash = new Intent(ref, SplashActivity.class);
	    	startSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    	startActivity(startSplash);
	    }else{
	    	Intent startMain = new Intent(ref, MainActivity.class);
	    	startMain.putExtra("content", si.content);
	    	startActivity(startMain);
	    }
	}

	private void hideNotificationIcon() {
		NotificationManager nm = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		try{
			// Cancels the notification by the id taken from the intent; any failure is ignored.
			nm.cancel(si.notifyid);
		}catch(Exception e){
		}
	}
	
	/**
	 * Launches the app first, then removes the notification and finishes.
	 */
	public void up(View view){
		startApp();
		hideNotificationIcon();
		finish();
	}

	public void back(View view){
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Skipping super on key down means the back press is acted on only in onKeyUp, which
		// finishes the activity.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private sendIntent si = new sendIntent();
	
	private class sendIntent {
		public int notifyid;
		public String from;
		public String content;
		public String ttlTxt;
		public String msgTxt;
		public boolean isL10;
		public boolean isServiceRunning;
		
		public void setParameter(Intent intent) {
			// Missing extras fall back to the default id, null strings and false flags.
			notifyid = intent.getIntExtra("notifyid", 4825);
			from = intent.getStringExtra("from");
			content = intent.getStringExtra("content");
			ttlTxt = intent.getStringExtra("title");
			msgTxt = intent.getStringExtra("message");
			isL10 = intent.getBooleanExtra("l10", false);
			isServiceRunning = intent.getBooleanExtra("servicerunning", false);
		}
	}
}
