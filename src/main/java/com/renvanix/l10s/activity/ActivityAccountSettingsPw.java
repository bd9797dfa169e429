/*
 * Lets the user change their password or open a password reset screen. send checks that the
 * current password and both new entries are filled and that the new entries match. It then posts
 * akey and login from UtilProf, with the old and new passwords, to R.string.url_chg_pw through an
 * HttpPostTask. A loading frame fades in and out around the request, and parseJson turns the reply
 * into 0 on success (storing akey and valid_tm), a reason code, or -1; on 0 the new password is
 * saved as well. The reset screen opens for a result behind an antiDoubleTapIntent guard, and a
 * true "logout" extra is passed back to this screen's caller.
 */
package com.renvanix.l10s.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.anim.ModAlphaAnim;
import com.renvanix.l10s.anim.ModAnimListener;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.layoutparts.IpButtonBase;
import com.renvanix.l10s.layoutparts.IpButtonEditText;
import com.renvanix.l10s.loader.HttpGetTask;
import com.renvanix.l10s.loader.HttpPostTask;
import com.renvanix.l10s.loader.HttpTaskBase;
import com.renvanix.l10s.loader.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

//==============================================================================
/**
 * アカウント設定_パスワード
 */
public class ActivityAccountSettingsPw extends L10sActivityBase {

    //==========================================================================
    // メンバ
    //==========================================================================
    private Intent antiDoubleTapIntent = null; // 画面連続遷移対策 null の時だけ画面遷移する
    private HttpGetTask httpGetTask = null; // 非同期処理
    /**
     * Created at the end of onCreate, after initButtons. It is used only once send runs, from send
     * itself, onFinished and setPreferences.
     */
    private UtilProf utilProf = null; // Preference
    private ActivityAccountSettingsPw ref = this;

    // 共通トップバー
    private CommonTopbar common_topbar;

    // 変更前
    private IpButtonEditText edit_pw_old;

    // 変更後
    private IpButtonEditText edit_pw_new1;
    /**
     * Both new-password fields must hold equal text for send to post.
     */
    private IpButtonEditText edit_pw_new2;

    // 送信ボタン
    private TextView button_send;

    // パスワードを忘れた方はこちら
    private TextView button_forgot_pw;

    // ローディングパネル
    private FrameLayout loading_frame; // 通信中表示フレーム

    //==========================================================================
    // Activity ライフサイクルメソッド
    //==========================================================================

