/*
 * Places a ToggleSlider inside the IpButtonBase row and forwards calls to it. init runs the base
 * setup, finds the slider inside the toggle frame, and hands it the starting state and listener.
 * Every later method does nothing if the slider was not found.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.renvanix.l10s.R;

public class IpButtonToggle extends IpButtonBase {
	
	/*
	 * Toggle
	 * 
	 * トグルスライダのついたButtonです。
	 * IpButtonBaseを継承しています。
	 */
	
	// オブジェクト
	private ToggleSlider toggleSlider;	// トグルスライダ
	
	
	// コンストラクタ
	public IpButtonToggle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// ------------------------------------------
	// 初期化
	// ------------------------------------------
	
	// 初期化
	public void init(IPB_TYPE ipb_type, String label, boolean isOn, ToggleSlider.OnChangedListener listener) {
		super.init(ipb_type, label);
		find();
		if (toggleSlider != null)
			toggleSlider.init(isOn, listener);
	}
	// オブジェクト設定
	private void find() {
		View frameToggle = findViewById(R.id.toggle_frame);
		// The slider is looked up inside toggle_frame rather than across the whole row.
		toggleSlider = frameToggle.findViewById(R.id.toggle_slider);
	}
	
	// スクロール位置設定
	public void setScrollPosition() {
		if (toggleSlider != null)
			toggleSlider.setScrollPosition();
	}
	
	// 元画面復帰時用ToggleOFF
	public void turnOff() {
		// This form notifies the listener when the state changes, while the boolean form lets the
		// caller suppress that notification.
		if (toggleSlider != null)
			toggleSlider.turnOff();
	}
	// 元画面復帰時用ToggleOFF
	public void turnOff(boolean isSendCallback) {
		if (toggleSlider != null)
			toggleSlider.turnOff(isSendCallback);
	}
	
	// スクロール位置修整
	public void adjust() {
		if (toggleSlider != null)
			toggleSlider.adjust();
	}
	
	// ------------------------------------------
	// 仮想関数実装
	// ------------------------------------------
	
	// 仮想関数pressed実装
	void pressed(boolean pressing) {}
	
	
}
