/*
 * Callbacks from AdWebView; a true result from onClose or onClick tells the WebView that the link
 * was handled and must not be loaded.
 */
package com.torvito;

interface AdsHandleInterface {
	public boolean onClose();

	public boolean onClick();

	public void onLoad();
}
