// Stand-in for the library "Grant" (com.anthonycr.grant), which no registry serves here.
// Only the members the app calls.
package com.anthonycr.grant;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsManager {

	private static final int REQUEST_CODE = 1;

	private static PermissionsManager instance;

	public static synchronized PermissionsManager getInstance() {
		if (instance == null) {
			instance = new PermissionsManager();
		}
		return instance;
	}

	/**
	 * Calls onGranted at once when every permission is already granted. Otherwise asks the system
	 * for the permissions and calls onDenied with the first one missing.
	 */
	public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
				action.onDenied(permission);
				return;
			}
		}
		action.onGranted();
	}
}
