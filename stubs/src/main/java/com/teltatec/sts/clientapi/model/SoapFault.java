/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.model;

import org.w3c.dom.Element;

public class SoapFault {
	private final Element fault;

	public SoapFault(Element fault) {
		this.fault = fault;
	}

	public String getFaultString() {
		return fault.getElementsByTagName("faultstring").item(0).getTextContent();
	}
}
