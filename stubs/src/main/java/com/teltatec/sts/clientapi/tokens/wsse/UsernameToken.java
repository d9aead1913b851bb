/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.tokens.wsse;

import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WSSE;

import org.w3c.dom.Element;

import com.teltatec.sts.commonutils.xml.XmlNamespaces;

public class UsernameToken {
	public static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

	private String username;
	private String password;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** A wsse:UsernameToken element with the password in plain text, in a document of its own. */
	public Element getRoot() {
		Element token = WSSE.append(XmlNamespaces.newDocument(), "UsernameToken", null);
		WSSE.append(token, "Username", username);
		WSSE.append(token, "Password", password).setAttribute("Type", PASSWORD_TEXT);
		return token;
	}
}
