/*
 * Lets the user pick a training seismic intensity and arrival time, then starts a demonstration.
 * Values stored in UtilProf give the two setting buttons their initial labels. Each button opens
 * ActivitySettingList for a result, and onActivityResult shows the chosen label and saves the
 * chosen value. The start button posts a start-demo message to DataManager's handler, returns
 * RESULT_OK and closes.
 */
package com.renvanix.l10s.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.renvanix.l10s.IntentExtra;
import com.renvanix.l10s.R;
import com.renvanix.l10s.common.DataManager;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.layoutparts.CommonTopbar;
import com.renvanix.l10s.layoutparts.IpButtonBase;
import com.renvanix.l10s.layoutparts.IpButtonSubMenu;

/**
 * デモンストレーション画面.
 */
public class ActivityDemo extends L10sActivityBase {

	// Request Code
	public static final int REQUESTCODE_SEISMIC_INTENSITY	= 3000; // "震度"
	/**
	 * These request codes route onActivityResult to the button and the preference that a result
	 * updates.
	 */
	public static final int REQUESTCODE_TIME_TO_ARRIVE		= 3001; // "到達時間"
	
	private CommonTopbar common_topbar = null; 		// ヘッダー
	
	private IpButtonSubMenu btn_seismic_intensity = null; // 震度設定ボタン
	private IpButtonSubMenu btn_time_to_arrive = null; // 到達時間設定ボタン
	private TextView button_start_demo = null;		// デモ開始ボタン
	
	private UtilProf utilProf = null;
	/**
	 * Shared DataManager instance whose handler receives the demo start message.
	 */
	private DataManager dataManager = DataManager.getInstance();

	// 設定値保存用
	private String trainingScaleValue = "";	// 訓練震度
	/**
	 * Loaded once in getPreferences and used only to pick the initial labels; later choices are
	 * written straight to UtilProf.
	 */
	private String trainingSecondValue = ""; 	// 訓練時間
	
	/** ボタンの２重起動を防止するためのIntent */
	private Intent antiDoubleTapIntent = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// タイトルバーを表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// super.onCreate and setContentView follow requestWindowFeature because feature requests
		// are rejected once content is set.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		
		// getPreferences and find must both precede initButtons, which reads the loaded values and
		// dereferences the buttons.
		getPreferences();
		find();
		initButtons();
		
		String title = getResources().getString(R.string.demo);
        common_topbar = findViewById(R.id.common_topbar);
        common_topbar.initCommonTopbar(title, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as RESULT_CANCELED when the user backs out, leaves the label
		// and stored value unchanged.
		switch (resultCode) {
		case RESULT_OK:
			break;
		default:
			return;
		}	
		IntentExtra extra = new IntentExtra(data);
		// Results whose IntentExtra is not valid are dropped.
		if (!extra.isValid()) { return; }
		
		final String label = extra.getString("label");
		final String value = extra.getString("value");
		
		switch (requestCode) {
		case REQUESTCODE_SEISMIC_INTENSITY:
			// The button shows the human-readable label, while UtilProf stores the matching value
			// string.
			btn_seismic_intensity.setLabel2(label);
			utilProf.setTrainingScale (value);
			break;
		case REQUESTCODE_TIME_TO_ARRIVE:
			btn_time_to_arrive.setLabel2(label);
			utilProf.setTrainingSecond(value);
			break;
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) return;
		// Regaining focus means the settings screen has closed, so the buttons may open it again.
		resetAntiDoubleTapIntent();
	}	
	
	/**
	 * リスト設定画面へ遷移させる
	 */
	private void startSettingActivity(int request, int resTitle, int resPrefList, int resPrefValueList) {
		// Ignores further taps while a settings screen launch is pending.
		if (antiDoubleTapIntent!= null) return;
		antiDoubleTapIntent = new Intent(this, ActivitySettingList.class);
		antiDoubleTapIntent.putExtra("title", getStr(resTitle));
		// The label and value arrays are passed as resource ids, not as strings.
		antiDoubleTapIntent.putExtra("pref_list", resPrefList);
		antiDoubleTapIntent.putExtra("pref_value_list", resPrefValueList);
		startActivityForResult(antiDoubleTapIntent, request);
	}
	
