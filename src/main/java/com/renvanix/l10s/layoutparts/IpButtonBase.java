/*
 * An abstract base for stacked option buttons: IPB_TYPE (single, top, middle, bottom) picks the
 * normal and pressed backgrounds from two static maps and decides the layout margins. Subclasses
 * call init after their children exist, then implement pressed to draw their own press state.
 * Registering a listener wires both a touch handler, which swaps background and label colour on
 * press and release, and a click handler, which posts the callback only while the button is
 * enabled.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanix.l10s.R;

import java.util.HashMap;

/**
 * IpButtonの基盤クラス
 * 
 */
public abstract class IpButtonBase extends RelativeLayout {
	/**
	 * Set in the constructor; getDimen and myPressed check it for null.
	 */
	protected Resources res = null;
	/** WrapContentかどうか */
	private boolean isWrapContent = false;
	/** IPBのタイプ */
	protected IPB_TYPE ipbType = IPB_TYPE.SINGLE_LINE;
	/** enabledかどうか */
	private boolean isEnabled = true;
	/** ipbのlabelのView */
	private TextView label = null;
	/** IPBClickListener */
	private IpButtonClickListener ipButtonClickListener = null;
	/** クリック通知用 */
	private Handler handler = new Handler();

	/**
	 * クリックリスナー
	 */
	public interface IpButtonClickListener {
		public void onClicked();
	}

	public IpButtonBase(Context con, AttributeSet attrs) {
		super(con, attrs);

		res = con.getResources();
	}

	/**
	 * Must be set before init or resetButtonType, because setOffset reads it there.
	 */
	public void setWrapContent(boolean bool) {
		/** trueなら高さを1.5倍にする */
		isWrapContent = bool;
	}

	/**
	 * このビューが有効かどうかを返す。
	 * 
	 * @return
	 */
	@Override
	public boolean isEnabled() {
		// Returns the own flag that setEnabled keeps in step with the view state.
		return isEnabled;
	}

