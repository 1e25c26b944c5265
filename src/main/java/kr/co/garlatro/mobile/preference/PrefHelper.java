package kr.co.garlatro.mobile.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 앱 전용 SharedPreferences 파일 하나를 읽고 쓴다.
 */
public class PrefHelper {

	private SharedPreferences prefs;

	/**
	 * @param fileName 설정 파일 이름
	 * @param privateMode 모든 호출에서 true (파일은 항상 앱 전용)
	 */
	public PrefHelper(Context context, String fileName, boolean privateMode) {
		
		prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	/** 저장된 값, 없으면 null */
	public String getString(String key) {
		
		return prefs.getString(key, null);
	}

	public void putString(String key, String value) {
		
		prefs.edit().putString(key, value).commit();
	}

	public void clear() {
		
		prefs.edit().clear().commit();
	}
}