	private void resetAntiDoubleTapIntent() {
		antiDoubleTapIntent = null;
	}	
	
	/**
	 * 設定情報を読み込み
	 */
	private void getPreferences() {
        utilProf = new UtilProf(this);
        
		trainingScaleValue = utilProf.getTrainingScale();
		trainingSecondValue = utilProf.getTrainingSecond();
	}
	
	/**
	 * Viewの読み込み
	 */
	private void find() {
		btn_seismic_intensity = findViewById(R.id.btn_seismic_intensity);
		btn_time_to_arrive = findViewById(R.id.btn_time_to_arrive);
		button_start_demo = findViewById(R.id.button_start_demo);
	}

	/**
	 * ボタンの初期化
	 */
	private void initButtons() {
		String scale;

		// 訓練震度設定ボタン
		scale = getLabelFromArray(R.array.list_TrainingScale, R.array.list_TrainingScaleValues, trainingScaleValue);
		// A null label from getLabelFromArray, when the stored value matches no entry, is passed
		// to init as it is.
		btn_seismic_intensity.init(IpButtonBase.IPB_TYPE.TOP, getStr(R.string.seismic_intensity2), scale);
		btn_seismic_intensity.setIpButtonClickListener(new IpButtonBase.IpButtonClickListener() {
			@Override
			public void onClicked() {
				startSettingActivity(REQUESTCODE_SEISMIC_INTENSITY, R.string.training_scale, R.array.list_TrainingScale, R.array.list_TrainingScaleValues);
			}
		});
		// 訓練時間設定ボタン
		scale = getLabelFromArray(R.array.list_TrainingSecond, R.array.list_TrainingSecondValues, trainingSecondValue);
		btn_time_to_arrive.init(IpButtonBase.IPB_TYPE.BOTTOM, getStr(R.string.time_to_arrive), scale);
		btn_time_to_arrive.setIpButtonClickListener(new IpButtonBase.IpButtonClickListener() {
			@Override
			public void onClicked() {
				startSettingActivity(REQUESTCODE_TIME_TO_ARRIVE, R.string.training_time, R.array.list_TrainingSecond, R.array.list_TrainingSecondValues);
			}
		});
		
		// デモ開始ボタン
		clickChangeBackground(button_start_demo, R.drawable.zabu_c7_navy_solid, R.drawable.zabu_c7_lightgray_solid);
		button_start_demo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { startTraining(); }
		});
	}

	/**
	 * 訓練を開始して画面を閉じる
	 */
	private void startTraining() {
		// DataManager にトレーニングを開始させるメッセージを依頼
		Message msg = new Message();
		msg.what = MainActivity.WHAT_START_DEMO; // トレーニング開始
		// The message goes to DataManager's handler, and this screen closes with RESULT_OK right
		// after, so the demo is started by the handler's owner rather than here.
		dataManager.getHandler().sendMessage(msg);
		
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * pref_value_list から setting 値を探し、対応する pref_list の label を取得する
	 */
	private String getLabelFromArray(int pref_list, int pref_value_list, String setting) {
		String[] values = getResources().getStringArray(pref_value_list);
		String[] labels = getResources().getStringArray(pref_list);
		
		// Returns null if either array resource comes back null.
		if (values == null || labels == null) return null;
		
		// An unset or empty setting falls back to the first label.
		if (setting == null || setting.equals("")) {
			return labels[0];
		}
		
		// values and labels are parallel arrays. For example, values {"a","b"} with labels
		// {"A","B"} and setting "b" match at index 1 and return "B".
		for (int i=0; i < values.length; i++) {
			if (setting.equals(values[i])) {
				return labels[i];
			}
		}		
		// No matching value returns null.
		return null;
	}
}
