/*
 * Holds fixed lookup tables for an earthquake alert app: audio clips for seismic intensity codes
 * and for countdown seconds, map label positions and images for each area, and code-to-label maps
 * for settings screens. One eagerly created instance is shared through getInstance. Every table is
 * filled in field initializers, so nothing has to be called first. The two area arrays and the
 * area-name map share one numbering, so the same index picks the same area in each. Array lookups
 * index directly, while the map lookups return null when a key is absent.
 */
package com.renvanix.l10s.common;

import android.graphics.PointF;

import com.renvanix.l10s.R;

import java.util.HashMap;

/*
 *
 * 使用するデータのリスト
 *
 */
public class ListData {
	
	/**
	 * Built when the class is first loaded, so every table below already exists before getInstance
	 * can return it.
	 */
	private static ListData instance = new ListData();
	public static ListData getInstance() {
		return instance;
	}
	
	// 音声ファイルリスト(震度用)
	public final MediaScale[] mediaScale	= {
												new MediaScale("--",R.raw.up_to_cancel),
												new MediaScale("98",R.raw.up_to_unknown),
												new MediaScale("//",R.raw.up_to_unknown),
												new MediaScale("99",R.raw.up_to_1less),
												new MediaScale("01",R.raw.up_to_1),
												new MediaScale("02",R.raw.up_to_2),
												new MediaScale("03",R.raw.up_to_3),
												new MediaScale("04",R.raw.up_to_4),
												new MediaScale("5-",R.raw.up_to_5minus),
												new MediaScale("5+",R.raw.up_to_5plus),
												new MediaScale("6-",R.raw.up_to_6minus),
												new MediaScale("6+",R.raw.up_to_6plus),
												new MediaScale("07",R.raw.up_to_7),
												// 訓練用
												new MediaScale("T--",R.raw.training_cancel),
												new MediaScale("T98",R.raw.training_unknown),
												new MediaScale("T//",R.raw.training_unknown),
												new MediaScale("T99",R.raw.training_1less),
												new MediaScale("T01",R.raw.training_1),
												new MediaScale("T02",R.raw.training_2),
												new MediaScale("T03",R.raw.training_3),
												new MediaScale("T04",R.raw.training_4),
												new MediaScale("T5-",R.raw.training_5minus),
												new MediaScale("T5+",R.raw.training_5plus),
												new MediaScale("T6-",R.raw.training_6minus),
												new MediaScale("T6+",R.raw.training_6plus),
												new MediaScale("T07",R.raw.training_7)	};

	// 音声ファイルリスト(カウントダウン用) 残り秒数と音声の対応
    public final MediaCount[] mediaCount	= {
                                                new MediaCount(0,R.raw.countdown_00),
                                                new MediaCount(1,R.raw.countdown_01),
                                                new MediaCount(2,R.raw.countdown_02),
                                                new MediaCount(3,R.raw.countdown_03),
                                                new MediaCount(4,R.raw.countdown_04),
                                                new MediaCount(5,R.raw.countdown_05),
                                                new MediaCount(6,R.raw.countdown_06),
                                                new MediaCount(7,R.raw.countdown_07),
                                                new MediaCount(8,R.raw.countdown_08),
                                                new MediaCount(9,R.raw.countdown_09),
                                                new MediaCount(10,R.raw.countdown_10),
                                                new MediaCount(20,R.raw.countdown_20),
                                                new MediaCount(30,R.raw.countdown_30),
                                                new MediaCount(40,R.raw.countdown_40),
                                                new MediaCount(50,R.raw.countdown_50),
                                                new MediaCount(60,R.raw.countdown_60),
                                                new MediaCount(120,R.raw.countdown_120),
                                                new MediaCount(180,R.raw.countdown_180),
                                             };
    /**
     * Inner (non-static) class, so each instance needs an enclosing ListData; that is why the
     * table entries are built in instance field initializers. count is a number of remaining
     * seconds and media a raw resource id. The table covers only 0 to 10, then 20 to 60 in steps
     * of ten, then 120 and 180, so a value such as 15 has no entry.
     */
    public class MediaCount {
        public final int count;
        public final int media;
        public MediaCount(int count,int media){this.count=count;this.media=media;}
    }
	/**
	 * Pairs an intensity code with a raw audio resource id. In mediaScale the codes are strings
	 * such as "5-" or "07", and the training entries repeat each code with a leading T, so "T5-"
	 * selects training_5minus instead of up_to_5minus. "98" and "//", and their T forms, share one
	 * clip each.
	 */
	public class MediaScale {
		public final String scale;
		public final int media;
		public MediaScale(String scale,int media){this.scale=scale;this.media=media;}
	}
	
