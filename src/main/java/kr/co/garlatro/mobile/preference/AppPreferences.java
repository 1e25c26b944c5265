/*
 * Reads and writes the app's login and setting values as strings in two preference stores,
 * GarlaTro_Login and GarlaTro_Setting, and each method opens a fresh PrefHelper on the store it
 * needs. Booleans are stored as the text "true" or "false", and a null from getString is treated
 * as an unset key. initDefaults fills unset keys so that later reads such as getPushAlert return a
 * value.
 */
package kr.co.garlatro.mobile.preference;

import android.content.Context;

public class AppPreferences {

	/**
	 * Clears the whole login store, removing the saved id, password, auto-login flag, card number
	 * and grade together.
	 */
	public static void clearLogin(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Login", true);
		prefHelper.clear();
	}
	
	public static void setAutoLogin(Context context, String autoLogin) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Login", true);
		
		prefHelper.putString("autoLogin", autoLogin);
	}
	
	public static void saveLogin(Context context, String userId, String password, String autoLogin, String userCardNum, String userGrade) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Login", true);
		
		prefHelper.putString("userId", userId);
		prefHelper.putString("password", password);
		prefHelper.putString("autoLogin", autoLogin);
		prefHelper.putString("userCardNum", userCardNum);
        prefHelper.putString("userGrade", userGrade);
	}
	
	public static void setLocationAgree(Context context, boolean isLocationAgree) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		// Stores the flag as text so isLocationAgreed can read it back through the same string
		// accessors.
		prefHelper.putString("locationInfoUseAgree", isLocationAgree == true ? "true" : "false");
	}
	
	public static String getPushAlert(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		return prefHelper.getString("pushAlert");
	}
	
	public static void setPushAlert(Context context, String pushAlert) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		prefHelper.putString("pushAlert", pushAlert);
	}
	
	public static String getMarketingAgree(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		return prefHelper.getString("MKT_AGREE");
	}
	
	public static void setMarketingAgree(Context context, String MKT_AGREE) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		prefHelper.putString("MKT_AGREE", MKT_AGREE);
	}
	
	public static void setNewStartScreen(Context context, String newStartScreen) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		prefHelper.putString("newStartScreen", newStartScreen);
	}
	
	/**
	 * Returns a three-element array in the fixed order userId, password, autoLogin; an element is
	 * null when its key was never saved.
	 */
	public static String[] getLoginInfo(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Login", true);
		
		return new String[] { prefHelper.getString("userId"), prefHelper.getString("password"), prefHelper.getString("autoLogin") };
	}
	
	public static String getUserCardNum(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Login", true);
		
		String userNum = prefHelper.getString("userCardNum");
		// Maps an unset card number to an empty string so callers never receive null.
		if (userNum == null) {
			userNum = "";
		}
		
		return userNum;
	}
	
	public static void setPushId(Context context, String pushId) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		prefHelper.putString("pushId", pushId);
	}
	
	public static boolean isAutoLogin(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Login", true);
		
		String autoLogin = prefHelper.getString("autoLogin");
		
		// Only the exact text "true" counts; null, "false" or any other value means no auto-login.
		if (autoLogin != null && autoLogin.equals("true"))
			return true;
		else
			return false;
	}

	/**
	 * Writes a default only where the key is unset, so running this on every start never
	 * overwrites values the user already chose.
	 */
	public static void initDefaults(Context context) {
		
		PrefHelper prefHelperLogin = new PrefHelper(context, "GarlaTro_Login", true);
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);

		if (prefHelperLogin.getString("autoLogin") == null)
			prefHelperLogin.putString("autoLogin", "false");
		
		if (prefHelper.getString("pushAlert") == null)
			prefHelper.putString("pushAlert", "x");
		
		if (prefHelper.getString("newStartScreen") == null)
			prefHelper.putString("newStartScreen", "true");
		
		if (prefHelper.getString("pushId") == null)
			prefHelper.putString("pushId", "");
		
		if (prefHelper.getString("MKT_AGREE") == null)
			prefHelper.putString("MKT_AGREE", "x");
	}

	/**
	 * Returns six values in the fixed order autoLogin, pushAlert, newStartScreen, appVersion,
	 * appUpdate, MKT_AGREE; the first comes from the login store and the rest from the setting
	 * store.
	 */
	public static String[] getSettings(Context context) {
		
		PrefHelper prefHelperLogin = new PrefHelper(context, "GarlaTro_Login", true);
		PrefHelper prefHelperSetting = new PrefHelper(context, "GarlaTro_Setting", true);
		
		return new String[] { prefHelperLogin.getString("autoLogin"), prefHelperSetting.getString("pushAlert"), prefHelperSetting.getString("newStartScreen"), prefHelperSetting.getString("appVersion"), prefHelperSetting.getString("appUpdate"), prefHelperSetting.getString("MKT_AGREE") };
	}
	
	public static String getPushId(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		return prefHelper.getString("pushId");
	}
	
	public static boolean isLocationAgreed(Context context) {
		
		PrefHelper prefHelper = new PrefHelper(context, "GarlaTro_Setting", true);
		
		String isLocationAgree = prefHelper.getString("locationInfoUseAgree");
		
		// An unset value counts as not agreed, while any stored value other than "false" counts as
		// agreed.
		return isLocationAgree != null && !isLocationAgree.equals("false");
	}
}
