/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.model;

public class RequestSecurityTokenData {
	private String requestType;
	private String appliesTo;

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getAppliesTo() {
		return appliesTo;
	}

	public void setAppliesTo(String appliesTo) {
		this.appliesTo = appliesTo;
	}
}
