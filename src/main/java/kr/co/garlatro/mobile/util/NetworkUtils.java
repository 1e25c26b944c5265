package kr.co.garlatro.mobile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 네트워크 유틸 클래스
 */
public class NetworkUtils {

	/**
	 * 네트워크 가능 여부 체크
	 * 
	 * @param context
	 * @return true: 가능, false: 불가
	 */
	public static boolean isNetworkAvailable(Context context) {
		
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isWifi = (wifi != null) && wifi.isConnected();
		boolean isMobile = (mobile != null) && mobile.isConnected();

		return isWifi || isMobile;
	}
}
