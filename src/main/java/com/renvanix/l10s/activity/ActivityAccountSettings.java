/*
 * Shows an account settings menu with a mail button, a password button and a top bar whose back
 * listener just finishes. Each button opens its child screen for a result through the private
 * startActivity, which stores the launch Intent in antiDoubleTapIntent. Further taps are ignored
 * until the window regains focus and onWindowFocusChanged clears that field. When a child returns
 * RESULT_OK with a true "logout" extra, this screen passes the same Intent on to its own caller
 * and finishes, so the logout travels back up through each screen.
 */
package com.renvanix.l10s.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.layoutparts.IpButtonBase;
import com.renvanix.l10s.layoutparts.IpButtonSubMenu;

//==============================================================================
/**
 * アカウント設定
 */
public class ActivityAccountSettings extends L10sActivityBase {

    //==========================================================================
    // メンバ
    //==========================================================================

    /*
     * 連続起動対策 null ならアクティビティを起動する
     *             null で無い場合には他のアクティビティが起動しているのでガード
     */
    private Intent antiDoubleTapIntent = null;

    // 共通トップバー
    private CommonTopbar common_topbar;

    // メール設定
    private IpButtonSubMenu btn_mail;

    // パスワード
    private IpButtonSubMenu btn_password;

    //==========================================================================
    // Activity ライフサイクルメソッド
    //==========================================================================

    /* ------------------------------------------------------------------------
     * onCreate
     * ------------------------------------------------------------------------ */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The no-title feature is requested before setContentView, because Android rejects window
        // feature requests once content has been added.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトル非表示
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account_settings);

        // find must run before initButtons, because initButtons calls init and listener setters on
        // btn_mail and btn_password, which stay null until find assigns them.
        find();
        initButtons();
    }

    /* ------------------------------------------------------------------------
     * onWindowFocusChanged
     * ------------------------------------------------------------------------ */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        // Losing focus leaves the guard set. Only regaining focus, as when a launched child screen
        // closes, allows the next launch.
        if(!hasFocus) return;

        resetAntiDoubleTapIntent();
    }

    /* ------------------------------------------------------------------------
     * onActivityResult
     * ------------------------------------------------------------------------ */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are ignored. A child that finishes without calling setResult returns
        // RESULT_CANCELED and ends here.
        if(resultCode != RESULT_OK) return;

        IntentExtra ix = new IntentExtra(data);
        // Extras are read only when the IntentExtra wrapper reports itself valid; otherwise the
        // result is dropped.
        if(!ix.isValid()) return;

        // ログアウト（パスワード設定でログアウトが実行されたら、この画面も閉じる）
        if(ix.getBoolean("logout", false)){
            // Passing the received Intent on unchanged keeps its logout extra, so the screen that
            // opened this one can apply the same check and close in turn.
            setResult(RESULT_OK, data); // このViewを呼び出したViewに結果を返す
            finish();
            return;
        }
    }

    //==========================================================================
    // 連続起動対策
    //==========================================================================

    /* ------------------------------------------------------------------------
     * 別アクティビティ起動
     * ------------------------------------------------------------------------ */
    private void startActivity(Class<?> c){
        // A non-null Intent means a child launch is already pending. For example, two quick taps
        // on btn_mail start only one mail screen, and the second tap returns here.
        if(antiDoubleTapIntent != null) return;
        if(c == null) return;

        antiDoubleTapIntent = new Intent(this, c);
        // Request code 0 is used for every launch, and onActivityResult does not check it, so
        // results from either child are handled the same way.
        startActivityForResult(antiDoubleTapIntent, 0);
    }

    /* ------------------------------------------------------------------------
     * 連続起動対策の antiDoubleTapIntent をクリア
     * ------------------------------------------------------------------------ */
    private void resetAntiDoubleTapIntent(){
        // Called only from onWindowFocusChanged when focus returns, which re-enables
        // startActivity.
        antiDoubleTapIntent = null;
    }


    //==========================================================================
    //
    // 以下、内部メソッド
    //
    //==========================================================================

    /* ------------------------------------------------------------------------
     * find
     * ------------------------------------------------------------------------ */
    private void find(){
        btn_mail = findViewById(R.id.btn_mail);
        btn_password = findViewById(R.id.btn_password);
    }

    /* ------------------------------------------------------------------------
     * 各ボタン初期化
     * ------------------------------------------------------------------------ */
    private void initButtons(){

        // 共通トップバー
        // 右ボタン無し
        common_topbar = findViewById(R.id.common_topbar);
        // A null first argument is passed here, where the other account screens pass a title
        // string. The back listener finishes without setting a result.
        common_topbar.initCommonTopbar(
                null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        return;
                    }
                }
        );

        // メール設定
        btn_mail.init(
                IpButtonBase.IPB_TYPE.TOP,
                getStr(R.string.change_mail),
                null
        );
        // メールアドレス設定画面を表示
        btn_mail.setIpButtonClickListener(
                new IpButtonBase.IpButtonClickListener() {
                    @Override
                    public void onClicked() {
                        // Goes through the private startActivity(Class) overload rather than
                        // Activity.startActivity, so the double-tap guard applies and the result
                        // comes back to onActivityResult.
                        startActivity(ActivityAccountSettingsMail.class);
                        return;
                    }
                }
        );

        // パスワード
        btn_password.init(
                IpButtonBase.IPB_TYPE.BOTTOM,
                getStr(R.string.change_pw),
                null
        );
        // パスワード設定画面を表示
        btn_password.setIpButtonClickListener(
                new IpButtonBase.IpButtonClickListener() {
                    @Override
                    public void onClicked() {
                        // Same guarded launch. The password screen can forward a logout result
                        // from its reset screen, and onActivityResult here then forwards it again.
                        startActivity(ActivityAccountSettingsPw.class);
                        return;
                    }
                }
        );
    }
}
