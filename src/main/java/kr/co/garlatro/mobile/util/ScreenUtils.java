/*
 * Turns the screen on at dim level for the given number of milliseconds; no reference is kept, so
 * only the timeout releases the lock.
 */
package kr.co.garlatro.mobile.util;

import android.content.Context;
import android.os.PowerManager;

public class ScreenUtils {

	public static void acquireWakeLock(Context context, long timeout) {
		
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ScreenOn");
		wakeLock.acquire(timeout);
	}
}