	// 都道府県標名の座標
    private final PointF area_margin[] = {
			new PointF(472F,168F),	// 道北（北海道）
			new PointF(446F,227F),	// 道南（北海道）
			new PointF(499F,157F),	// 道東（北海道）
			new PointF(453F,202F),	// 道央（北海道）
			new PointF(453F,263F),	// 青森
			new PointF(450F,289F),	// 秋田
			new PointF(469F,289F),	// 岩手
			new PointF(461F,326F),	// 宮城
			new PointF(446F,323F),	// 山形
			new PointF(440F,350F),	// 福島
			new PointF(449F,377F),	// 茨城
			new PointF(442F,371F),	// 栃木
			new PointF(423F,373F),	// 群馬
			new PointF(428F,393F),	// 埼玉
			new PointF(434F,402F),	// 東京
			new PointF(437F,430F),	// 伊豆諸島（東京）
			new PointF(451F,397F),	// 千葉
			new PointF(434F,407F),	// 神奈川
			new PointF(399F,374F),	// 長野
			new PointF(418F,402F),	// 山梨
			new PointF(406F,406F),	// 静岡
			new PointF(387F,412F),	// 愛知
			new PointF(379F,386F),	// 岐阜
			new PointF(367F,416F),	// 三重
			new PointF(409F,335F),	// 新潟
			new PointF(391F,373F),	// 富山
			new PointF(380F,360F),	// 石川
			new PointF(362F,388F),	// 福井
			new PointF(368F,404F),	// 滋賀
			new PointF(350F,401F),	// 京都
			new PointF(354F,419F),	// 大阪
			new PointF(336F,402F),	// 兵庫
			new PointF(361F,427F),	// 奈良
			new PointF(351F,437F),	// 和歌山
			new PointF(316F,408F),	// 岡山
			new PointF(288F,412F),	// 広島
			new PointF(281F,382F),	// 島根
			new PointF(313F,403F),	// 鳥取
			new PointF(321F,438F),	// 徳島
			new PointF(320F,430F),	// 香川
			new PointF(284F,436F),	// 愛媛
			new PointF(295F,445F),	// 高知
			new PointF(262F,420F),	// 山口
			new PointF(242F,435F),	// 福岡
			new PointF(257F,444F),	// 大分
			new PointF(207F,411F),	// 長崎
			new PointF(234F,442F),	// 佐賀
			new PointF(235F,436F),	// 熊本
			new PointF(250F,466F),	// 宮崎
			new PointF(173F,480F),	// 鹿児島
			new PointF(21F,603F),	// 沖縄
			new PointF(489F,633F),	// 小笠原
	};

	// 都道府県標名の対応画像
	private final int image_res[] = {
			R.drawable.dohoku, R.drawable.donan, R.drawable.doto, R.drawable.doo,
			R.drawable.aomori, R.drawable.akita, R.drawable.iwate, R.drawable.miyagi,
			R.drawable.yamagata, R.drawable.fukushima, R.drawable.ibaraki, R.drawable.tochigi,
			R.drawable.gunma, R.drawable.saitama, R.drawable.tokyo, R.drawable.izu,
			R.drawable.chiba, R.drawable.kanagawa, R.drawable.nagano, R.drawable.yamanashi,
			R.drawable.shizuoka, R.drawable.aichi, R.drawable.gifu, R.drawable.mie,
			R.drawable.niigata, R.drawable.toyama, R.drawable.ishikawa, R.drawable.fukui,
			R.drawable.shiga, R.drawable.kyoto, R.drawable.osaka, R.drawable.hyogo,
			R.drawable.nara, R.drawable.wakayama, R.drawable.okayama, R.drawable.hiroshima,
			R.drawable.shimane, R.drawable.tottori, R.drawable.tokushima, R.drawable.kagawa,
			R.drawable.ehime, R.drawable.kochi, R.drawable.yamaguchi, R.drawable.fukuoka,
			R.drawable.oita, R.drawable.nagasaki, R.drawable.saga, R.drawable.kumamoto,
			R.drawable.miyazaki, R.drawable.kagoshima, R.drawable.okinawa, R.drawable.ogasawara
	};
	
