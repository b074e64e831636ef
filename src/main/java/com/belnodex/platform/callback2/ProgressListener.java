/*
 * Callback interface with one method for readiness and one for failure.
 */
package com.belnodex.platform.callback2;

public interface ProgressListener {

	public void onReady();
	
	public void onFailed();
}
