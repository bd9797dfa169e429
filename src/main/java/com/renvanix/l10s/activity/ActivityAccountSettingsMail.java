/*
 * Lets the user request a change of login mail address. The current address is read from UtilProf
 * at setup and shown read-only, and the new one is typed into an edit field. Tapping send posts
 * akey, login and newlogin to the URL from R.string.url_chg_mail through an HttpPostTask. The task
 * listener fades a loading frame in on start and out on finish, then parseJson turns the JSON
 * reply into a status: 0 on success after storing the returned akey, valid_tm and new address,
 * otherwise a server reason code or -1. Each status picks a toast message.
 */
package com.renvanix.l10s.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvanix.l10s.R;
import com.renvanix.l10s.anim.ModAlphaAnim;
import com.renvanix.l10s.anim.ModAnimListener;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.layoutparts.IpButtonBase;
import com.renvanix.l10s.layoutparts.IpButtonEditText;
import com.renvanix.l10s.layoutparts.IpButtonSubMenu;
import com.renvanix.l10s.loader.HttpGetTask;
import com.renvanix.l10s.loader.HttpPostTask;
import com.renvanix.l10s.loader.HttpTaskBase;
import com.renvanix.l10s.loader.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

//==============================================================================
/**
 * アカウント設定_メールアドレス
 */
public class ActivityAccountSettingsMail extends L10sActivityBase {

    //==========================================================================
    // メンバ
    //==========================================================================
    private HttpGetTask httpGetTask = null; // 非同期処理
    /**
     * Created in onCreate before initButtons, which reads the stored mail address from it.
     */
    private UtilProf utilProf = null; // Preference
    /**
     * Loaded once in initButtons and later posted as the login value. send refuses to post while
     * it is empty.
     */
    private String mailOld = null; // メールアドレス旧
    /**
     * Set from the edit field at each send and read back by parseJson on success, so it already
     * holds the typed value when the reply arrives.
     */
    private String mailNew = null; // メールアドレス新

    // 共通トップバー
    private CommonTopbar common_topbar;

    // 変更前
    private IpButtonSubMenu submenu_old_id;

    // 変更後
    private IpButtonEditText edit_new_id;

    // 送信ボタン
    private TextView button_send;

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
        setContentView(R.layout.activity_account_settings_mail);

        // Must come before initButtons, which calls utilProf.getMailAddress().
        utilProf = new UtilProf(this);

