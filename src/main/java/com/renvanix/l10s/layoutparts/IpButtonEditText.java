/*
 * Wraps a ModEditText inside the IpButtonBase row and drives the soft keyboard around it. The
 * field starts unfocusable. A tap calls showKeyboard, which makes the field focusable, moves the
 * cursor to the end and forces the keyboard up. A Back or Enter key from ModEditText comes back
 * through its KeyboardListener to hideKeyboard. These paths share the isShowKeyboard flag, so each
 * show and each hide acts once, and hideKeyboard then posts the space-stripped text to
 * OnEditTextListener. init must run before the other setters, because until then the field
 * reference is null and they do nothing.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.renvanix.l10s.R;

public class IpButtonEditText extends IpButtonBase {
	
	/*
	 * EditText
	 * 
	 * EditTextのついたButtonです。
	 * IpButtonBaseを継承しています。
	 */
	
	// オブジェクト
	private ModEditText modEdittext;	// 独自編集可能なEditText
	private Handler handler = null;		// ハンドラ
	private InputMethodManager imm = null;	// 入力コントロールマネージャ
	
	// 制御
	private boolean isShowKeyboard = false;
	
	// イベントリスナ
	private OnEditTextListener onEditTextListener = null;
	
	
	// コンストラクタ
	public IpButtonEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The Handler binds to the looper of the thread running the constructor, so onFinished is
		// later delivered on that thread.
		handler = new Handler();
	}
	
	
	// ------------------------------------------
	// 状態取得
	// ------------------------------------------
	
	// キーボード表示状態
	public boolean isShowKeyboard() {return isShowKeyboard;}
	
	
	// ------------------------------------------
	// リスナ設定
	// ------------------------------------------
	
	// テキスト編集リスナ設定
	public void setOnEditTextListener(OnEditTextListener listener) {
		onEditTextListener = listener;
	}
	
	// ------------------------------------------
	// 初期化
	// ------------------------------------------
	
	// 初期化
	public void init(IPB_TYPE ipb_type, String label, String edittext) {
		super.init(ipb_type, label);
		modEdittext = findViewById(R.id.edittext);
		setEditText(edittext);
		if (modEdittext != null) {
			// 独自編集可能なEditText初期化
			modEdittext.setKeyboardListener(new ModEditText.KeyboardListener(){
				// キーボードの見た目項目「閉じる」押下
				public void onClose(int keycode) {
					// ModEditText reports both Enter and Back here, so either key ends editing and
					// triggers onFinished.
					hideKeyboard();
				}
			});
			// タップによるフォーカス・キーボード表示
			modEdittext.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					showKeyboard();
			}});
			// The field cannot take focus until showKeyboard makes it focusable again after a tap.
			modEdittext.setFocus(false);
		}
		// With no label, the field is stretched to fill the whole row.
		if (label == null)
			modEdittext.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	// 左寄せ
	public void setGravityLeft() {
		if (modEdittext != null)
			modEdittext.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	}
	// 右寄せ
	public void setGravityRight() {
		if (modEdittext != null)
			modEdittext.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	}
	// メールアドレス用
	public void setInputTypeMailAddress() {
		if (modEdittext != null)
			modEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
	}
	// パスワード用
	public void setInputTypePassword() {
		if (modEdittext != null)
			modEdittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	// ヒント文字列設定
	public void setHint(String str) {
		if (modEdittext != null)
			modEdittext.setHint(str);
	}
	// 外からの有効化・無効化
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (modEdittext == null) return;
		modEdittext.setTextColor(enable? Color.BLACK: res.getColor(R.color.lightgray2));
		modEdittext.setEnabled(enable);
		if (!enable)
			modEdittext.setFocus(false);
	}
	
	// ------------------------------------------
	// アクセサ
	// ------------------------------------------
	
	// EditText文字列セット
	public void setEditText(String edittext) {
		if (modEdittext != null)
			modEdittext.setText(edittext);
	}
	
	// EditText文字列取得
	public String getEditText() {
		if (modEdittext == null) return null;
		String edittext = modEdittext.getEditableText().toString();
		if (edittext.length() != 0 && (edittext.indexOf(" ") != -1 || edittext.indexOf("　") != -1))
			edittext = edittext.replaceAll(" ", "").replaceAll("　", "");
		return edittext;
	}
	
	// キーボード表示
	public void showKeyboard() {
		// This runs only when the keyboard is not already shown, so repeated taps do not refocus
		// the field or move the cursor.
		if (imm != null && modEdittext != null && !isShowKeyboard){
			isShowKeyboard = true;
			modEdittext.setFocus(true);
			// The cursor goes after the last character, for example position 5 for "hello".
			modEdittext.setSelection(modEdittext.length());
			imm.showSoftInput(modEdittext, InputMethodManager.SHOW_FORCED);
		}
	}
	
	// キーボード非表示（ユーザ操作による「戻る」押下での非表示）
	public void hideKeyboard() {
		if (imm != null && modEdittext != null && isShowKeyboard){
			isShowKeyboard = false;
			modEdittext.setFocus(false);
			imm.hideSoftInputFromWindow(modEdittext.getWindowToken(), 0);
			// Posting delivers the text after the hide call has returned, on the Handler's thread.
			if (onEditTextListener != null)
				handler.post(new Runnable(){
					public void run() {
						onEditTextListener.onFinished(getEditText());
					}
				});
		}
	}
	
	// キーボード強制非表示
	public void forceHideKeyboard() {
		// Unlike hideKeyboard, this ignores the current flag and never calls onFinished, so it
		// closes the keyboard without reporting an edit.
		if (imm != null && modEdittext != null){
			isShowKeyboard = false;
			modEdittext.setFocus(false);
			imm.hideSoftInputFromWindow(modEdittext.getWindowToken(), 0);
		}
	}
	
	// ------------------------------------------
	// 仮想関数実装
	// ------------------------------------------
	
	// 仮想関数pressed実装
	void pressed(boolean pressing) {}
	
	
	// ------------------------------------------
	// リスナ
	// ------------------------------------------
	
	// EditText用リスナ
	public interface OnEditTextListener {
		abstract void onFinished(String value);
	}
}
