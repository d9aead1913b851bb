/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.protocol;

import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WST;

import org.w3c.dom.Element;

public class RequestSecurityTokenResponse {
	private final Element rstr;

	public RequestSecurityTokenResponse(Element rstr) {
		this.rstr = rstr;
	}

	/** The wst:RequestedSecurityToken element. */
	public Element getToken() {
		return WST.first(rstr, "RequestedSecurityToken");
	}
}
