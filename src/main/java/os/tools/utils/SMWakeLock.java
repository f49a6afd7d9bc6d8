/*
 * Keeps the CPU awake between acquire and release when made with keepAwake; otherwise both calls
 * do nothing.
 */
package os.tools.utils;

import android.content.Context;
import android.os.PowerManager;

/** A partial wake lock, taken only when keepAwake is true. */
public class SMWakeLock {

	private final PowerManager.WakeLock lock;

	public SMWakeLock(Context context, boolean keepAwake) {
		if (keepAwake) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SMWakeLock.class.getName());
			// The lock is not reference counted, so one release frees it however many times it was
			// acquired.
			lock.setReferenceCounted(false);
		} else
			lock = null;
	}

	public void acquire() {
		if (lock != null)
			lock.acquire();
	}

	public void release() {
		if (lock != null && lock.isHeld())
			lock.release();
	}

	public boolean isWakeLocker() {
		return lock != null;
	}
}
