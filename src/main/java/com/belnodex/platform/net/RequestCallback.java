/*
 * Callback base class whose methods are all empty, so callers override only the events they need.
 */
package com.belnodex.platform.net;

import com.belnodex.platform.net.request.BaseRequest;

public class RequestCallback {

	public void onSuccess(BaseRequest.DownloadResult result) {}

	public void onError(Throwable t) {}

	public void onResponse(BaseRequest.DownloadResult result) {}

	public void onProgress(int ready) {}
}
