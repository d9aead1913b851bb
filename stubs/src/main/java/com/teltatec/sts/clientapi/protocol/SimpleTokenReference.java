/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.protocol;

/** A reference to a security token by its value type. */
public class SimpleTokenReference {
	private final String valueType;

	public SimpleTokenReference(String valueType) {
		this.valueType = valueType;
	}

	public String getValueType() {
		return valueType;
	}
}
