/*
 * Lets the user request a password reset by mail address. The address is posted to the reset URL,
 * and the server's JSON reply becomes a numeric code that either opens a confirmation dialog or
 * shows a toast. onCreate binds the views, wires the buttons and reads the "logout" extra, and
 * that extra later picks the dialog's wording. At most one HTTP task is held in httpPostTask, and
 * starting a new request or destroying the activity cancels the held one. A loading frame fades in
 * while the request runs and absorbs taps.
 */
package com.renvanix.l10s.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvanix.l10s.R;
import com.renvanix.l10s.anim.ModAlphaAnim;
import com.renvanix.l10s.anim.ModAnimListener;
import com.renvanix.l10s.common.Logger;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.layoutparts.IpButtonBase;
import com.renvanix.l10s.layoutparts.IpButtonEditText;
import com.renvanix.l10s.loader.HttpPostTask;
import com.renvanix.l10s.loader.HttpTaskBase;
import com.renvanix.l10s.loader.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccountSettingsResetPw extends L10sActivityBase {
    private static final String TAG = "ActivityAccountSettingsResetPw";

    private HttpTaskBase httpPostTask = null;
    private CommonTopbar common_topbar;
    private IpButtonEditText edit_mail;
    private TextView button_reset;
    private FrameLayout loading_frame;
    private boolean isLogout = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework throws if a window feature is requested after content has been added, so
        // this must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings_reset_pw);

        find();
        initButtons();
        getParams(getIntent());
    }

	/**
	 * 配置されたViewを取得
	 */
    private void find() {
        common_topbar = findViewById(R.id.common_topbar);
        edit_mail = findViewById(R.id.edit_mail);
        button_reset = findViewById(R.id.button_reset);
        loading_frame = (FrameLayout) findAndGone(R.id.loading_frame);
    }

	/**
	 * ボタンの初期化
	 */
    private void initButtons() {
        common_topbar.initCommonTopbar(getStr(R.string.reset_pw1), new View.OnClickListener() {
            public void onClick(View v) {
                finishActivity();
            }
        });

        edit_mail.init(IpButtonBase.IPB_TYPE.SINGLE_LINE, null, null);
        edit_mail.setGravityLeft();
        edit_mail.setInputTypeMailAddress();
        edit_mail.setHint(getStr(R.string.mail_address));

        clickChangeBackground(button_reset, R.drawable.zabu_c7_navy_solid, R.drawable.zabu_c7_lightgray_solid);
        button_reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                edit_mail.hideKeyboard();
                reset();
            }
        });

        // The empty listener makes the loading frame consume taps, so the reset button and the top
        // bar beneath it cannot be pressed while a request is running.
        loading_frame.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {}
        });
    }

    private void getParams(Intent intent) {
        // The default is true, so the dialog offers logout wording unless the caller passes false
        // explicitly.
        isLogout = intent.getBooleanExtra("logout", true);
    }

	/**
	 * パスワードリセット 
	 */
    private void reset() {
        String input = edit_mail.getEditText();
        if (isEmpty(input)) {
            centerToast("未入力項目があります。");
            return;
        }

        // When the entered address equals the ignore address, the screen closes without sending
        // any request.
        if (input.equals(getString(R.string.ignore_mail_address))) {
            Logger.i(TAG, "GooglePlayのテスト用に登録しているアカウントのため、パスワードのリセットを無視します。");
            finishActivity();
            return;
        }

        // Any earlier request is cancelled first, so a second tap cannot leave two replies racing
        // to open dialogs.
        stopHttpPostTask();

        HttpPostTask task = new HttpPostTask(this, new HttpTaskBase.OnHttpTaskListener() {
            @Override
            public void onStarted() {
                loading(true);
            }

            @Override
            public void onFinished(HttpTaskBase.HttpTaskResult res, String json) {
                loading(false);
                // parseJson returns 0 for an OK status and the numeric reason otherwise. It
                // returns -1 when the body is missing or unparsable, and -1 falls to the default
                // toast.
                if (res == HttpTaskBase.HttpTaskResult.RES_OK) {
                    int result = parseJson(json);
                    switch (result) {
                    case 0:
                    	finishWithLogout();
                        break;
                    case 900:
                    case 920:
                        centerToast("パラメータが不正です。");
                        break;
                    case 910:
                        centerToast("メールアドレスが存在しません。");
                        break;
                    case 930:
                        centerToast("不正なメールアドレスです。");
                        break;
                    default:
                        centerToast("もうしばらくしてから再度変更を行ってください。");
                        break;
                    }
                }
                else {
                    centerToast("送信できませんでした。");
                }
            }
        });

        task.setPostValue("login", input);

        String url = getStr(R.string.url_reset_pw);
        if (url == null) {
            stopHttpPostTask();
            centerToast("送信できませんでした。");
        } else {
            // Kept so that onDestroy cancels it and no reply opens a dialog on a closed screen.
            httpPostTask = task;
            task.execute(url);
        }
    }

    private void finishWithLogout() {
        // The message and button are set in an instance initializer of an anonymous Builder
        // subclass. Whichever wording isLogout selects, the button always returns RESULT_OK with
        // logout=true.
        new AlertDialog.Builder(this) {
            {
                String msg;
                String button;

                if (isLogout) {
                    msg = getString(R.string.msg_reset_pw2);
                    button = getString(R.string.logout);
                } else {
                    msg = getString(R.string.msg_reset_pw);
                    button = getString(R.string.close);
                }
                setMessage(msg);

                setPositiveButton(button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("logout", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }.create().show();
    }

	/**
	 * レスポンスのjsonをパース
	 */
    private int parseJson(String json) {
        // The result stays -1 for a null body, a JSON error, or a status rejected by isOK with an
        // empty reason. For example, status "NG" with reason "910" yields 910, which shows the
        // missing-address toast.
        int result = -1;

        if (json == null) {
            return result;
        }

        try {
            JSONObject obj = new JSONObject(json);
            String status = JsonUtil.getString(obj, "status");
            String reason = JsonUtil.getString(obj, "reason");

            if (isOK(status)) {
                result = 0;
            } else if (!isEmpty(reason)) {
                result = Integer.valueOf(reason);
            }
        } catch (JSONException e) {}

        return result;
    }

    private void loading(final boolean isShow) {
        if (loading_frame == null) {
            return;
        }

        // Showing fades alpha from 0 to 1 over 300 ms, and hiding fades from 1 to 0 over 200 ms.
        final int duration = (isShow) ? 300 : 200;
        int sAlpha = (isShow) ? 0 : 1;
        int eAlpha = (isShow) ? 1 : 0;

        // The frame is made visible in both cases so the fade-out can be seen, and it becomes GONE
        // only once the hiding animation ends.
        loading_frame.setVisibility(View.VISIBLE);
        loading_frame.startAnimation(new ModAlphaAnim(sAlpha, eAlpha, 0, duration, new ModAnimListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                if (!isShow) {
                    loading_frame.setVisibility(View.GONE);
                }
            }
        }));
    }

    private void finishActivity() {
        // The null check covers a finish requested before find() has bound the field.
        if (edit_mail != null) edit_mail.forceHideKeyboard();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void stopHttpPostTask() {
        if (httpPostTask != null) {
            httpPostTask.cancel(true);
        }
        // The field is cleared even when it was already null, so the next reset always starts from
        // an empty slot.
        httpPostTask = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a late reply from trying to show a toast or dialog for a destroyed
        // activity.
        stopHttpPostTask();
    }
}
