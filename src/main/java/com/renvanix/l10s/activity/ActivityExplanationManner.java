/*
 * Shows the manner-mode explanation under the common top bar, whose back action closes the screen.
 */
package com.renvanix.l10s.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renvanix.l10s.R;
import com.renvanix.l10s.layoutparts.CommonTopbar;

/**
 * マナーモードの説明画面.
 */
public class ActivityExplanationManner extends L10sActivityBase {

	private CommonTopbar common_topbar = null;						// ヘッダ部
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature above must precede setContentView, or the window rejects it.
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_explanation_manner);
		
		common_topbar = findViewById(R.id.common_topbar);
		common_topbar.initCommonTopbar(getStr(R.string.mannermode_title), new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});	
	}
}
