/*
 * A drop-down channel menu: a top bar shows the current channel's icon and title, and under it a
 * list of channels slides in over a fading background. init must run once, after the view's
 * children exist; it binds the views, fills the list from the channel tables and wires the clicks.
 * isOpen and isAnimating together gate openSelector and closeSelector, so only one transition runs
 * at a time, and each animation's end listener updates both flags. Picking a row posts the chosen
 * type to the ChSelectorListener and closes the list; each opening also starts a login request
 * built from the stored akey.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanix.l10s.R;
import com.renvanix.l10s.anim.ModAlphaAnim;
import com.renvanix.l10s.anim.ModAnimListener;
import com.renvanix.l10s.anim.ModRotateAnim;
import com.renvanix.l10s.anim.ModScaleAnim;
import com.renvanix.l10s.anim.ModTranslateAnim;
import com.renvanix.l10s.common.UtilProf;
import com.renvanix.l10s.loader.HttpGetTask;
import com.renvanix.l10s.loader.HttpTaskBase;
import com.renvanix.l10s.loader.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChSelector extends FrameLayout {
	private Context con = null;

	// topbar
	private FrameLayout topbar = null;
	private ImageView topbar_icon = null;
	private TextView topbar_title = null;
	private ImageView topbar_arrow = null;

	// selector
	private FrameLayout cs_bg = null;
	private ListView cs_listview = null;

	/**
	 * Created on the constructing thread's looper and used to post the listener callback after the
	 * click handling returns.
	 */
	private Handler handler = null;
	public interface ChSelectorListener {
		public void onClicked(int chType);
	}
	private ChSelectorListener chSelectorListener = null;

	/**
	 * Last request started; it is canceled before a new one replaces it.
	 */
	private HttpGetTask httpGetTask = null;
	private UtilProf utilProf = null;

	// セレクターが開いているか
	private boolean isOpen = false;

	// animation duration
	private static final int DURATION = 250;
	// animation start offset
	private static final int START_OFFSET = 100;
	// animation flag
	private boolean isAnimating = false;

	// selector height
	private int csHeight;

	/** CHタイプ */
	public static final int CH_L10S = 0;
	public static final int CH_QUAKE = 1;
	public static final int CH_TSUNAMI = 2;
	public static final int CH_CHISHO = 3;
	public static final int CH_KUNREN = 5;
	public static final int CH_COLUMN = 6;
	public static final int CH_PROFILE = 7;
	public static final int CH_ABOUT = 8;
	public static final int CH_INFO = 9;
	/**
	 * The CH_ values index chIconResId and chNameResId, whose ten entries cover 0 to 9; value 4
	 * has no constant and holds 0 in both tables.
	 */
	public static final int CH_MAX_NUM = 9;
	public static final int CH_MIN_NUM = 0;

	/** CHのアイコンリソースID */
	private final int[] chIconResId = {
		R.drawable.qt_menu_icon_01,		// L10s
		R.drawable.qt_menu_icon_03,		// Quake
		R.drawable.qt_menu_icon_02,		// Tsunami
		R.drawable.qt_menu_icon_chisho,	// Chishow
		0,								// Category4
		R.drawable.qt_menu_icon_kunren,	// kunren
		R.drawable.qt_menu_icon_04,		// Column
		R.drawable.qt_menu_icon_setting,// Profile
		R.drawable.qt_menu_icon_about,	// About
		R.drawable.qt_menu_icon_about,	// Info
	};

	/** CHのタイトル文字列リソースID */
	private final int[] chNameResId = {
		R.string.ch_the_last_10_second,
		R.string.ch_quake,
		R.string.ch_tsunami,
		R.string.ch_chisho,
		0,
		R.string.ch_kunren,
		R.string.ch_column,
		R.string.ch_profile,
		R.string.ch_info,
		R.string.ch_info,
	};

	/** CHの配列 */
	public static final int[] chIdList = {
		CH_L10S,
		CH_QUAKE,
		CH_TSUNAMI,
		CH_CHISHO,
		CH_KUNREN,
		CH_COLUMN,
		CH_PROFILE,
		CH_ABOUT,
		CH_INFO,
	};

	/**
	 * Children are not looked up here; find runs later, from init.
	 */
	public ChSelector(Context con, AttributeSet attrs) {
		super(con, attrs);

		this.con = con;
		handler = new Handler();
		utilProf = new UtilProf(this.con);
	}

	/**
	 * セレクターが開いているか？
	 * 
	 * @return true:開いている , false:閉じている
	 */
	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * CH切り替え
	 * 
	 * @param chType
	 */
	public void setChType(int chType) {
		// Any value outside 0..9 falls back to the first channel, e.g. 12 becomes CH_L10S.
		if(chType < CH_MIN_NUM || CH_MAX_NUM < chType) {
			chType = CH_L10S;
		}

		int iconId = chIconResId[chType];
		int nameId = chNameResId[chType];
		/** 未使用のCHは0なのでリターン */
		if(iconId == 0 || nameId == 0) {
			// For example setChType(4) leaves the top bar unchanged.
			return;
		}

		/** アイコン変更 **/
		topbar_icon.setImageResource(iconId);
		// Long titles get a smaller size; a 12-character name is drawn at 17dip, an 11-character
		// one at 20dip.
		if(getResources().getString(nameId).length() >= 12) {
			topbar_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
		} else {
			topbar_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		}
		topbar_title.setText(getResources().getString(nameId)); // タイトル変更

		// アニメーション
		Animation scaleAnim = new ModScaleAnim(0F, 1F, 0, DURATION);
		// The icon grows from zero to full size over 250 ms after each change.
		topbar_icon.startAnimation(scaleAnim);
	}

	/**
	 * 矢印を回転させる
	 * 
	 * @param opening true:開く向き , false:閉じる向き
	 */
	public void rotateArrow(boolean opening) {
        // アニメーション
        int startDegree = opening ? 0 : 180;
        // Opening turns the arrow from 0 to 180 degrees and closing turns it back, each starting
        // 100 ms late and easing out.
        int endDegree = opening ? 180 : 0;
        ModRotateAnim anim = new ModRotateAnim(startDegree, endDegree,
                START_OFFSET, DURATION, true);
        anim.setInterpolator(new DecelerateInterpolator());
        topbar_arrow.startAnimation(anim);
	}

	/**
	 * Must run before any method that touches these fields, since they stay null until then.
	 */
	private void find() {
		// topbar
		topbar = findViewById(R.id.topbar);
		topbar_title = findViewById(R.id.topbar_title);
		topbar_icon = findViewById(R.id.topbar_icon);
		topbar_arrow = findViewById(R.id.topbar_arrow);
		// selector
		cs_listview = findViewById(R.id.cs_listview);
		cs_bg = findViewById(R.id.cs_bg);
	}

	@SuppressWarnings("deprecation")
	public void init(int initCh, ChSelectorListener listener) {
		// find has to come first because setChType writes to topbar_icon and topbar_title.
		find();
		setChType(initCh);
		setChSelectorListener(listener);

		/** キャッシュを無効化 */
		cs_listview.setScrollingCacheEnabled(false);
		// The whole view's height at this moment becomes the slide distance, so the list starts
		// and ends fully above its resting place.
		csHeight = this.getHeight();
		// The list stays hidden until openSelector shows it.
		cs_listview.setVisibility(View.GONE);

		// 背景クリック
		cs_bg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The arrow only turns back when closeSelector actually started a transition.
				if(closeSelector()) {
					rotateArrow(false);
				}
			}
		});

		// トップバークリック
		topbar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(isOpen) {
					if(closeSelector()) {
						rotateArrow(false);
					}
				} else {
					if(openSelector()) {
						rotateArrow(true);
					}
				}
			}
		});
		topbar.setOnTouchListener(new OnTouchListener() {
			// Returning false lets the click listener still receive the tap; the touch handler
			// only swaps the pressed colour.
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action) {
					case MotionEvent.ACTION_DOWN:
						topbar.setBackgroundResource(R.color.lightnavy);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						topbar.setBackgroundResource(R.color.navy);
						break;
				}
				return false;
			}
		});

		if(cs_listview == null) {
			return;
		}

		List<ChSelectorInfo> list = new ArrayList<ChSelectorInfo>();
		for(int i = 0; i < chIdList.length; i++) {
			int chId = chIdList[i];
			/** Aboutと未使用のCHは表示しない */
			if(chId != CH_ABOUT && chIconResId[chId] != 0 && chNameResId[chId] != 0) {
				String chName = getResources().getString(chNameResId[chId]);
				list.add(new ChSelectorInfo(i, chName, chIconResId[chId]));
			}
		}

		CategorySelectorAdapter adapter = new CategorySelectorAdapter(con, R.layout.ch_selector_line, list);
		cs_listview.setAdapter(adapter);
		cs_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id) {
				// pos is the row position in the filtered list, not a CH_ value.
				onItemClickFunc(pos);
			}
		});
	}

	/**
	 * Cancels any earlier request first; nothing is sent when no akey is stored or it is empty.
	 */
	private void checkValidTm() {
		if(httpGetTask != null) {
			httpGetTask.cancel(true);
		}

		String akey = utilProf.getAkey();
		if(akey != null && !akey.equals("")) {
			String url = this.getResources().getString(R.string.api_login) + "?akey=" + akey;
			httpGetTask = new HttpGetTask(con, new HttpTaskBase.OnHttpTaskListener() {
				public void onStarted() {
				}
				// Failed responses are dropped without any callback.
				public void onFinished(HttpTaskBase.HttpTaskResult result, String res) {
					if(result != HttpTaskBase.HttpTaskResult.RES_OK) {
						return;
					}
					getValidTm(res);
				}
			});
			httpGetTask.execute(url);
		}
	}

	/**
	 * 有効期限を取得
	 * 
	 * @param res
	 * @return 有効期限
	 */
	private int getValidTm(String res) {
		// Returns valid_tm only when akey is non-empty and status is exactly OK; e.g. status NG or
		// unparsable JSON both give -1.
		try {
			JSONObject jobj = new JSONObject(res);

			String status = JsonUtil.getString(jobj, "status");
			String akey = JsonUtil.getString(jobj, "akey");
			int validTm = JsonUtil.getInt(jobj, "valid_tm");

			if(!isEmpty(akey) && isOK(status)) {
			} else {
				validTm = -1;
			}
			return validTm;
		} catch(Exception e) {
		}
		return -1;
	}

	/**
	 * 空文字かどうか
	 * 
	 * @param s
	 * @return true：空文字，false：something
	 */
	private boolean isEmpty(String s) {
		return (s == null || s.length() == 0);
	}

	/**
	 * 成功：OK かどうか
	 * 
	 * @param s
	 * @return true：OK，false：NG
	 */
	private boolean isOK(String s) {
		return (s != null && s.equals("OK"));
	}

	private void onItemClickFunc(int pos) {
		// Taps during an open or close animation are ignored.
		if(isAnimating) {
			return;
		}

		CategorySelectorAdapter adapter = (CategorySelectorAdapter) cs_listview.getAdapter();
		if(adapter == null) {
			return;
		}

		final ChSelectorInfo info = adapter.getItem(pos);
		if(info != null) {
			if(chSelectorListener != null) {
				// Posting lets the listener run after this click handling finishes, while the menu
				// is already starting to close.
				handler.post(new Runnable() {
					public void run() {
						chSelectorListener.onClicked(info.getChType());
					}
				});
			}
		}

		closeSelector();
		rotateArrow(false);
	}

	private void setChSelectorListener(ChSelectorListener listener) {
		this.chSelectorListener = listener;
	}

	/**
	 * セレクターを表示
	 * アニメーションあり
	 * 背景クリックする
	 * ＝背景が表示されている＝セレクターが表示されている
	 */
	private boolean openSelector() {
		// Returns false when a transition is running or the menu is already open, so callers know
		// not to turn the arrow.
		if(isAnimating || isOpen) {
			return false;
		} else {
			isAnimating = true;
		}

		/** background fade in */
		cs_bg.setVisibility(View.VISIBLE);
		cs_listview.setVisibility(View.VISIBLE);
		// The background fades in at once while the list slides down after the 100 ms offset.
		ModAlphaAnim mdAnim = new ModAlphaAnim(0F, 1F, 0, DURATION);
		cs_bg.startAnimation(mdAnim);

		/** selector translate */
		ModTranslateAnim anim = new ModTranslateAnim(0F, 0F, -csHeight, 0F,
			START_OFFSET, DURATION, new ModAnimListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					isOpen = true;
				}
			}
		);
		anim.setInterpolator(new DecelerateInterpolator());
		cs_listview.startAnimation(anim); // listviewをアニメーション

		// A login request is made on every opening.
		checkValidTm();

		return true;
	}

	public boolean closeSelector() {
		// Mirrors openSelector: returns false while animating or when already closed.
		if(isAnimating || !isOpen) {
			return false;
		} else {
			isAnimating = true;
		}

		// background fade out
		ModAlphaAnim mdAnim = new ModAlphaAnim(1F, 0F, START_OFFSET, DURATION);
		cs_bg.startAnimation(mdAnim);

		// listview translate
		ModTranslateAnim anim = new ModTranslateAnim(0F, 0F, 0F, -csHeight,
			START_OFFSET, DURATION, new ModAnimListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Views are hidden only when the slide ends, so the slide-out stays visible,
					// and only then can a new transition start.
					cs_bg.setVisibility(View.GONE);
					cs_listview.setVisibility(View.GONE);
					isAnimating = false;
					isOpen = false;
				}
			}
		);
		anim.setInterpolator(new DecelerateInterpolator());
		cs_listview.startAnimation(anim);

		return true;
	}

	/**
	 * Builds rows from ChSelectorInfo items, reusing recycled rows when the list supplies them.
	 */
	public class CategorySelectorAdapter extends ArrayAdapter<ChSelectorInfo> {
		private LayoutInflater inflater = null;
		private int resId;

		public CategorySelectorAdapter(Context con, int resId, List<ChSelectorInfo> list) {
			super(con, resId, list);
			this.resId = resId;
			inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			// pos : 0-
			ChSelectorLine csLine = (ChSelectorLine) convertView;
			if(csLine == null) {
				// The row's constructor runs before its children are inflated, so init is called
				// again here to bind icon and label.
				csLine = (ChSelectorLine) inflater.inflate(resId, null);
				csLine.init();	// FIXME: find...処理しているので重い

			}

			ChSelectorInfo chselectInfo = getItem(pos);
			if(chselectInfo != null) {
				csLine.setIcon(chselectInfo.getChIcon()); // Drawableをセット
				String chName = chselectInfo.getChName();
				// Names of 12 characters or more get a 17dip label; shorter ones keep the layout's
				// size.
				if(chName.length() >= 12) {
					csLine.setLabel(chName, 17);
				} else {
					csLine.setLabel(chName);
				}
			}
			return csLine;
		}
	}
}
