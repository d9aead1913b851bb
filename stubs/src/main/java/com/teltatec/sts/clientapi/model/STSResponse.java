/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.model;

import com.teltatec.sts.clientapi.protocol.RequestSecurityTokenResponse;

/** The STS's answer: either its RSTR or its SOAP fault, the other null. */
public class STSResponse {
	private final RequestSecurityTokenResponse rstr;
	private final SoapFault soapFault;

	public STSResponse(RequestSecurityTokenResponse rstr, SoapFault soapFault) {
		this.rstr = rstr;
		this.soapFault = soapFault;
	}

	public RequestSecurityTokenResponse getRstr() {
		return rstr;
	}

	public SoapFault getSoapFault() {
		return soapFault;
	}
}
