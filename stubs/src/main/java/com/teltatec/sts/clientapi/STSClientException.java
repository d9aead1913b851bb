/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi;

public class STSClientException extends Exception {
	public STSClientException(String message) {
		super(message);
	}

	public STSClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
