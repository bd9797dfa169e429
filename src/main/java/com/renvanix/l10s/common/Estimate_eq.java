/*
 * Estimates seismic intensity at an observer position and distances to a hypocentre. calc_eq feeds
 * magnitude, depth and distance into an attenuation formula, then multiplies the result by a site
 * factor read by pickupARV from a gridded float table in the raw resource arv. dist fills the two
 * distance fields from two coordinate pairs. On ordinary devices read_ARV must run first to load
 * the whole table into arv; on devices UtilApkInfo reports as poor, each lookup instead reads four
 * bytes straight from the resource. Results stay in fields and are read back through the getters.
 */
package com.renvanix.l10s.common;

import android.content.Context;

import com.renvanix.l10s.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class Estimate_eq {
    private Context context;
    private float dir, distance, straight_distance, shindo;
    /**
     * Whole table once loaded: 4 bytes per cell, cells ordered row by row (y, then x), each float
     * stored little-endian.
     */
    private byte arv[];
    private UtilApkInfo apkInfo = null;
    // ARVマップチップデータ 位置
    private static final float LAT_N	= (float) 46.0;		// 北緯(北端)
    private static final float LAT_S	= (float) 24.0;		// 北緯(南端)
    private static final float LON_E	= (float) 149.0;	// 東経(東端)
    private static final float LON_W	= (float) 122.0;	// 東経(西端)
    private static final float D_LATS	= (float) 30.0;	// 1メッシュあたりの緯度秒
    private static final float D_LONS	= (float) 45.0;	// 1メッシュあたりの経度秒
    /**
     * These equal the south and west edges in arc seconds: 24*3600 = 86400 and 122*3600 = 439200.
     */
    private static final float LAT_SS	= (float) 86400.0; // 北緯(南端)の緯度秒
    private static final float LON_WS	= (float) 439200.0; // 東経(西端)の経度秒
    /**
     * (46-24)*3600/30 = 2640 rows and (149-122)*3600/45 = 2160 columns, so the table holds
     * 2640*2160*4 = 22809600 bytes, the bound pickupARV checks on poor devices.
     */
    private static final int ARV_Y		= (int) ((LAT_N - LAT_S) * 3600 / D_LATS);
    private static final int ARV_X		= (int) ((LON_E - LON_W) * 3600 / D_LONS);

    // コンストラクタ
    public Estimate_eq (Context context) {
        this.context = context;
        apkInfo = new UtilApkInfo(context);
    }

    // 震度取得
    public float get_shindo() {
        return (shindo);
    }

    // 方向取得
    public  float get_dir() {
    	return (dir);
    }

    // 距離取得
    public  float get_straight_distance() {
    	return (straight_distance);
    }

    // 震源距離取得
    public  float get_distance() {
    	return (distance);
    }

    // ARVマップチップデータ読み込み
    public boolean read_ARV(){
    	// Poor devices skip the load and still report success, because pickupARV reads the
    	// resource per call for them.
    	if (apkInfo.isPoorDevice()) {
    		return(true);
    	}

    	try {
    		arv = new byte[ARV_Y*ARV_X*4];
    		InputStream in = context.getResources().openRawResource(R.raw.arv);
    		// readFully either fills the whole array or throws, so a shorter resource ends in the
    		// catch and returns false.
    		new DataInputStream(in).readFully(arv);
    		in.close();
    	} catch (Exception e) {
    		DebugLog.e("read_ARV: "+ e);
    			return(false);
    	}

    	return(true);
    }

    /**** 地震諸元から震度・距離等を計算 ****/
    public void calc_eq(float lat_e, float lon_e, float prof, float mag, float lon, float lat, float eqd){
    	// Example, mag 7.0: magni 6.829, xeq = 10^1.5645/2 ≈ 18.3, so an eqd below 18.3 becomes 3,
    	// otherwise it is reduced by xeq.
    	float magni = mag - 0.171f;
    	float xeq=(float) Math.pow(10.0, 0.5f*magni - 1.85f) / 2;
    	if(eqd < xeq){ eqd = 3;}
    	else{eqd = eqd - xeq;}
    	double al = 0.0028 * Math.pow(10.0, magni*0.5);
    	double r = eqd + al;
    	float s = (float) Math.pow(10.0, (float) ((0.58*magni) + (prof*0.0038) - 1.29 - Math.log10(r) - (0.002*eqd)));
    	float arvi=pickupARV (lon, lat);
    	// An arvi of 1 leaves s uncorrected; a product arvi*s*0.9 of zero or less makes log10
    	// return -Infinity or NaN.
    	shindo = (float)(2.68 + 1.72*Math.log10(arvi * s * 0.9f));
    }

    // ARVマップチップデータの抽出・初期震度分布(補正後)を作成
    private float pickupARV(float lon, float lat){
    	int x, y, cnt;
    	float arvi;
    	byte [] bio = new byte[4];
    	// Upper bounds are exclusive so x stays below ARV_X and y below ARV_Y; points outside the
    	// grid use factor 1.
    	if(lat < LAT_S || lat >= LAT_N || lon < LON_W || lon >= LON_E){
    		DebugLog.d("pickupARV: OUT OF RANGE (" + String.valueOf(lat)+ " , " + String.valueOf(lon) + ")");
    		return(1);	// 補正なし
    	}
    	// Example lat 35.0, lon 139.0: x = (500400-439200)/45 = 1360, y = (126000-86400)/30 =
    	// 1320, cnt = 4*(1320*2160+1360) = 11410240.
    	x = (int) (Math.floor(((60*60*lon-LON_WS)/D_LONS)));
    	y = (int) (Math.floor(((60*60*lat-LAT_SS)/D_LATS)));
    	cnt = (4*(y*ARV_X+x));

    	if (apkInfo.isPoorDevice()) {
    		try{
    			byte [] work = new byte[4];
    			InputStream in = null;
    			long data_offset = cnt;
    			if (data_offset < 0 || data_offset >= 22809600) {
    				DebugLog.e("pickupARV: Out Of Bounds offset = "+ data_offset);
    				return(1);	// 補正なし
    			}

    			// データ読み込み
    			in = context.getResources().openRawResource(R.raw.arv);
    			in.skip(data_offset);
    			in.read(work, 0, 4);
    			in.close();

    			// The byte order is reversed because ByteBuffer reads big-endian by default while
    			// the table is stored little-endian.
    			bio[0] = work[3];
    			bio[1] = work[2];
    			bio[2] = work[1];
    			bio[3] = work[0];
    			DebugLog.e("pickupARV(P): "+bio[0]+","+bio[1]+","+bio[2]+","+bio[3]);
    		}catch (Exception e) {
    			DebugLog.e("pickupARV: Exception = "+ e);
    			return(1);	// 補正なし
    		}
    	} else {
    		// Requires arv to have been filled by a successful read_ARV.
    		bio[0] = arv[cnt +3];
    		bio[1] = arv[cnt +2];
    		bio[2] = arv[cnt +1];
    		bio[3] = arv[cnt +0];
    		DebugLog.e("pickupARV(R): "+bio[0]+","+bio[1]+","+bio[2]+","+bio[3]);
    	}

    	ByteBuffer wrapped = ByteBuffer.wrap(bio);
    	arvi = wrapped.getFloat();
    	// Values above 1000 are treated as invalid and replaced by the neutral factor 1.
    	if (arvi > 1000) arvi = 1;	// 異常値の場合は補正しない
    	DebugLog.e("pickupARV: x-> " + String.valueOf(x) + "  y-> " + String.valueOf(y) + "  cnt -> " + String.valueOf(y*ARV_X+x) + "  ARVi-> " + String.valueOf(arvi));
    	return(arvi);
    }

    /**** 震央距離を計算 ****/
    public void dist(float lon1, float lat1, float h1, float lon2, float lat2){
    	double PI = Math.atan2(1.0, 1.0) * 4.0;

    	double ax = 6377.397155;     // Bessel赤道半径
    	double e2 = 0.0066743605944975986;     // Bessel離心率の2乗
    	double aw = 0.9933256394055024;     // 1 - e2

    	// Degrees to radians; the Bessel constants are in km, so h1 must be in km and is added
    	// only to the first point, while the second lies on the ellipsoid surface.
    	double rlon1 = lon1 / 180.0 * PI; double rlat1 = lat1 / 180.0 * PI;
    	double rlon2 = lon2 / 180.0 * PI; double rlat2 = lat2 / 180.0 * PI;

    	// 卯酉線曲率半径
    	double Nphi1 = ax / Math.sqrt(1 - e2 * Math.sin(rlat1) * Math.sin(rlat1));
    	double x1 = (Nphi1 + h1) * Math.cos(rlat1) * Math.cos(rlon1);
    	double y1 = (Nphi1 + h1) * Math.cos(rlat1) * Math.sin(rlon1);
    	double z1 = (Nphi1 * aw + h1) * Math.sin(rlat1);

    	double Nphi2 = ax / Math.sqrt(1 - e2 * Math.sin(rlat2) * Math.sin(rlat2));
    	double x2 = Nphi2 * Math.cos(rlat2) * Math.cos(rlon2);
    	double y2 = Nphi2 * Math.cos(rlat2) * Math.sin(rlon2);
    	double z2 = Nphi2 * aw * Math.sin(rlat2);

    	// 距離計算
    	double dx = x2-x1;
    	double dy = y2-y1;
    	double dz = z2-z1;
    	// Chord between the two 3-D points, so it includes the height h1.
    	straight_distance = (float) Math.sqrt(dx*dx+dy*dy+dz*dz);

    	double phi = (rlat1 + rlat2) / 2;
    	double w = Math.sqrt(1 - e2 * Math.sin(phi) * Math.sin(phi));
    	// 6334.832106733207 equals ax*aw; dividing it by w cubed gives the meridian radius at the
    	// mean latitude phi.
    	double ay = 6334.832106733207 / (w * w * w);  // 子午線曲率半径

    	double nx = ax / w;  // 卯酉線曲率半径

    	double mx = (rlon2-rlon1) * nx;
    	double my = (rlat2-rlat1) * ay;
    	// Flat approximation at the mean latitude: north offset my and east offset mx*cos(phi)
    	// combined by Pythagoras, ignoring h1.
    	distance = (float) Math.sqrt(my*my + Math.cos(phi)*mx*(mx*Math.cos(phi)));
    	return;
    }
}
