package com.pelvavel.gdictionary.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of an activity. Before API 21 the system bar cannot be coloured and the
 * calls change nothing.
 */
public class SystemBarTintManager {

	private Activity activity;

	private boolean statusBarTintEnabled = false;

	public SystemBarTintManager(Activity activity) {
		this.activity = activity;
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintEnabled = enabled;
	}

	/**
	 * Only has an effect once the tint is enabled. A translucent status bar would show no colour,
	 * so that flag is cleared first.
	 */
	public void setStatusBarTintResource(int res) {
		if (!statusBarTintEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		Window win = activity.getWindow();
		win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		win.setStatusBarColor(ContextCompat.getColor(activity, res));
	}
}
