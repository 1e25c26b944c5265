package kr.co.garlatro.mobile.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * 단말 정보 유틸 클래스
 */
public class DeviceHelper {

	/**
	 * 태블릿 여부 체크 (large 이상의 화면)
	 */
	public static boolean isTablet(Context context) {
		
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 비트맵을 화면 너비, 그 1/4 높이로 필터링 없이 늘린다. (바코드용)
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap) {
		
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		
		return Bitmap.createScaledBitmap(bitmap, width, width / 4, false);
	}
}
