// Stand-in for the library "Grant" (com.anthonycr.grant), which no registry serves here.
// Only the members the app calls.
package com.anthonycr.grant;

/**
 * Receives the outcome of PermissionsManager.requestPermissionsIfNecessaryForResult.
 */
public abstract class PermissionsResultAction {

	public abstract void onGranted();

	public abstract void onDenied(String permission);
}