	/**
	 * Returns the label position for area number no, from 0 (the first Hokkaido area) to 51
	 * (Ogasawara); any other value throws ArrayIndexOutOfBoundsException. The PointF returned is
	 * the table's own object, so changing its x or y changes it for every later caller.
	 */
	public PointF getMargin(int no){
		return area_margin[no];
	}

	/**
	 * Uses the same numbering as getMargin: for example, no 14 gives R.drawable.tokyo, and
	 * getMargin(14) gives (434, 402). Out-of-range numbers throw in the same way.
	 */
	public  int getResId(int no){
		return image_res[no];
	}

	
	// 地域名を記載したHashMap----------------------------------------------------------------------------------------------
    // 番号から都道府県名へ変換するテーブル
	private final HashMap<String,String> hashMapPref = new HashMap<String,String>(){
		// Required because the anonymous HashMap subclass is Serializable; the block after it is
		// an instance initializer that fills the map when the field is created.
		private static final long serialVersionUID = 1L;
		{
	        // Keys are decimal area numbers written as strings and match the array indexes above.
	        // The list stops at "50", so area 51 has a margin and an image but no name here.
	        put("0","道北（北海道）");
	        put("1","道南（北海道）");
	        put("2","道東（北海道）");
	        put("3","道央（北海道）");
	        put("4","青森");
	        put("5","秋田");
	        put("6","岩手");
	        put("7","宮城");
	        put("8","山形");
	        put("9","福島");
	        put("10","茨城");
	        put("11","栃木");
	        put("12","群馬");
	        put("13","埼玉");
	        put("14","東京");
	        put("15","伊豆諸島（東京）");
	        put("16","千葉");
	        put("17","神奈川");
	        put("18","長野");
	        put("19","山梨");
	        put("20","静岡");
	        put("21","愛知");
	        put("22","岐阜");
	        put("23","三重");
	        put("24","新潟");
	        put("25","富山");
	        put("26","石川");
	        put("27","福井");
	        put("28","滋賀");
	        put("29","京都");
	        put("30","大阪");
	        put("31","兵庫");
	        put("32","奈良");
	        put("33","和歌山");
	        put("34","岡山");
	        put("35","広島");
	        put("36","島根");
	        put("37","鳥取");
	        put("38","徳島");
	        put("39","香川");
	        put("40","愛媛");
	        put("41","高知");
	        put("42","山口");
	        put("43","福岡");
	        put("44","大分");
	        put("45","長崎");
	        put("46","佐賀");
	        put("47","熊本");
	        put("48","宮崎");
	        put("49","鹿児島");
	        put("50","沖縄");
		}
	};
	
	/**
	 * Returns the name only on an exact key match and null for a null or absent key; "05" or " 5"
	 * return null because no padding or trimming is done.
	 */
	public String getPref( String key ){
		if(hashMapPref==null) {
	    	return null;
	    } else if(key==null) {
	    	return null;
		} else if(!hashMapPref.containsKey(key)) {
	    	return null;
		} else {
			return hashMapPref.get(key);
		}
	}
	
	private final HashMap<String,String> hashMapScale = new HashMap<String,String>(){
		private static final long serialVersionUID = 1L;
		{
	        // Labels for a minimum-intensity filter, keyed by choice position rather than by
	        // intensity. "0" means receive all and "10" means receive none. Because the split
	        // levels shift the numbering, "6" gives "5 strong or above" and "9" gives "7 or
	        // above".
	        put("0","すべて受信");
	        put("1","１以上");
	        put("2","２以上");
	        put("3","３以上");
	        put("4","４以上");
	        put("5","５弱以上");
	        put("6","５強以上");
	        put("7","６弱以上");
	        put("8","６強以上");
	        put("9","７以上");
	        put("10","受信しない");
		}
	};
	
	/**
	 * Same lookup pattern as getPref: null for a null key or an unknown key such as "11",
	 * otherwise the label.
	 */
	public String getScale( String key ){
		if(hashMapScale==null) {
	    	return null;
	    } else if(key==null) {
	    	return null;
		} else if(!hashMapScale.containsKey(key)) {
	    	return null;
		} else {
			return hashMapScale.get(key);
		}
	}
	