	/**
	 * Passing null removes both the click and the touch handler.
	 */
	public void setIpButtonClickListener(IpButtonClickListener listener) {
		ipButtonClickListener = listener;
		OnClickListener l = null;
		if(listener != null) {
			l = new OnClickListener() {
				public void onClick(View v) {
					if(isEnabled) {
						if(ipButtonClickListener != null) {
							handler.post(new Runnable() {
								public void run() {
									ipButtonClickListener.onClicked();
								}
							});
						}
					}
				}
			};
		}
		setOnClickListener(l);

		OnTouchListener ot = null;
		if(listener != null) {
			ot = new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch(action) {
						case MotionEvent.ACTION_DOWN:
							pressed(true);
							myPressed(true);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							pressed(false);
							myPressed(false);
							break;
					}
					// Returning false lets the click handler still see the tap.
					return false;
				}
			};
		}
		setOnTouchListener(ot);
	}

	/** ボタンの描画 */
	abstract void pressed(boolean pressed);

	/**
	 * The type is stored first because setBackgroundResourceOff and setOffset read it; find
	 * precedes setLabel.
	 */
	protected void init(IPB_TYPE type, String text) {
		ipbType = type;
		find();
		setBackgroundResourceOff(); // 背景の切り替え
		setLabel(text);
		setOffset(type);
	}

	/**
	 * Unlike init it does not look up the label again, so the text stays as set.
	 */
	protected void resetButtonType(IPB_TYPE type) {
		ipbType = type;
		setBackgroundResourceOff(); // 背景の切り替え
		setOffset(type);
	}

	private void find() {
		label = findViewById(R.id.label);
	}

	protected void setLabel(String text) {
		if(label != null) {
			label.setText(text);
			// A null text hides the label but keeps its space in the layout.
			label.setVisibility((text == null) ? View.INVISIBLE : View.VISIBLE);
		}
	}

	public void setLabelWidth(int width) {
		if(label != null) {
			label.setWidth(width);
		}
	}

	public int getLabelWidth() {
		if(label != null) {
			// Before layout this reports 0.
			return label.getWidth();
		}
		return 0;
	}

	/** タイプからレイアウトのオフセットを設定する */
	private void setOffset(IPB_TYPE type) {
		// The compound multiply truncates to int, e.g. 45 px becomes 67.
		int buttonHeight = getDimen(R.dimen.ip_button_height);
		if(isWrapContent) {
			buttonHeight *= 1.5;	// 大きくなったぶんだけ余分
		}

		// Single and top buttons keep their layout height unless wrap content is on.
		if(type == IPB_TYPE.SINGLE_LINE || type == IPB_TYPE.TOP) {
			/** wrap_contentなら ここで設定 */
			if(isWrapContent) {
				setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, buttonHeight));
			}
		} else {
			// Middle and bottom buttons move up by two stroke widths, e.g. a 1 px stroke gives a
			// top margin of -2, so their borders overlap the button above.
			try {
				/** 追従するぶんだけ譲る */
				setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, buttonHeight) {{
					topMargin = -2 * getDimen(R.dimen.ip_button_stroke);
				}});
			} catch(ClassCastException e) {
			}
		}
	}

	/** Dimenからpixelを取得する */
	private int getDimen(int id) {
		// Returns 0 when no resources are available.
		if(res == null) {
			return 0;
		}
		return res.getDimensionPixelSize(id);
	}

	/** LABELもsetEnabledで変える */
	@Override
	public void setEnabled(boolean enbl) {
		// Both the view state and the own flag are updated so click and colour logic agree.
		super.setEnabled(enbl);
		isEnabled = enbl;
		if(label != null) {
			label.setTextColor(enbl ? res.getColor(R.color.navy) : res.getColor(R.color.lightgray2));
		}
	}

	private void myPressed(boolean bool) {
		// Without resources neither the label colour nor the background is changed.
		if(res == null) {
			return;
		} else if(label != null) {
			label.setTextColor(bool ? Color.WHITE : res.getColor(R.color.navy));
		}

		// 画像リソースの切り替え
		if(bool) {
			setBackgroundResourceOn();
		} else {
			setBackgroundResourceOff();
		}
	}

	/** タイプからレイアウトの背景を設定する */
	private void setBackgroundResourceOff() {
		// A type missing from the map, such as null, falls back to the single-line background.
		if(btnResOff.containsKey(ipbType)) {
			setBackgroundResource(btnResOff.get(ipbType));
		} else {
			setBackgroundResource(R.drawable.ip_button_singleline_off);
		}
	}

	private void setBackgroundResourceOn() {
		if(btnResOn.containsKey(ipbType)) {
			setBackgroundResource(btnResOn.get(ipbType));
		} else {
			setBackgroundResource(R.drawable.ip_button_singleline_on);
		}
	}

	/** ボタンパターン SINGLE_LINE;	ボタンが一個だけのとき TOP;	複数ボタンの一番上のとき MIDDLE; BOTTOM; */
	public enum IPB_TYPE {
		SINGLE_LINE,
		TOP,
		MIDDLE,
		BOTTOM,
	}

	/**
	 * Built once in the anonymous subclass's initializer and shared by all instances; btnResOn
	 * mirrors it for pressed backgrounds.
	 */
	private static final HashMap<IPB_TYPE, Integer> btnResOff = new HashMap<IPB_TYPE, Integer>() {
		private static final long serialVersionUID = 1L; {
			put(IPB_TYPE.SINGLE_LINE, R.drawable.ip_button_singleline_off);
			put(IPB_TYPE.TOP, R.drawable.ip_button_top_off);
			put(IPB_TYPE.MIDDLE, R.drawable.ip_button_mid_off);
			put(IPB_TYPE.BOTTOM, R.drawable.ip_button_btm_off);
		}
	};

	private static final HashMap<IPB_TYPE, Integer> btnResOn = new HashMap<IPB_TYPE, Integer>() {
		private static final long serialVersionUID = 1L; {
			put(IPB_TYPE.SINGLE_LINE, R.drawable.ip_button_singleline_on);
			put(IPB_TYPE.TOP, R.drawable.ip_button_top_on);
			put(IPB_TYPE.MIDDLE, R.drawable.ip_button_mid_on);
			put(IPB_TYPE.BOTTOM, R.drawable.ip_button_btm_on);
		}
	};
}
