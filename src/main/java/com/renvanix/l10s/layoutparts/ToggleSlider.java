/*
 * A horizontal scroll view used as a two-state switch, where scrolled fully left means true and
 * fully right means false. Touches are timed. A release within CLICK_TIME_THRESHOLD milliseconds
 * flips the state, while a slower release or a cancel snaps to the nearer end. Every change goes
 * through toggleOnOff, which posts a full scroll followed by changeStatus. changeStatus updates
 * prevStatus and currentStatus and tells OnChangedListener only when the new state differs from
 * prevStatus.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.renvanix.l10s.R;

public class ToggleSlider extends HorizontalScrollView {
	
	/*
	 * ToggleSlider
	 * 
	 * 子Viewを左右にのみスクロールできるViewです。
	 * 状態の変化はonChangedListenerによって通知されます。
	 * ・初期値を指定できる
	 * ・toggleボタンのようなUIを作成できる
	 * ・タップで状態を切り替え、スクロール後に離したときは近い側に寄せ、状態が変わったときにonChangedListenerにて通知
	 * 
	 * ■利用方法
	 * １． ToggleSlider slider = (ToggleSlider)findViewById(xml上でidを指定したToggleSlider);
	 * ２． slider.init(初期値, new ToggleSlider.OnChangedListener(){
	 * 			public void onChanged(boolean isStatus){
	 * 				// ユーザへの通知
	 * 		}});
	 */
	
	// オブジェクト
	private OnChangedListener onChangedListener;
	private Resources res = null;
	
	private long startTime;	// 開始時間
	/**
	 * The threshold is in milliseconds. A press released 150 ms after going down counts as a tap,
	 * and one held for 250 ms counts as a drag.
	 */
	private int CLICK_TIME_THRESHOLD = 200;	// クリック時間閾値
	private boolean prevStatus;	// 前回結果
	private boolean currentStatus;	// 現在結果
	
	// コンストラクタ
	public ToggleSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(context != null) res = context.getResources();
	}
	
	// ------------------------------------------
	// 初期化
	// ------------------------------------------
	
	public void init(boolean isOn, OnChangedListener listener) {
		prevStatus = isOn;
		currentStatus = isOn;
		onChangedListener = listener;
		adjust();
		// prevStatus already equals isOn, so this positions the slider without calling onChanged.
		toggleOnOff(prevStatus);
	}
	
	public void adjust() {
		// サイズ調整
		int headWidth = getDimen(R.dimen.toggle_height);	// トグルヘッドのサイズ
		int frameWidth = getDimen(R.dimen.toggle_width);	// トグル枠のサイズ
		// The view is one frame width plus one head width wide, and one head width tall; the
		// toggle_height dimension serves as the head's size.
		int width = frameWidth + headWidth;
		setLayoutParams(new FrameLayout.LayoutParams(width, headWidth));
	}
	
	// ------------------------------------------
	// 固定値取得
	// ------------------------------------------
	
	// 寸法値取得
	private int getDimen(int dimen) {
		if(res == null) return 0;
		return (int)res.getDimension(dimen);
	}
	
	// はみ出し左幅取得
	private int getOutRangeLeft() {
		return computeHorizontalScrollOffset();
	}
	// はみ出し右幅取得
	private int getOutRangeRight() {
		// This is the space hidden past the right edge: total range minus visible width minus the
		// left offset. With a range of 300, a width of 200 and an offset of 30, it is 70.
		return computeHorizontalScrollRange()
			   - getWidth() - getOutRangeLeft();
	}
	
	// ------------------------------------------
	// スライド感
	// ------------------------------------------
	
	// スクロール時リアルタイム挙動設定
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchDownTime();
			break;
		case MotionEvent.ACTION_UP:
			if(touchUpTime() < CLICK_TIME_THRESHOLD) {
				// クリックした時
				toggleOnOff(!currentStatus);
			}
			else{
				// スクロールした時
				boolean isUp = false;
				// The nearer end wins. With 30 hidden on the left and 70 on the right, isUp is
				// true and the slider snaps left to the true state.
				if(getOutRangeLeft() < getOutRangeRight()) isUp = true;
				toggleOnOff(isUp);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			boolean isUp = false;
			if(getOutRangeLeft() < getOutRangeRight()) isUp = true;
			toggleOnOff(isUp);
			break;
		}
		// The event still goes to HorizontalScrollView so that dragging scrolls. The snap is
		// posted and runs after this handler returns.
		return super.onTouchEvent(event);
	}
	
	// 開始時間
	private void touchDownTime() {
		startTime = System.currentTimeMillis();
	}
	// 終了時間
	private long touchUpTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	// ------------------------------------------
	// スクロールイベント
	// ------------------------------------------
	
	// トグルONOFFイベント
	private void toggleOnOff(boolean isStart) {
		toggleOnOff(isStart, true);
	}
	
	// トグルONOFFイベント
	private void toggleOnOff(final boolean isStart,final boolean isDoCallback) {
		final int scrollDirection = isStart ? ToggleSlider.FOCUS_LEFT : ToggleSlider.FOCUS_RIGHT;
		// Posting defers both the scroll and the state change to a later pass of the view's
		// message queue.
		post(new Runnable() {
			public void run() { 
				fullScroll(scrollDirection);
				changeStatus(isStart, isDoCallback);
		}});
	}
	
	public void setScrollPosition() {
		// Scrolls back to the end that matches currentStatus. No callback fires, since the state
		// already equals prevStatus.
		toggleOnOff(currentStatus);
	}
	
	// 結果のコールバック
	private void changeStatus(boolean isStart, boolean isDoCallback) {
		// 同じ状態だったら無視
		if(prevStatus == isStart) return;
		// リスナへ通知
		if(onChangedListener != null && isDoCallback) {
			// With isDoCallback false, the state still changes but silently, as turnOff(false)
			// uses it.
			onChangedListener.onChanged(isStart);
		}
		currentStatus = isStart;
		prevStatus = isStart;
	}
	
	// ------------------------------------------
	// その他
	// ------------------------------------------	
	public void turnOff() {
		toggleOnOff(false);
	}
	public void turnOff(boolean isSendCallback) {
		toggleOnOff(false, isSendCallback);
	}
	
	// Properties
	public interface OnChangedListener {
		abstract void onChanged(boolean isStart);	// ON OFF切替時に呼び出される
	}
}
