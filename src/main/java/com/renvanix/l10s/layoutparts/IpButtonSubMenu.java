/*
 * Extends the IpButtonBase row with a second label and an arrow image, and both follow two states.
 * setEnabled switches them between black text with the normal arrow and gray text with the
 * disabled arrow. pressed switches them between white text with the highlighted arrow and black
 * text with the normal arrow. init must run first, because find locates both views and every
 * method skips a view it has not found.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanix.l10s.R;

public class IpButtonSubMenu extends IpButtonBase {
	
	/*
	 * SubMenu
	 * 
	 * 第2ラベルと矢印のついたButtonです。
	 * IpButtonBaseを継承しています。
	 */
	
	// オブジェクト
	private TextView label2;	// ラベル項目2
	private ImageView arrow;	// →
	
	
	// コンストラクタ
	public IpButtonSubMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	// ------------------------------------------
	// 初期化
	// ------------------------------------------
	
	// 初期化
	public void init(IPB_TYPE ipb_type, String label1, String label2) {
		super.init(ipb_type, label1);
		find();
		setLabel2(label2);
	}
	
	// オブジェクト設定
	private void find() {
		label2 = findViewById(R.id.label2);
		arrow = findViewById(R.id.arrow);
	}
	
	// ------------------------------------------
	// アクセサ
	// ------------------------------------------
	
	// ラベル項目2文字列セット
	public void setLabel2(String label2) {
		if (this.label2 != null)
			this.label2.setText(label2);
	}
	
	// 内部及び外部からの有効化・無効化
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (label2 != null)
			label2.setTextColor(enable? Color.BLACK: res.getColor(R.color.lightgray2));
		if (arrow != null)
			arrow.setImageResource(enable? R.drawable.setting_arrow_off: R.drawable.setting_arrow_disable);
	}
	
	
	// ------------------------------------------
	// 仮想関数実装
	// ------------------------------------------
	
	// 仮想関数pressed実装
	void pressed(boolean pressing) {
		if (label2 != null)
			label2.setTextColor(pressing ? Color.WHITE: Color.BLACK);
		if (arrow != null)
			arrow.setImageResource(pressing ? R.drawable.setting_arrow_on: R.drawable.setting_arrow_off);
	}
	
	
	// ------------------------------------------
	// その他
	// ------------------------------------------	
	public void showArrow(boolean b) {
		if (arrow != null)
			arrow.setVisibility(b? View.VISIBLE: View.GONE);
	}
}
