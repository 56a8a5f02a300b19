/*
 * Shows a short toast on the main thread after cancelling the previous toast, if it is still held,
 * so rapid calls show only the newest message.
 */
package com.zenvivel.util;

import android.widget.Toast;

import com.zenvivel.log.AppLogger;
import com.zenvivel.thread.TaskExecutor;

import java.lang.ref.WeakReference;

public final class ToastUtils {
	/**
	 * The reference is weak, so a finished toast can be collected; get() then returns null and
	 * nothing is cancelled.
	 */
	static WeakReference<Toast> lastToast = null;

	public static void showToast(final String msg) {
		Runnable r = new Runnable() {
			public void run() {
				Toast last = null;
				if (lastToast != null)
					last = lastToast.get();
				if (last != null) {
					last.cancel();
					AppLogger.log("cancelling old toast: " + last);
					lastToast = null;
				}

				Toast toast = Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_SHORT);
				lastToast = new WeakReference<Toast>(toast);
				toast.show();
			}
		};
		// Runs inline when already on the main thread; otherwise it is handed to
		// TaskExecutor.runOnUiThread.
		if (UiThreadUtils.isMainThread()) {
			r.run();
		} else
			TaskExecutor.runOnUiThread(r);
	}

}
