/*
 * One row of the settings list: a framed button with a label, a stored value and optional top and
 * bottom margins. init must be called once after inflation to find the child views and attach the
 * touch and click listeners. Only then can setInfo run; it stores the value, picks the margins and
 * background pair from the item type, and sets the label. Touches swap between the off and on
 * backgrounds and text colours, and a click posts the label text and stored value to
 * OnListClickListener. delete detaches the listeners and the background.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanix.l10s.R;

public class SettingListLine extends RelativeLayout {
	
	/*
	 * SettingListLine
	 * 
	 * SettingList上に表示する要素1つを表します。
	 */
	
	// オブジェクト
	private String value;
	private RelativeLayout button_frame;
	private FrameLayout margin_top, margin_bottom;
	private TextView text_label;
	protected Resources res;
	
	// Listener
	public interface OnListClickListener {
		void onClicked(String label, String value);
	}
	private OnListClickListener onListClickListener;
	
	// 種類
	final private int[] resIdListOff = 
		{R.drawable.ip_button_top_off, R.drawable.ip_button_mid_off,
		 R.drawable.ip_button_btm_off};
	final private int[] resIdListOn = 
		{R.drawable.ip_button_top_on, R.drawable.ip_button_mid_on,
		 R.drawable.ip_button_btm_on};
	
	// 表示時・タッチ時の背景
	private int resIdOff;
	private int resIdOn;
	
	public SettingListLine(Context context) {
		super(context);
		res = context.getResources();
	}
	
	public SettingListLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		res = context.getResources();
	}
	
	// アクセサ
	private void setLabel(String label) {
		if (text_label != null)
			text_label.setText(label);
	}
	private String getLabel() {
		if (text_label != null)
			return text_label.getText().toString();
		else return null;
	}
	
	// 背景決め
	private void setBg(int type) {
		margin_top.setVisibility(type == SettingListArrayItem.TYPE_TOP? View.VISIBLE: View.GONE);
		margin_bottom.setVisibility(type == SettingListArrayItem.TYPE_BTM? View.VISIBLE: View.GONE);
		button_frame.setBackgroundResource(resIdListOff[type]);
		// The chosen pair is kept so the touch listener can restore the off image of the same
		// shape after a press.
		resIdOff = resIdListOff[type];
		resIdOn = resIdListOn[type];
	}
	
	// 値取得
	public String getValue() {return value;}
	
	// 初期化
	public void init(final OnListClickListener listener) {
		button_frame = findViewById(R.id.button_frame);
		text_label = findViewById(R.id.text_label);
		margin_top = findViewById(R.id.margin_top);
		margin_bottom = findViewById(R.id.margin_bottom);
		margin_top.setVisibility(View.GONE);
		margin_bottom.setVisibility(View.GONE);
		// setListener runs before the listener field is set. This works because the click handler
		// reads the field only when a click happens.
		setListener();
		onListClickListener = listener;
	}
	
	// 情報セット
	public void setInfo(int type, String label, String value) {
		this.value = value;
		setBg(type);
		setLabel(label);
	}
	
	// タップ時のイベント
	private void setListener() {
		if (button_frame == null) return;
		button_frame.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if (onListClickListener == null) return;
				new Handler().post(new Runnable(){
				public void run() {
					// The label is read from the TextView at click time, so on a recycled row it
					// reflects the latest setInfo.
					onListClickListener.onClicked(getLabel(), value);
				}});
		}});
		button_frame.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// 背景非選択
					button_frame.setBackgroundResource(resIdOff);
					// UP and CANCEL both restore the off look, so a press that slides away does
					// not leave the row highlighted.
					text_label.setTextColor(getResourceColor(R.color.navy));
					break;
				case MotionEvent.ACTION_DOWN:
					// 背景選択
					button_frame.setBackgroundResource(resIdOn);
					text_label.setTextColor(Color.WHITE);
					break;
				}
				// Returning false leaves the event unconsumed, so the click listener still
				// receives the tap.
				return false;
		}});
	}
	
	// 色決定
	private int getResourceColor(int resid) {
		if (res == null) return Color.BLACK;
		return res.getColor(resid);
	}
	
	// 破棄
	public void delete() {
		button_frame.setOnClickListener(null);
		button_frame.setOnTouchListener(null);
		button_frame.setBackgroundDrawable(null);
	}

}
