/*
 * Adds a SeekBar to the IpButtonBase row. init runs the base setup, looks the bar up by id, and
 * then sets its range, position and change listener. setEnabled keeps the bar in step with the
 * row.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.renvanix.l10s.R;

public class IpButtonSeekbar extends IpButtonBase {
	
	/*
	 * Seekbar
	 * 
	 * SeekBarのついたButtonです。
	 * IpButtonBaseを継承しています。
	 */
	
	// オブジェクト
	private SeekBar seekbar;	// Seekbar オブジェクト
	
	
	// コンストラクタ
	public IpButtonSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// ------------------------------------------
	// 初期化
	// ------------------------------------------
	
	// 初期化
	public void init(IPB_TYPE ipb_type, String label, int progress, int max, SeekBar.OnSeekBarChangeListener listener) {
		super.init(ipb_type, label);
		find();
		initSeekbar(progress, max, listener);
	}
	// オブジェクト設定
	private void find() {
		seekbar = findViewById(R.id.seekbar);
	}
	// シークバー初期化
	private void initSeekbar(int progress, int max, SeekBar.OnSeekBarChangeListener listener) {
		if (seekbar == null) return;
		// Max is set before progress because SeekBar clamps progress to its current max. With the
		// default max of 100, progress 150 against a new max of 200 would otherwise stick at 100.
		seekbar.setMax(max);
		seekbar.setProgress(progress);
		seekbar.setOnSeekBarChangeListener(listener);
	}
	// 内部及び外部からの有効化・無効化
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		if (seekbar != null)
			seekbar.setEnabled(enable);
	}
	
	// ------------------------------------------
	// アクセサ
	// ------------------------------------------
	
	// プログレス取得
	public int getProgress() {
		if (seekbar != null)
			return seekbar.getProgress();
		// Callers also get 0 before init has found the bar.
		return 0;
	}
	
	// ------------------------------------------
	// 仮想関数実装
	// ------------------------------------------
	
	// 仮想関数pressed実装
	void pressed(boolean pressing) {}
}
