/*
 * An EditText that reports Enter and Back key releases to a single KeyboardListener and lets its
 * owner switch focusability. The key listener consumes the Enter release. The Back release is
 * reported and still handed on to the default pre-IME handling. Both reports go through
 * notifyListener, which posts the call instead of running it inside the key event.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class ModEditText extends EditText {
	
	/*
	 * ModEditText
	 * 
	 * 独自編集可能なEditText
	 * ・フォーカス、カーソルを変更できる
	 * ・キーボード「戻る」押下のイベントを捕まえる
	 * ・キーボードの見た目項目「完了」「次へ」…押下のイベントを捕まえる
	 * 
	 */
	
	// リスナ
	private KeyboardListener keyboardListener = null;
	
	// イベントリスナ
	public interface KeyboardListener {
		abstract void onClose(int keycode);
	}
	
	
	// コンストラクタ
	public ModEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnKeyListener(new OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)){
					notifyListener(KeyEvent.KEYCODE_ENTER);
					return true;
				}
				return false;
			}
		});
	}
	
	// ------------------------------------------
	// 初期化
	// ------------------------------------------
	public void setKeyboardListener(KeyboardListener listener) {
		keyboardListener = listener;
	}

	
	// ------------------------------------------
	// 実装
	// ------------------------------------------
	// キーボード操作の実装
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// キーボード「Back」押下
		if ((event.getAction() == KeyEvent.ACTION_UP) 
		&& (keyCode == KeyEvent.KEYCODE_BACK))
			notifyListener(KeyEvent.KEYCODE_BACK);
		// Passing the event on lets the default Back handling still run after the listener is
		// notified.
		return super.onKeyPreIme(keyCode, event);
	}
	// リスナに通知
	private void notifyListener(final int keycode) {
		// A new Handler is made on the current thread's looper each time. The listener field is
		// read when the post runs, not when the key is pressed.
		Handler handler = new Handler();
		// ベース側スレッドで処理
		handler.post(new Runnable(){
			public void run() {
				if (keyboardListener != null) {
					keyboardListener.onClose(keycode);
				}
			}
		});
	}
	// フォーカス・カーソル操作実装
	protected void setFocus(boolean enable) {
		setFocusable(enable);
		setFocusableInTouchMode(enable);
		// Focus is requested only when enabling.
		if (enable) requestFocus();
	}
}