    /* ------------------------------------------------------------------------
     * onCreate
     * ------------------------------------------------------------------------ */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトル非表示
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings_pw);

        // find must come first, because initButtons calls methods on every view it assigns.
        find();
        initButtons();

        utilProf = new UtilProf(this);

    }

    //==========================================================================
    // 内部メソッド
    //==========================================================================

    /* ------------------------------------------------------------------------
     * 子部品を検索
     * ------------------------------------------------------------------------ */
    private void find(){
        common_topbar = findViewById(R.id.common_topbar);
        edit_pw_old = findViewById(R.id.edit_pw_old);
        edit_pw_new1 = findViewById(R.id.edit_pw_new1);
        edit_pw_new2 = findViewById(R.id.edit_pw_new2);
        button_send = findViewById(R.id.button_send);
        button_forgot_pw = findViewById(R.id.button_forgot_pw);
        // The frame starts hidden. The cast assumes the layout declares it as a FrameLayout.
        loading_frame = (FrameLayout)findAndGone(R.id.loading_frame); // 通信中フレーム(初期状態 GONE)
    }

    /* ------------------------------------------------------------------------
     * 初期化
     * ------------------------------------------------------------------------ */
    private void initButtons(){

        // 共通トップバー タイトルを表示
        common_topbar.initCommonTopbar(
                getStr(R.string.change_pw), // Title
                new View.OnClickListener() { // 戻るボタン
                    @Override
                    public void onClick(View v) {
                        finishActivity();
                    }
                }
        );

        // 変更前
        edit_pw_old.init(
                IpButtonBase.IPB_TYPE.SINGLE_LINE,
                getStr(R.string.change_pw1),
                null
        );
        edit_pw_old.setHint(getStr(R.string.change_pw2));
        edit_pw_old.setGravityLeft(); // 左寄せ
        edit_pw_old.setInputTypePassword(); // パスワードとして入力

        // 変更後①
        edit_pw_new1.init(
                IpButtonBase.IPB_TYPE.TOP,
                getStr(R.string.change_pw3),
                null
        );
        edit_pw_new1.setHint(getStr(R.string.change_pw4));
        edit_pw_new1.setGravityLeft(); // 左寄せ
        edit_pw_new1.setInputTypePassword(); // パスワードとして入力

        // 変更後②
        edit_pw_new2.init(
                IpButtonBase.IPB_TYPE.BOTTOM,
                getStr(R.string.change_pw5),
                null
        );
        edit_pw_new2.setHint(getStr(R.string.change_pw6));
        edit_pw_new2.setGravityLeft(); // 左寄せ
        edit_pw_new2.setInputTypePassword(); // パスワードとして入力

        // 送信
        clickChangeBackground(
                button_send,
                R.drawable.zabu_c7_navy_solid, // 押下時
                R.drawable.zabu_c7_lightgray_solid // 通常時
        );
        button_send.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before send, so it is gone even when send stops early
                    // with a toast.
                    edit_pw_new2.hideKeyboard(); // ソフトキーボードを隠す
                    send(); // 送信
                }
            }
        );

        // パスワードを忘れた方はこちら
        clickChangeBackground(
                button_forgot_pw,
                R.drawable.zabu_c7_navy_solid, // 押下時
                R.drawable.zabu_c7_lightgray_solid // 通常時
        );
        // Uses the private guarded startActivity, which hides the keyboard and opens
        // ActivityAccountSettingsResetPw for a result that onActivityResult checks for logout.
        button_forgot_pw.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // パスワードリセット画面を結果付きで表示する（ログアウトフラグは既定で true）
                    startActivity(ActivityAccountSettingsResetPw.class);
                }
            }
        );

        // フレーム下のイベント伝播を止める
        loading_frame.setOnClickListener(
            new View.OnClickListener() {
                // The empty handler consumes taps on the loading frame so they do not reach the
                // fields beneath it.
                @Override
                public void onClick(View v) {
                    ; // 何もしない
                }
            }
        );
    }

    /* ------------------------------------------------------------------------
     * サーバーへパスワード変更を送信
     * ------------------------------------------------------------------------ */
    private void send(){
        // All three values are read on each tap and compared exactly as typed.
        String pwOld = edit_pw_old.getEditText();
        String pwNew1 = edit_pw_new1.getEditText();
        String pwNew2 = edit_pw_new2.getEditText();

        // 未入力チェック
        // --------------------------------------------------------------------
        if(isEmpty(pwOld) || isEmpty(pwNew1) || isEmpty(pwNew2)){
            // If any of the three fields is empty, send stops here before the match check.
            centerToast("\u672a\u5165\u529b\u9805\u76ee\u304c\u3042\u308a\u307e\u3059\u3002");
            return;
        }

        // String.equals is exact and case-sensitive. For example, "abc1" and "Abc1" differ, so
        // send stops here with a toast.
        if(!pwNew1.equals(pwNew2)){
            centerToast("2\u3064\u306e\u65b0\u3057\u3044\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u4e00\u81f4\u3057\u3066\u3044\u307e\u305b\u3093\u3002");
            return;
        }

        // 送信先URL
        final String pw = pwNew1; // 登録完了時に必要
        // pwNew1 was captured in the final pw so the listener can store it on success. A null URL
        // from getStr stops the send with a toast.
        String url = getStr(R.string.url_chg_pw);
        if(url == null){
            centerToast("\u9001\u4fe1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
            return;
        }

        // HttpPostTaskオブジェクトを生成
        HttpPostTask httpPostTask = new HttpPostTask(
            this,
            new HttpTaskBase.OnHttpTaskListener() {

                // ---------------------------------------------------------------------------------
                // 処理開始時に呼ばれる
                // インジケータ表示
                // ---------------------------------------------------------------------------------
                @Override
                public void onStarted() {
                    // Runs when the task starts and fades the frame in, which also starts blocking
                    // taps.
                    loading(true); // 通信中フレームを表示
                }

                // ---------------------------------------------------------------------------------
                // 処理終了時に呼ばれる
                // ---------------------------------------------------------------------------------
                @Override
                public void onFinished(HttpTaskBase.HttpTaskResult result, String response) {

                    // インジケータを消去
                    loading(false);

                    // The response goes straight to parseJson whatever the result is. A null
                    // response returns -1 and shows the final generic toast.
                    int status = parseJson(response);

                    // ステータス（エラー）によりメッセージ切り替え
                    if(status == 0){
                        ; // OK
                        centerToast("\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u66f4\u65b0\u3055\u308c\u307e\u3057\u305f\u3002");
                        // Saves the value captured in pw when send ran, so edits made to the field
                        // during the request do not change what is stored.
                        utilProf.setPassword(pw); // パスワード更新

                    } else if(status == 900) {
                        // Codes 900, 910, 920 and 930 pick specific messages. Every other code,
                        // including -1, reaches the final toast.
                        centerToast("\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u9593\u9055\u3063\u3066\u3044\u307e\u3059\u3002");

                    } else if(status == 910) {
                        centerToast("\u30a2\u30ab\u30a6\u30f3\u30c8\u304c\u7121\u52b9\u3067\u3059\u3002");

                    } else if(status == 920 || status == 930) {
                        centerToast("\u30d1\u30b9\u30ef\u30fc\u30c9\u306f\u5909\u66f4\u3067\u304d\u307e\u305b\u3093\u3002");

                    } else {
                        centerToast("\u3082\u3046\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u518d\u5ea6\u884c\u3063\u3066\u304f\u3060\u3055\u3044\u3002");
                    }

                    return;
                }
            }
        );

        // クエリーを設定
        httpPostTask.setPostValue("akey", utilProf.getAkey()); // a-key
        // login is the stored mail address; this screen has no field for it.
        httpPostTask.setPostValue("login", utilProf.getMailAddress());
        // The old and new passwords are read again from the fields, which this same call has just
        // checked.
        httpPostTask.setPostValue( "password", edit_pw_old.getEditText());
        httpPostTask.setPostValue("newpassword", edit_pw_new1.getEditText());

        // 実行
        httpPostTask.execute(url);
    }

    /* ------------------------------------------------------------------------
     * レスポンスのJsonを解析
     * @return 0:OK / その他はエラー
     * ------------------------------------------------------------------------ */
    private int parseJson(String responce){

        // Local codes: 0 is success, and -1 covers a null body, malformed JSON, or a reply with
        // neither success nor a reason.
        final int RES_OK = 0; // 正常
        final int RES_NG = -1; // エラー

        if(responce == null) return RES_NG;

        try{
            JSONObject json = new JSONObject(responce);

            String akey = JsonUtil.getString(json, "akey");
            String status = JsonUtil.getString(json, "status");
            String reason = JsonUtil.getString(json, "reason");
            long valid_tm = JsonUtil.getLong(json, "valid_tm");

            // Success stores only akey and valid_tm. The password itself is saved by onFinished
            // after this method returns 0.
            if(!isEmpty(akey) && isOK(status)){
                setPreferences(akey, valid_tm);
                return RES_OK;

            } else if(!isEmpty(reason)){
                // The reason is parsed as a decimal string. For example, "910" returns 910, which
                // onFinished maps to its message.
                return Integer.valueOf(reason); // エラーコード（文字列として取得される想定）
            }
            return RES_NG;

        } catch(JSONException e){
            // Malformed JSON returns -1, which gives the final toast.
            return RES_NG;
        }
    }

    /* ------------------------------------------------------------------------
     * Preferencesを更新
     * ------------------------------------------------------------------------ */
    private void setPreferences(String akey, long valid_tm){
        // Returns without storing anything while utilProf is still null.
        if(utilProf == null) return;

        // Preference更新
        utilProf.setAkey(akey);
        // valid_tm is stored as its decimal string; for example, 3600 becomes "3600".
        utilProf.setValidTm(String.valueOf(valid_tm));

        return;
    }

    /* ------------------------------------------------------------------------
     * Activity終了
     * ------------------------------------------------------------------------ */
    private void finishActivity(){
        // Hides any open keyboard through edit_pw_new1 before finishing.
        if(edit_pw_new1 != null) edit_pw_new1.forceHideKeyboard(); // キーボードが出ていたら隠す
        finish();
    }

    //==========================================================================
    // Activity ライフサイクル
    //==========================================================================

    /* ------------------------------------------------------------------------
     * onActivityResult
     * ------------------------------------------------------------------------ */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, including a reset screen closed without setResult, are ignored.
        if(resultCode != RESULT_OK) return;

        IntentExtra ix = new IntentExtra(data);
        // Extras are read only when the IntentExtra wrapper reports itself valid.
        if(!ix.isValid()) return;

        // ログアウト
        if(ix.getBoolean("logout", false)){
            // The unchanged Intent keeps its logout extra, so the caller repeats the same check.
            // ActivityAccountSettings then closes in turn.
            setResult(RESULT_OK, data); // このViewを呼び出したViewに結果を返す
            finish();
            return;
        }
    }

    /* ------------------------------------------------------------------------
     * 連続起動対策
     * ------------------------------------------------------------------------ */
    private void startActivity(Class<?> c){
        // A pending launch blocks new ones until onWindowFocusChanged clears the field; for
        // example, a double tap on the forgot-password button opens one screen.
        if(antiDoubleTapIntent != null) return;
        if(c == null) return;
        // Hides the keyboard before the child screen opens.
        if(edit_pw_new1 != null) edit_pw_new1.forceHideKeyboard(); // キーボードが出ていたら隠す
        antiDoubleTapIntent = new Intent(this, c);
        // Request code 0 is not checked in onActivityResult.
        startActivityForResult(antiDoubleTapIntent, 0);
    }

    /* ------------------------------------------------------------------------
     * 連続起動対策の antiDoubleTapIntent をクリア
     * ------------------------------------------------------------------------ */
    private void resetAntiDoubleTapIntent(){
        // Called only when the window regains focus.
        antiDoubleTapIntent = null;
    }

    /* ------------------------------------------------------------------------
     * onWindowFocusChanged
     * ------------------------------------------------------------------------ */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Work is done only on gaining focus, which happens after layout and again when a child
        // screen closes.
        if(!hasFocus) return;

        // Labelの横幅を揃えるために
        // 変更前のWidthを変更後にも設定する

        // Viewが描画された後(フォーカスが当たった後)じゃないとWidthは取得できない
        int oldWidth = edit_pw_old.getLabelWidth();
        // A width of 0 means the label has not been measured yet, so the new fields keep their own
        // widths. For example, a measured 240 px sets both new labels to 240 px so the three
        // labels line up.
        if(oldWidth != 0){
            edit_pw_new1.setLabelWidth(oldWidth);
            edit_pw_new2.setLabelWidth(oldWidth);
        }

        // Clearing the guard here allows the next launch once this screen is back in front.
        resetAntiDoubleTapIntent();
    }

    /* ------------------------------------------------------------------------
     * 非同期処理停止
     * ------------------------------------------------------------------------ */
    private void stopHttpGetTask(){
        // Cancels any task held in httpGetTask and clears the field, so a second call does
        // nothing.
        if(httpGetTask != null) httpGetTask.cancel(true);
        httpGetTask = null;
        return ;
    }

    /* ------------------------------------------------------------------------
     * 通信中アニメーション 表示・非表示
     * @param isShow 表示は true / 非表示は false
     * ------------------------------------------------------------------------ */
    private void loading(final boolean isShow){

        // Without the frame, showing and hiding are both skipped.
        if(loading_frame == null) return ;

        // Showing fades alpha from 0 to 1 over 300, and hiding fades it from 1 to 0 over 200, in
        // the units ModAlphaAnim uses.
        final int STT_ALPHA = isShow ? 0 : 1; // フェードイン・アウトの開始Alpha
        final int FINISH_ALPHA = isShow ? 1 : 0; // フェードイン・アウトの終了Alpha

        int duration = isShow ? 300 : 200; // 表示:300 非表示:200

        // アニメーション開始前に表示状態にする
        loading_frame.setVisibility(View.VISIBLE);

        // The frame is visible while any fade runs; only the end listener sets GONE, and only when
        // hiding.
        ModAlphaAnim anim = new ModAlphaAnim(STT_ALPHA, FINISH_ALPHA, 0, duration, new ModAnimListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                // Once GONE, the frame leaves the layout and stops consuming taps on the fields.
                if(!isShow) loading_frame.setVisibility(View.GONE);
                return;
            }
        });

        loading_frame.startAnimation(anim);
        return;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears httpGetTask when the activity is destroyed.
        stopHttpGetTask(); // 非同期処理停止
        return ;
    }

}
