/*
 * Derives a device identifier and an authentication type code when init runs, keeping both in
 * static fields that the getters return, and these are null before the first call. init classifies
 * the network and SIM operator names, then falls back to the MCC/MNC digits of the subscriber ID.
 * It takes the ID from the subscriber ID, else an MD5 hash of the Wi-Fi MAC address, else the
 * Android ID.
 */
package com.renvanix.l10s.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;

public class DeviceId {
	
	private static String TAG = DeviceId.class.getSimpleName();
	
	private static String deviceid;

	private static String authtype = null;

	private static String operator;

	private static String simope;

	/**
	 * Returns the MAC's MD5 digest as hex, or null when the address is null, equals the one fixed
	 * value it is compared with, or any step throws.
	 */
	public static String getWifiAddress(Context context) {

		String macaddress = null;
		MessageDigest md;

		try {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macaddress = wifiInfo.getMacAddress();
			if (macaddress != null && !"02:00:00:00:00:00".equals(macaddress)) {
				md = MessageDigest.getInstance("MD5");
				md.update(macaddress.getBytes());
				return BinaryHexConverter.bytesToHexString(md.digest());
			}
		} catch (Exception e) {
		}

		return null;
	}

	public static void init(Context context){
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		try {

			operator = telephonyManager.getNetworkOperatorName();
			simope = telephonyManager.getSimOperatorName();
			// Set only while still null, so a type found by an earlier call is kept; three groups
			// of operator-name matches give ADDC, ADEZ and ADSB, and anything else gives ADUN.
			if(authtype == null) {
				if (operator.equals("DOCOMO") || operator.equals("NTT DOCOMO") ||
					operator.startsWith("NTT DOCOMO") || operator.startsWith("docomo") ||
					operator.equals("NTT DoCoMo") ) {
						authtype = "ADDC";
				} else if (simope.equals("DOCOMO") || simope.equals("NTT DOCOMO") ||
							simope.startsWith("NTT DOCOMO") ||
							simope.startsWith("docomo") || simope.equals("NTT DoCoMo") ) {
					authtype = "ADDC";
				} else  if (operator.equals("KDDI") || operator.startsWith("KDDI") ||
							simope.equals("KDDI") || simope.startsWith("KDDI") ) {
					authtype = "ADEZ";
				} else if (operator.equals("SoftBank") || operator.startsWith("SoftBank") ||
							simope.equals("SoftBank") || simope.startsWith("SoftBank") ) {
					authtype = "ADSB";
				} else {
					authtype = "ADUN";
				}
			}

			// Read only below API 29; from 29 on, deviceid keeps what an earlier init left, or
			// stays null.
			if (Build.VERSION.SDK_INT < 29) {
				deviceid = telephonyManager.getSubscriberId();
			}

			if (deviceid == null || deviceid.length() <= 0) {
				// An absent subscriber ID becomes this fixed 15-digit string, which the Wi-Fi step
				// below then replaces.
				deviceid = "111111111110111";
			}

			// オペレーター名で判別できない場合は加入者IDの MCC/MNC から判別する
			if (
				(
					authtype == null ||
					authtype.equals("ADGE") ||
					authtype.equals("ADUN")
				) &&
				(deviceid != null || deviceid.equals("111111111110111"))
			) {
				// The first five digits are read as MCC and MNC; the fixed string gives 111 and
				// 11, which match neither branch and leave the type unchanged.
				int mcc = Integer.valueOf(deviceid.substring(0, 3));
				int mnc = Integer.valueOf(deviceid.substring(3, 5));

				if (mcc == 440) {

					if (mnc == 7 || mnc == 8 ||
						(50 <= mnc && mnc <= 56 ) ||
						(70 <= mnc && mnc <= 79) ||
						( 88 <= mnc && mnc <= 89) ) {
                        authtype = "ADEZ";
					} else if ( mnc == 88 ||
								( 60 < mnc && mnc <= 69 ) ||
								mnc == 58 ||
								mnc == 49 ||
								( 40 <= mnc && mnc <= 48 ) ||
								( 1 <= mnc && mnc <= 3 ) ||
								( 9 <= mnc && mnc <= 39 ) ) {
						authtype = "ADDC";
					} else if ( mnc == 92 || mnc == 4 || mnc == 6 || (92 <= mnc && mnc <= 99) ) {
						authtype = "ADSB";
					}

				} else if (mcc == 441) {

					if (mnc == 70) {
                        authtype = "ADEZ";
					} else if (  ( 40 <= mnc && mnc <= 45 ) || ( 90 <= mnc && mnc <= 94) || (98 <= mnc && mnc <= 99)) {
						authtype = "ADDC";
					} else if ( ( 61 <= mnc && mnc <= 65) ) {
						authtype = "ADSB";
					}
				}
			}


			if (deviceid == null) {
				deviceid = telephonyManager.getDeviceId();
			}

		} catch (Exception e) {
		}

		// An exception above, such as from a null operator name, is swallowed, keeping whatever
		// was set before it; these fallbacks still run.
		if (deviceid == null || deviceid.length() <= 0 ||
				deviceid.equals("111111111110111"))
		{
			deviceid = getWifiAddress(context);
		}
		//	WiFi MAC アドレスも取得に失敗した場合、Android IDを使用する
		if (TextUtils.isEmpty(deviceid)){
			deviceid = UtilDeviceId.getAndroidId(context);
		}
	}

	public static String getDeviceId(){
		
		return deviceid;
	}
	
	public static String getOperator(){
		
		return operator;
	}

	public static String getAuthType(){

		return authtype;
	}

}