        // find assigns every view that initButtons configures, including common_topbar, so this
        // order is required.
        find();
        initButtons();
    }

    //==========================================================================
    // 内部メソッド
    //==========================================================================

    /* ------------------------------------------------------------------------
     * アクティビティを終了する
     * ------------------------------------------------------------------------ */
    private void finishActivity(){
        // The keyboard is hidden before finish, and the call is skipped if edit_new_id was never
        // found.
        if(edit_new_id != null) edit_new_id.forceHideKeyboard();
        finish();
    }

    /* ------------------------------------------------------------------------
     * 初期化
     * ------------------------------------------------------------------------ */
    private void initButtons(){

        // 共通トップバー
        common_topbar.initCommonTopbar(
                getStr(R.string.change_id), // Title
                new View.OnClickListener() { // 戻るボタン
                    @Override
                    public void onClick(View v) {
                        finishActivity();
                    }
                }
        );

        // Preferenceから現在のメアドを取得
        mailOld = utilProf.getMailAddress();

        // 変更前
        submenu_old_id.init(
                IpButtonBase.IPB_TYPE.SINGLE_LINE,
                null,
                mailOld
        );
        // The old address is shown for display only, so the sub-menu arrow is hidden.
        submenu_old_id.showArrow(false); // 矢印非表示

        // 変更後
        edit_new_id.init(
                IpButtonBase.IPB_TYPE.SINGLE_LINE,
                null,
                null
        );
        edit_new_id.setHint(getStr(R.string.mail_address));
        edit_new_id.setGravityLeft(); // 左寄せ
        edit_new_id.setInputTypeMailAddress(); // メールアドレスとして入力

        // 送信
        clickChangeBackground(
                button_send,
                R.drawable.zabu_c7_navy_solid, // 押下時
                R.drawable.zabu_c7_lightgray_solid // 通常時
        );
        // Each tap runs the checks and, if they pass, starts a new request.
        button_send.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send();
                }
            }
        );

        // フレーム下のイベント伝播を止める
        loading_frame.setOnClickListener(
            new View.OnClickListener() {
                // The empty handler makes the loading frame clickable, so taps on it are consumed
                // instead of reaching the views beneath it while a request runs.
                @Override
                public void onClick(View v) {
                    ; // 何もしない
                }
            }
        );
    }

    /* ------------------------------------------------------------------------
     * サーバーへメール送信
     * ------------------------------------------------------------------------ */
    private void send(){

        // Read fresh on every tap; a blank entry is caught by the check below.
        mailNew = edit_new_id.getEditText();

        // メールアドレスが入力されているか判定
        // --------------------------------------------------------------------
        if(isEmpty(mailOld) || isEmpty(mailNew)){
            // If either address is missing, send stops with a toast before hiding the keyboard or
            // doing any network work.
            centerToast("\u672a\u5165\u529b\u9805\u76ee\u304c\u3042\u308a\u307e\u3059\u3002");
            return;
        }

        // ソフトキーボードを隠す
        edit_new_id.forceHideKeyboard();

        // 前に走っている非同期処理を停止
        stopHttpGetTask();

        // 送信先URL
        String url = getStr(R.string.url_chg_mail);
        // A null URL from getStr stops the send with a toast, and no request is made.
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
                    // Runs when the task starts and fades the frame in; the matching fade-out runs
                    // first thing in onFinished.
                    loading(true); // 通信中フレームを表示
                }

                // ---------------------------------------------------------------------------------
                // 処理終了時に呼ばれる
                // ---------------------------------------------------------------------------------
                @Override
                public void onFinished(HttpTaskBase.HttpTaskResult result, String response) {

                    // インジケータを消去
                    loading(false);

                    // 結果を解析
                    if(result != HttpTaskBase.HttpTaskResult.RES_OK){
                        // Any result other than RES_OK shows a failure toast without parsing the
                        // body.
                        centerToast("\u9001\u4fe1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002");
                        return;
                    }
                    // On a return of 0, parseJson has already stored the new akey, valid_tm and
                    // address, so preferences are updated before the success toast appears.
                    int status = parseJson(response);

                    // ステータス（エラー）によりメッセージ切り替え
                    if(status == 0) {
                        ; // OK
                        centerToast("\u65b0\u3057\u3044\u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9\u306b\u78ba\u8a8d\u30e1\u30fc\u30eb\u3092\u9001\u4fe1\u3057\u307e\u3057\u305f\u3002");

                    } else if(status == 900) {
                        // The remaining branches map reason codes to messages: 900 alone, 920 with
                        // 930, and 910 with 911. The -1 from parseJson and any other code fall
                        // through to the final toast.
                        centerToast("\u65b0\u3057\u3044\u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9\u304c\u9593\u9055\u3063\u3066\u3044\u307e\u3059\u3002");

                    } else if(status == 920 || status == 930) {
                        centerToast("\u65b0\u3057\u3044\u30e1\u30fc\u30eb\u30a2\u30c9\u30ec\u30b9\u306b\u5909\u66f4\u3067\u304d\u307e\u305b\u3093\u3002");

                    } else if(status == 910 || status == 911) {
                        centerToast("\u30a2\u30ab\u30a6\u30f3\u30c8\u304c\u7121\u52b9\u3067\u3059\u3002");
                    } else {
                        centerToast("\u3082\u3046\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u518d\u5ea6\u884c\u3063\u3066\u304f\u3060\u3055\u3044\u3002");
                    }
                    return;
                }
            }
        );

        // クエリーを設定
        httpPostTask.setPostValue("akey", utilProf.getAkey()); // a-key
        // login is the address loaded from preferences at setup, and newlogin is the one just
        // typed.
        httpPostTask.setPostValue("login", mailOld);
        httpPostTask.setPostValue("newlogin", mailNew);

        // 実行
        httpPostTask.execute(url);
        return;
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

            // Success needs both a non-empty akey and a status that isOK accepts. A reply with an
            // accepted status but an empty akey is not a success and falls through to the reason
            // check.
            if(!isEmpty(akey) && isOK(status)){
                setPreferences(akey, valid_tm, mailNew);
                return RES_OK;

            } else if(!isEmpty(reason)){
                // The reason is parsed as a decimal string. For example, "920" returns 920, which
                // send maps to its message.
                return Integer.valueOf(reason); // エラーコード（文字列として取得される想定）
            }
            return RES_NG;

        } catch(JSONException e){
            // Malformed JSON maps to -1, which gives the final toast in send.
            return RES_NG;
        }
    }

    /* ------------------------------------------------------------------------
     * Preferencesを更新
     * ------------------------------------------------------------------------ */
    private void setPreferences(String akey, long valid_tm, String mail){

        // Preference更新
        utilProf.setAkey(akey);
        // valid_tm is stored as its decimal string; for example, 3600 becomes "3600".
        utilProf.setValidTm(String.valueOf(valid_tm));
        // The new address replaces the stored one, so later calls to getMailAddress return it.
        utilProf.setMailAddress(mail);

        return;
    }

    /* ------------------------------------------------------------------------
     * 子部品を検索
     * ------------------------------------------------------------------------ */
    private void find(){
        common_topbar = findViewById(R.id.common_topbar);
        submenu_old_id = findViewById(R.id.submenu_old_id);
        edit_new_id = findViewById(R.id.edit_new_id);
        button_send = findViewById(R.id.button_send);
        // findAndGone returns the view, which the comment says starts GONE. The cast assumes the
        // layout declares it as a FrameLayout.
        loading_frame = (FrameLayout)findAndGone(R.id.loading_frame); // 通信中フレーム(初期状態 GONE)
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

        // The frame is made visible before the animation even when hiding, so the fade-out can be
        // drawn. Only the end listener sets GONE, and only when hiding.
        ModAlphaAnim anim = new ModAlphaAnim(STT_ALPHA, FINISH_ALPHA, 0, duration, new ModAnimListener(){
            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE takes the frame out of layout after the fade-out, so its empty click
                // handler no longer consumes taps.
                if(!isShow) loading_frame.setVisibility(View.GONE);
                return;
            }
        });

        loading_frame.startAnimation(anim);
        return;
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

    //==========================================================================
    // Activity ライフサイクル
    //==========================================================================

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears httpGetTask when the activity is destroyed.
        stopHttpGetTask(); // 非同期処理停止

        return ;
    }


}
