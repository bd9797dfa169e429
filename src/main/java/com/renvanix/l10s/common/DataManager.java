/*
 * Holds the one shared earthquake record for the app. setQuakeInfo parses a whitespace-separated
 * telegram and setQuakeInfoFromGCM takes pushed field values; both store results in instance
 * fields and then call calcEstimateValue. calcEstimateValue uses the home point from the stored
 * profile and the two lazily read tables to derive an estimated intensity code and an arrival
 * time. setHttpDate records the offset between the device clock and a server time, so getCountDown
 * can report seconds left against corrected time. Screens read every value through getters on the
 * single instance, and errors are signalled through the handler set by setHandler.
 */
package com.renvanix.l10s.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renvanix.l10s.R;
import com.renvanix.l10s.activity.MainActivity;
import com.renvanix.l10s.model.PointArea;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class DataManager {

		private static final String TAG = DataManager.class.getSimpleName();

	/**
	 * One area entry from the EBI block of a telegram, kept as raw strings; being a non-static
	 * inner class, it can only be built through a DataManager instance, as setQuakeInfo does.
	 */
	public class EbiInfo {
		public String cdLocal;
		public String SMaxScale;
		public String tYskSydo;
		public String cdYSKSydo;
		private EbiInfo(String cd, String scale, String sydo, String cdSydo) {
			this.SMaxScale = "";
			this.tYskSydo = "";
			this.cdYSKSydo = "";
			this.cdLocal = cd;
			// Keeps only the characters at indices 1 and 2 of the scale token, so the token needs
			// at least three characters; setQuakeInfo passes only five-character tokens, e.g.
			// abcde keeps bc.
			this.SMaxScale = scale.substring(1, 1 + 2);
			this.tYskSydo = sydo;
			this.cdYSKSydo = cdSydo;
		}
	}			

	/**
	 * Created eagerly when the class loads; setContext must be called before parsing, since the
	 * parsers read the profile and string resources through the context.
	 */
	private static DataManager instance = new DataManager();
	private UtilProf utilProf = null;
	/**
	 * Parses a 12-digit yyMMddHHmmss token after "20" has been prefixed to it, in Japan time, as
	 * telegrams and pushes give it.
	 */
	private static final SimpleDateFormat JAPAN_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
	static { JAPAN_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo")); }
	/**
	 * Static, so a loaded table survives across uses; travel_2001 below is per instance, but there
	 * is only the single instance.
	 */
	private static Estimate_eq estimate_eq = null;

	private Handler handler = null;
	private Context context = null;

	/**
	 * Epoch milliseconds of the quake; calcEstimateValue sets it and falls back to the time of the
	 * call when the stored occurrence time does not parse.
	 */
	private long quake_time=0l;
	/**
	 * Epoch milliseconds of the estimated arrival (quake time plus the travel table's S time);
	 * setUnknown leaves it unchanged.
	 */
	private long arrival_time=0l;
	/**
	 * Device clock minus corrected server time in milliseconds, set by setHttpDate and subtracted
	 * from the current time in getCountDown.
	 */
	private long time_error=0l;
	private String cdDnbnShbt = "";		//地震発表区分
	private String cdKnrnShbt = "";		//情報区分
	private Long dtAnnounced = null;		//発表日時
	private String dtQuakeKnc = "";		//発生日時
	private String quakeCenter = "";	//震源地
	private float fLatitude = 0;		//緯度
	private float fLongitude = 0;		//経度
	private String magnitude = "";		//マグニチュード
	private float fMagnitude = 0;		//float型のマグニチュード
	private String depth = "";			//深さ
	private String maxscale = "";		//最大震度
	private String estscale = "";		//推定震度
	private long countdown = 0;			//カウントダウン(秒)
	private String DstQuake = "";		//地震発生年
	private String TstQuake = "";		//地震発生時刻
	private String NDnmSkbQuake = "";	//地震名称
	private String ErrMassage = "";		//エラーメッセージ
	private float HomeLat = 0;  		//Home緯度
	private float HomeLon = 0;  		//Home経度
	private String HomeName = "";		//Home地点名

	private boolean isMainactivityActive = false;
	private boolean isMainactivityAlive = false;

	/**
	 * Added to the parsed server time in setHttpDate before the clock offset is taken.
	 */
	private static final long DELIVERY_TIME_MSEC = 500;	//(msec)

	private Travel_2001 travel_2001=null;
	/**
	 * Cleared and refilled in place by setQuakeInfo, so the list handed out by getEbiArray changes
	 * with every parse.
	 */
	private ArrayList<EbiInfo> ebiArray = new ArrayList<EbiInfo>();

	/**
	 * Maps month abbreviations to Calendar's zero-based month numbers for setHttpDate.
	 */
	static final HashMap<String,Integer> monthIndex = new HashMap<String,Integer>(){
		private static final long serialVersionUID = 1l;
		{
			put("Jan", 0);
			put("Feb", 1);
			put("Mar", 2);
			put("Apr", 3);
			put("May", 4);
			put("Jun", 5);
			put("Jul", 6);
			put("Aug", 7);
			put("Sep", 8);
			put("Oct", 9);
			put("Nov", 10);
			put("Dec", 11);
		}
	};

	public static DataManager getInstance() {
		return instance;
	}

	/**
	 * Also builds the profile reader that setHome and setQuakeInfoFromGCM use for the stored home
	 * settings.
	 */
	public void setContext(Context context) {
		this.context = context;
		utilProf = new UtilProf(context);
	}
	
	/**
	 * Both tables are loaded lazily and shared statically. Returns false on the first read that
	 * fails, and that table is read again on the next call. calcEstimateValue needs both tables
	 * before it runs.
	 */
	public boolean readTable() {

		if(estimate_eq == null) {
			estimate_eq = new Estimate_eq(context);
			if(!estimate_eq.read_ARV()) {
				estimate_eq = null;
				return false;
			}
		}
		
		if(travel_2001 == null) {
			travel_2001 = new Travel_2001(context);
			if(!travel_2001.read_travel_tbl()) {
				travel_2001 = null;
				return false;
			}
		}
		
		return true;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Sets the home point used by calcEstimateValue. With automatic location on, the stored
	 * latitude and longitude strings are parsed as floats, so they must hold numbers; otherwise
	 * the stored area code goes through getLatLon, which yields 0/0 for an unknown code.
	 */
	public void setHome() {
		float dat[] = new float[2];
		if(utilProf == null) {
			utilProf = new UtilProf(context);
		}
		boolean AutoGPS = utilProf.getAutoGPS();
		String homename = utilProf.getPointName();
		String homecode = utilProf.getPref();
		String lat = utilProf.getLat();
		String lon = utilProf.getLon();
		if (AutoGPS) {
			HomeLat = Float.parseFloat(lat);
			HomeLon = Float.parseFloat(lon);
			DebugLog.e("HomeAuto");
			DebugLog.e(String.format("HomeManual[%s/%s]", lat, lon));

		} else {
			dat = getLatLon(homecode);
			HomeLat = dat[0];
			HomeLon = dat[1];
			DebugLog.e(String.format("HomeManual[%f/%f]", HomeLat, dat[1]));
		}

		if (AutoGPS) {
			// Auto mode uses a fixed current-location label instead of the stored point name.
			HomeName = "現在地";
			DebugLog.e("HomeAuto");
		} else {
			HomeName = homename;
			DebugLog.e("HomeName:" + HomeName);
		}
	}

	/**
	 * Puts glue between items, e.g. [a, b] with a space gives "a b"; an empty list gives an empty
	 * string.
	 */
	private String join(String glue, ArrayList<String> array){
		StringBuffer sb = new StringBuffer("");
		for(int i = 0; i < array.size(); i++){
			if(i != 0)
				sb.append(glue);
			sb.append(array.get(i));
		}
		return sb.toString();
	}

	/**
	 * 既に受信されたメッセージから地震情報を取り出します。
	 * @param messages
	 */
	@SuppressLint("DefaultLocale")
	public void setQuakeInfo(ArrayList<String> messages) {
		// Runs before the token check, so the home point is refreshed even when the telegram is
		// rejected.
		setHome();
		float depth=0;
		boolean bUnknownValue = false;	//震源位置不明フラグ for JTTS EEW
		boolean bUnknownDepth = false;	//深さ不明フラグ for JTTS EEW
		boolean bUnknownMag = false;	//マグニチュード不明フラグ for JTTS EEW

		// Messages are joined with spaces and split on any whitespace run, so fields may span
		// messages; text starting with whitespace yields an empty first token and shifts every
		// index below by one.
		String[] tokens = join(" ",messages).split("[ \t\n\r]+");
		int num = tokens.length;
		// Returning here leaves every stored field, the EBI list included, as the previous
		// telegram left it.
		if (num < 16) {
			return;		// データ数が不正（16個未満の場合は明らかにおかしい）
		}
		//	各項目のインデックス
		//	０：地震発表区分コード
		//	２：情報区分
		//	３：発表日時	yymmddhhmmss
		//	５：地震発生日時	yymmddhhmmss
		//	６：地震名称コード
		//	１０：震源地コード
		//	１１：北緯コード（欠測は///）
		//	１２：東経コード（欠測は////）
		//	１３：震源の深さコード（欠測は///）
		//	１４：マグニチュードコード（欠測は//）
		//	１５：最大震度コード（欠測は//、推定不能は“98”）
		//	１６以降："EBI" の後に 地域コード、地域ごとの最大予測震度、主要動到達予測時刻、地域コード2 の繰り返し

		if ((tokens[0] != null) && (tokens[0].length() == 2)) {
			// Each field below is replaced only when its token has the expected length; a token of
			// another length keeps the previous telegram's value.
			cdDnbnShbt = tokens[0];
		}

		if ((tokens[2] != null) && (tokens[2].length() == 2)) {
			cdKnrnShbt = tokens[2];
		}

		if ((tokens[3] != null) && (tokens[3].length() == 12)) {
			try {
				// "20" is prefixed to the two-digit year, and the result is read in Japan time; a
				// token that fails to parse or has the wrong length sets the announcement time to
				// null.
				dtAnnounced = JAPAN_TIME_FORMAT.parse("20" + tokens[3]).getTime();
			} catch (ParseException e) {
				dtAnnounced = null;
			}
		} else {
			dtAnnounced = null;
		} 

		if ((tokens[5] != null) && (tokens[5].length() == 12)) {
			if (tokens[5].indexOf("/") < 0) {
				dtQuakeKnc = tokens[5];
			} else {
				// An occurrence time containing "/" falls back to the announcement token, which
				// must then also have 12 characters for the substrings below.
				dtQuakeKnc = tokens[3];
			}

			// Splits yyMMddHHmmss into a date with a four-digit year and an HHmmss time.
			DstQuake = "20" +  dtQuakeKnc.substring(0, 6);
			TstQuake =  dtQuakeKnc.substring(6, 12);
		}

		if ((tokens[6] != null) && (tokens[6].length() == 16)) {
			NDnmSkbQuake = tokens[6];
		}

		if ((tokens[10] != null) && (tokens[10].length() == 3)) {
			quakeCenter = tokens[10];
		}

		if ((tokens[11] != null) && (tokens[11].length() == 4)) {
			if ((tokens[11].endsWith("///"))) {
				bUnknownValue = true;
			} else {
				// Drops the first character and reads the rest in tenths of a degree, e.g. a token
				// ending in 356 gives 35.6; a missing value keeps the old latitude and marks the
				// centre unknown.
				fLatitude = Float.parseFloat(tokens[11].substring(1)) / 10F;
			}
		}

		if ((tokens[12] != null) && (tokens[12].length() == 5)) {
			if ((tokens[12].endsWith("////"))) {
				bUnknownValue = true;
			} else {
				// Same scaling with four digits, e.g. 1397 gives 139.7.
				fLongitude = Float.parseFloat(tokens[12].substring(1)) / 10F;
			}
		}

		if ((tokens[13] != null) && (tokens[13].length() == 3)) {
			if(!tokens[13].equals("///")) {
				// The local float feeds the estimate, while the field keeps display text, e.g.
				// "010" gives 10.0 and "10km"; a token of another length leaves the local at 0
				// without marking depth unknown.
				depth = Float.parseFloat(tokens[13]);
				this.depth = String.format("%dkm", Integer.parseInt(tokens[13], 10));
			} else {
				this.depth = context.getString(R.string.label_unknown);
				bUnknownDepth = true;
			}
		}

		if ((tokens[14] != null) && (tokens[14].length() == 2)) {
			if(tokens[14].equals("//")){
				magnitude = context.getString(R.string.label_unknown);
				fMagnitude = 0;
				bUnknownMag = true;
			} else {
				// Reads tenths, e.g. "65" gives 6.5 and "M6.5".
				fMagnitude = Float.parseFloat(tokens[14]) / 10F;
				magnitude = String.format("M%.1f", fMagnitude);
			}
		}

		if ((tokens[15] != null) && (tokens[15].length() == 2)) {
			if(tokens[15].equals("//")){
				// A missing maximum is stored as "98", the same code setUnknown uses for the
				// estimate.
				maxscale = "98";
			} else {
				maxscale = tokens[15];
			}
		}

		Boolean bEBI = false;
		int idx = 16;
		// Searches from index 16 for the EBI marker, stopping at an empty token or one starting
		// with 9999.
		for( ; idx < num; ++idx){
			if(tokens[idx] == null || tokens[idx].isEmpty() || tokens[idx].startsWith("9999"))
				break;
			if(tokens[idx].equals("EBI")){
				bEBI = true;
				break;
			}
		}
		// Cleared even when no marker is found, so a telegram without EBI leaves an empty list.
		ebiArray.clear();
		if( bEBI ) {
			int ofs = idx + 1;
			// Reads groups of four; ofs + 3 < num keeps the whole group in range, and the first
			// group whose lengths are not 3, 5, 6 and 2 ends the list.
			for( ; ofs + 3 < num; ofs += 4) {
				if(tokens[ofs + 0].length() != 3)
					break;
				if(tokens[ofs + 1].length() != 5)
					break;
				if(tokens[ofs + 2].length() != 6)
					break;
				if(tokens[ofs + 3].length() != 2)
					break;
				if(tokens[ofs + 0].startsWith("9999"))
					break;
				ebiArray.add(new EbiInfo(tokens[ofs], tokens[ofs+1], tokens[ofs+2], tokens[ofs+3]));
			}
		}	
		// Passes the local numeric depth, not the display string held in the field.
		calcEstimateValue(depth, bUnknownValue, bUnknownDepth, bUnknownMag);
	}
	
	/**
	 * Unlike setQuakeInfo, lat/lon arrive as decimal degrees and are parsed without scaling, and
	 * the occurrence time as yyyyMMddHHmmss.
	 */
	@SuppressLint("DefaultLocale")
	public void setQuakeInfoFromGCM( String depthCD,
										String lat,
										String lon,
										String magCD,
										String maxscale,
										String date ) {
		boolean bUnknownValue = false;	//震源位置不明フラグ for JTTS EEW
		boolean bUnknownDepth;	//深さ不明フラグ for JTTS EEW
		boolean bUnknownMag;	//マグニチュード不明フラグ for JTTS EEW
		float depth = 0.0f;
		float magJ = 0.0f;
		
		if(utilProf == null) {
			utilProf = new UtilProf(context);
		}
		
		// Repeats setHome's home-point logic but leaves HomeName unchanged.
		boolean AutoGPS = utilProf.getAutoGPS();
		String homecode = utilProf.getPref();
		String storedLat = utilProf.getLat();
		String storedLon = utilProf.getLon();
		
		// The result is not checked here; calcEstimateValue calls readTable again and marks the
		// estimate unknown if a table is still missing.
		readTable();
		
		float dat[] = new float[2];

		if (AutoGPS) {
			HomeLat = Float.parseFloat(storedLat);
			HomeLon = Float.parseFloat(storedLon);
			DebugLog.e("HomeAuto");
			DebugLog.e(String.format("HomeManual[%s/%s]", storedLat, storedLon));

		} else {
			dat = getLatLon(homecode);
			HomeLat = dat[0];
			HomeLon = dat[1];
			DebugLog.e(String.format("HomeManual[%f/%f]", HomeLat, dat[1]));
		}		

		{
			if (lat != null) {
				if (lat.endsWith("///")) {
					bUnknownValue = true;
				} else {
					fLatitude = Float.parseFloat(lat);
				} 
			} 

			if(lon != null){
				if ((lon.endsWith("////"))) {
					bUnknownValue = true;
				} else {
					fLongitude = Float.parseFloat(lon);
				}
			}

			if(depthCD != null) {
				depth = Float.parseFloat(depthCD);
				// A depth of zero or less, or a null value, counts as unknown.
				bUnknownDepth = depth <= 0.0f ? true : false;
			} else {
				bUnknownDepth = true;
			}

			if(magCD != null) {
				magJ = Float.parseFloat(magCD);
				fMagnitude = magJ;
				// A null magnitude keeps the previous fMagnitude, which the line below still
				// formats into the text.
				bUnknownMag = magJ <= 0.0f ? true : false;
			} else {
				bUnknownMag = true;
			}

			magnitude = String.format("M%.1f", fMagnitude);
			this.maxscale = maxscale;
			// Drops the century, so a 14-character yyyyMMddHHmmss becomes yyMMddHHmmss for
			// calcEstimateValue, which prefixes "20" again; any other length gives an empty
			// string, and the quake time falls back to the current time. DstQuake and TstQuake are
			// not updated here.
			dtQuakeKnc = (date != null && date.length() == 14) ? date.substring(2) : "";

			DebugLog.e("DataManager ::: maxscale = " + this.maxscale + depth + " " + bUnknownValue + " " + bUnknownDepth + " " + bUnknownMag);

			calcEstimateValue(depth, bUnknownValue, bUnknownDepth, bUnknownMag);
		}
	}

	/**
	 * Computes the estimate for the home point from the stored centre and magnitude. Unknown
	 * inputs are checked in order: centre or tables, then depth, then magnitude. Each sets the
	 * estimate to "98" and returns, and only the full path updates arrival_time.
	 */
	@SuppressLint("DefaultLocale")
	public void calcEstimateValue(float depth, boolean bUnknownValue, boolean bUnknownDepth, boolean bUnknownMag) {

		float homeLon = HomeLon;
		float homeLat = HomeLat;
		float epiLon = fLongitude;
		float epiLat = fLatitude;
		float epiMag = fMagnitude;
		
		// This default stays when "20" plus the stored occurrence time does not parse, e.g. when
		// that time is empty.
		quake_time = System.currentTimeMillis();
		try {
			this.quake_time = JAPAN_TIME_FORMAT.parse("20" + this.dtQuakeKnc).getTime();
		} catch (ParseException e) {
		}
		
		DebugLog.e("calcEstimateValue ::: maxscale = " + this.maxscale + depth + " " + bUnknownValue + " " + bUnknownDepth + " " + bUnknownMag);

		// 震度推定・到達時刻計算
		// Without both tables (readTable loads any that is missing) the estimate is unknown too.
		if( bUnknownValue || !readTable() ){
			setUnknown();
			DebugLog.d("DataManager:Can not calc estimate shindo: Unknown Center Lonlat");
			return;
		}
		DebugLog.d("Lon/Lat:Home: "+String.valueOf(HomeLon)+" / "+String.valueOf(HomeLat)+" earthquake: "+String.valueOf(fLongitude)+" / "+String.valueOf(fLatitude));
		
		if( bUnknownDepth) {
			setUnknown();
			DebugLog.d("DataManager:Can not calc estimate shindo: Unknown Depth");
			return;
		} else {
			DebugLog.d("estimate_eq: epi_lon ="+epiLon+", epi_lat=" +epiLat+ ", depth=" +depth + ", lon="+homeLon+", lat=" +homeLat);
			// Distances are computed before the magnitude check; calc_eq receives the straight
			// distance, while the travel table receives get_distance.
			estimate_eq.dist(epiLon,epiLat,depth,homeLon,homeLat);
			DebugLog.d("Shingen:Point: "+
				String.valueOf(estimate_eq.get_straight_distance())+
				" km  Shin-ou - Point: "+String.valueOf(estimate_eq.get_distance())+" km");
			if( bUnknownMag) {
				setUnknown();
				DebugLog.d("DataManager:Can not calc estimate shindo: Unknown Magnitude");
				return;
			} else {
				estimate_eq.calc_eq(epiLon,epiLat,depth,epiMag,homeLon,homeLat,estimate_eq.get_straight_distance());
				DebugLog.d("Shindo:" + String.valueOf(estimate_eq.get_shindo()));
				travel_2001.pickup_travel_time(depth,estimate_eq.get_distance());
				DebugLog.d("Count: p:"+String.valueOf(travel_2001.get_p_time())+" \t s:"+String.valueOf(travel_2001.get_s_time()));
				estscale = convShindoToEstScale(estimate_eq.get_shindo());
				// S time is taken as seconds, e.g. 12.5 adds 12,500 ms to the quake time.
				arrival_time = quake_time + (long)(travel_2001.get_s_time() * 1000);
				// getCountDown recomputes this from arrival_time on each call.
				countdown = 0;
			}
		}
	}

	/**
	 * Marks the estimate unknown; arrival_time keeps its previous value, so getCountDown still
	 * counts toward the last computed arrival.
	 */
	private void setUnknown() {
		estscale = "98";
		countdown = 0;
	}
	
	/**
	 * Returns latitude then longitude for an area code, or 0 and 0 when the code is unknown or the
	 * area lacks coordinates.
	 */
	public float[] getLatLon(String areaCode) {
		float dat[] = new float[2];
		PointArea point = PointArea.fromCode(areaCode);
		if (point != null) {
			if (point.latitude != null && point.longitude != null) {
				dat[0] = point.latitude;
				dat[1] = point.longitude;
			}
		}
		return dat;
	}

	/**
	 * Stores the text, then posts an empty WHAT_ERROR_MESSAGE, so the receiver reads the text back
	 * through getErrMassage; nothing is posted without a handler.
	 */
	public void setErrMsg(String ErrMassage) {
		this.ErrMassage = ErrMassage;
		if(handler != null) {
			Message msg = new Message();
			msg.what = MainActivity.WHAT_ERROR_MESSAGE;
			handler.sendMessage(msg);
		}
	}

	public String getcdDnbnShbt(){
		return cdDnbnShbt;
	}
	public String getcdKnrnShbt(){
		return cdKnrnShbt;
	}
	public String getQuakeCenter(){
		return quakeCenter;
	}
	public String getEstScale(){
		return estscale;
	}
	public String getMagnitude(){
		return magnitude;
	}
	public float getfMagnitude(){
		return fMagnitude;
	}
	public String getDepth() {
		return depth;
	}
	public String getMaxScale() {
		return maxscale;
	}
	public String getDQuakeKnc() {
		return DstQuake;
	}
	public String getTQuakeKnc() {
		return TstQuake;
	}
	public String getNDnmSkbQuake() {
		return NDnmSkbQuake;
	}
	public float getfLatitude() {
		return fLatitude;
	}
	public float getfLongitude() {
		return fLongitude;
	}
	/**
	 * Returns the live list, which the next setQuakeInfo clears.
	 */
	public ArrayList<EbiInfo> getEbiArray()	{	return ebiArray;	}
	public String getErrMassage() {
		return ErrMassage;
	}
	public float getHomeLat() {
		return HomeLat;
	}
	public float getHomeLon() {
		return HomeLon;
	}
	public String getHomeName() {
		return HomeName;
	}
	public long getQuakeTime() {
		return quake_time;
	}

	public Long getDtAnnounced() {
		return dtAnnounced;
	}

	/**
	 * Splits on commas, dots, colons and whitespace, expecting day at index 1, month abbreviation
	 * at 2, year at 3, hour, minute and second at 4 to 6 and a fraction of a second at 7, read as
	 * UTC. An unknown month becomes January; a missing fraction field makes the parse throw.
	 */
	public void setHttpDate(String httpDate) {
		String[] dt = httpDate.split("[,.: \t\n\r]+");
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, Integer.valueOf(dt[3]));
		cal.set(Calendar.MONTH, monthIndex.containsKey(dt[2])  ? monthIndex.get(dt[2]).intValue() : 0);
		cal.set(Calendar.DATE, Integer.valueOf(dt[1]));
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(dt[4]));
		cal.set(Calendar.MINUTE, Integer.valueOf(dt[5]));
		cal.set(Calendar.SECOND, Integer.valueOf(dt[6]));
		// The fraction digits become a decimal, e.g. "5" gives 500 ms and "123" gives 123 ms.
		cal.set(Calendar.MILLISECOND, (int)(Float.valueOf(String.format("0.%s",dt[7]))* 1000));

		final long time = cal.getTimeInMillis() + DELIVERY_TIME_MSEC;
		// Positive when the device clock is ahead, e.g. a device 2,000 ms past the server time
		// gives 2,000 − 500 = 1,500.
		this.time_error = System.currentTimeMillis() - time;

		DebugLog.e("time_error = " + time_error + "(msec)");
	}

	public long getCountDown ( ) {
		// Seconds left against corrected time, truncated, e.g. 9,999 ms remaining gives 9; a
		// passed arrival gives 0.
		countdown = (arrival_time - (System.currentTimeMillis() - time_error)) / 1000l;
		if (countdown < 0) countdown  = 0;
		return countdown;
	}

	/**
	 * MainActivity のアクティブ状態を設定します。
	 * アクティブ、未アクティブ（＝バックグラウンド）等の状態を変化させます。
	 * @param active
	 */
	public void setMainActivityActive(boolean active){
		isMainactivityActive = active;
	}

	/**
	 * MainActivity のアクティブ状態を取得します。
	 * @return
	 */
	public boolean getMainActivityActive(){
		return isMainactivityActive;
	}

	/**
	 * MainActivity の Alive 状態を設定します。
	 * @param alive
	 */
	public void setMainActivityAlive(boolean alive){
		isMainactivityAlive = alive;
	}

	/**
	 * MainActivity の Alive 状態を取得します。
	 * @return
	 */
	public boolean getMainActivityAlive(){
		return isMainactivityAlive;
	}

	/**
	 * Maps the numeric intensity to a code by thresholds, e.g. 5.7 gives "6-" and 6.5 or more
	 * gives "07"; below 0.5 gives "99", which differs from the "98" used for unknown.
	 */
	private String convShindoToEstScale(float shindo){
		String _shindo;
		if(shindo >= 6.5)
			_shindo = "07";
		else if(shindo >= 6.0)
			_shindo = "6+";
		else if(shindo >= 5.5)
			_shindo = "6-";
		else if(shindo >= 5.0)
			_shindo = "5+";
		else if(shindo >= 4.5)
			_shindo = "5-";
		else if(shindo >= 3.5)
			_shindo = "04";
		else if(shindo >= 2.5)
			_shindo = "03";
		else if(shindo >= 1.5)
			_shindo = "02";
		else if(shindo >= 0.5)
			_shindo = "01";
		else
			_shindo = "99";

		return _shindo;
	}
}
