/*
 * Checked error whose message is meant to be shown to users.
 */
package com.gartatix.common;

public class TransceiverException extends Exception {

	public TransceiverException(String s) {
		super(s);
	}
}
