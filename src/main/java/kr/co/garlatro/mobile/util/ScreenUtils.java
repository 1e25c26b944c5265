package kr.co.garlatro.mobile.util;

import android.content.Context;
import android.os.PowerManager;

public class ScreenUtils {

	public static void acquireWakeLock(Context context, long timeout) {
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock seeWake = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenOn");
		seeWake.acquire(timeout);
	}
}
