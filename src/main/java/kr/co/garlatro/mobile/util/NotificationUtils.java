/*
 * Reports whether the app may post notifications by asking AppOpsManager, through reflection, for
 * the OP_POST_NOTIFICATION mode of this app's uid and package. It returns false below KitKat and
 * whenever the reflective lookup or call throws.
 */
package kr.co.garlatro.mobile.util;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Notification 유틸 클래스
 */
public class NotificationUtils {
	
	/**
	 * 푸시 알림 수신 가능 여부 체크
	 */
	@SuppressLint("NewApi")
	public static boolean isNotificationAllowed(Context context) {
	
		//Reflection을 사용해서 사용자가 푸시알림을 허용했는지 확인.
	
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
			return false;
	
		boolean isAllowed = false;
	
		ApplicationInfo appInfo = context.getApplicationInfo();
		String packageName = context.getApplicationContext().getPackageName();
	
		int uid = appInfo.uid;
	
		try {
			
			Class<?> appOpsClazz = Class.forName(AppOpsManager.class.getName());
			
			Object appOpsService = context.getSystemService("appops");
			Method checkOpNoThrowMethod = appOpsClazz.getMethod("checkOpNoThrow", new Class[] { Integer.TYPE, Integer.TYPE, String.class });
			Field opPostNotificationValue = appOpsClazz.getDeclaredField("OP_POST_NOTIFICATION");
			// The field is static, so the argument passed to getInt is ignored.
			int value = opPostNotificationValue.getInt(Integer.class);
			
			// A result of 0, which is AppOpsManager.MODE_ALLOWED, means notifications are
			// permitted; any other mode means they are not.
			isAllowed = ((int) checkOpNoThrowMethod.invoke(appOpsService, value, uid, packageName) == 0);
		} 
		catch (Exception e) {

			e.printStackTrace();
		}
	
		return isAllowed;
	}
}
