/*
 * Immutable failure report handed to listeners: a status code and the message that explains it.
 */
package com.torvito;

public class AdErrorCode {
	public final int status;
	public final String message;

	public AdErrorCode(int status, String message) {
		this.status = status;
		this.message = message;
	}
}
