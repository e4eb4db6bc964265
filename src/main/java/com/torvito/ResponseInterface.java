/*
 * Receives each AdResult from AdRequest on the main thread, whether it succeeded or failed.
 */
package com.torvito;

interface ResponseInterface {
	public void onResponse(AdResult result);
}