	private final HashMap<String,String> hashMapMagnitude = new HashMap<String,String>(){
		private static final long serialVersionUID = 1L;
		{
	        // Minimum-magnitude choices, again keyed by position: "0" receives all and "8"
	        // receives none. In between, the key is one less than the magnitude shown, so "3"
	        // gives "4 or above".
	        put("0","すべて受信");
	        put("1","２以上");
	        put("2","３以上");
	        put("3","４以上");
	        put("4","５以上");
	        put("5","６以上");
	        put("6","７以上");
	        put("7","８以上");
	        put("8","受信しない");
		}
	};
	
	public String getMagnitude( String key ){
		if(hashMapMagnitude==null) {
	    	return null;
	    } else if(key==null) {
	    	return null;
		} else if(!hashMapMagnitude.containsKey(key)) {
	    	return null;
		} else {
			return hashMapMagnitude.get(key);
		}
	}
	
	/**
	 * Unlike the maps above, the keys here are intensity values written as numbers, with half
	 * steps for the split levels: "5.5" gives "5 strong or above" and "6.5" gives "6 strong or
	 * above". There is no receive-all or receive-none entry, and "5.0" does not match "5".
	 */
	private final HashMap<String,String> hashMapWarningScale = new HashMap<String,String>(){
		private static final long serialVersionUID = 1L;
		{
	        put("1","１以上");
	        put("2","２以上");
	        put("3","３以上");
	        put("4","４以上");
	        put("5","５弱以上");
	        put("5.5","５強以上");
	        put("6","６弱以上");
	        put("6.5","６強以上");
	        put("7","７以上");
		}
	};
	
	public String getWarningScale( String key ){
		if(hashMapWarningScale==null) {
	    	return null;
	    } else if(key==null) {
	    	return null;
		} else if(!hashMapWarningScale.containsKey(key)) {
	    	return null;
		} else {
			return hashMapWarningScale.get(key);
		}
	}
	
	/**
	 * Volume levels 0 to 10 mapped to full-width digit labels for display.
	 */
	private final HashMap<String,String> hashMapVolume = new HashMap<String,String>(){
		private static final long serialVersionUID = 1L;
		{
	        put("0","０");
	        put("1","１");
	        put("2","２");
	        put("3","３");
	        put("4","４");
	        put("5","５");
	        put("6","６");
	        put("7","７");
	        put("8","８");
	        put("9","９");
	        put("10","１０");
		}
	};
	
	public String getVolume( String key ){
		if(hashMapVolume==null) {
	    	return null;
	    } else if(key==null) {
	    	return null;
		} else if(!hashMapVolume.containsKey(key)) {
	    	return null;
		} else {
			return hashMapVolume.get(key);
		}
	}

	private final HashMap<String, String> hashMapTrainingScale = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
	    {
	    	// Keys are the same intensity codes as mediaScale without the T prefix; for example,
	    	// "6-" gives "intensity 6 weak". There is no "--" or "//" entry, so those codes return
	    	// null here.
	    	put("99", "震度１未満");
	        put("01", "震度１");
	        put("02", "震度２");
	        put("03", "震度３");
	        put("04", "震度４");
	        put("5-", "震度５弱");
	        put("5+", "震度５強");
	        put("6-", "震度６弱");
	        put("6+", "震度６強");
	        put("07", "震度７");
	        put("98", "震度不明");
	    }
	};
	
	public String getTrainingScale( String key ){
		if(hashMapTrainingScale==null) {
	    	return null;
	    } else if(key==null) {
	    	return null;
		} else if(!hashMapTrainingScale.containsKey(key)) {
	    	return null;
		} else {
			return hashMapTrainingScale.get(key);
		}
	}
	
	private final HashMap<String, String> hashMapTrainingSecond = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
	    {
	        // Only three remaining-time choices exist, 10, 30 and 60 seconds, and each has a
	        // countdown clip in mediaCount.
	        put("10", "１０秒後");
	        put("30", "３０秒後");
	        put("60", "６０秒後");
	    }
	};
	
	/**
	 * Any other value, such as "20", returns null.
	 */
	public String getTrainingSecond( String key ){
		if(hashMapTrainingSecond==null) {
	    	return null;
	    } else if(key==null) {
	    	return null;
		} else if(!hashMapTrainingSecond.containsKey(key)) {
	    	return null;
		} else {
			return hashMapTrainingSecond.get(key);
		}
	}

}
