/*
 * Obtains a Kerberos service ticket for a configured user and exchanges it with a WS-Trust STS for
 * a SAML 2.0 token, returning that token's name identifier. doTokenTranslate drives the flow:
 * generateGSSToken performs a JAAS login with the stored principal and password, loginToKDC runs
 * KerberosServiceTicketGenerator as the logged-in Subject to get ticket bytes for the auth server,
 * and those bytes are Base64-encoded and sent as a binary security token. The constructor's
 * arguments are the only state the methods read, and each call does a fresh login and builds a new
 * STS client.
 */
package com.teltatec.test.tokentranslators;

import com.teltatec.sts.clientapi.STSClient;
import com.teltatec.sts.clientapi.STSClientConfiguration;
import com.teltatec.sts.clientapi.protocol.SimpleTokenReference;
import com.teltatec.sts.clientapi.tokens.saml.Saml20Token;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;
import com.teltatec.test.utils.kerberos.KerberosLoginHandler;
import com.teltatec.test.utils.kerberos.KerberosServiceTicketGenerator;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;
import org.w3c.dom.Element;

public class KerberosTokenTranslator {
	private String m_pfServer = null;
	private String m_sts_endpoint = null;
	private String m_appliesTo = null;
	private String m_userPrincipal = null;
	private String m_password = null;
	private String m_subject = null;

	public KerberosTokenTranslator(String authServer, String sts_endpoint, String appliesTo, String userPrincipal, String password) {
		m_pfServer = authServer;
		m_sts_endpoint = sts_endpoint;
		m_appliesTo = appliesTo;
		m_userPrincipal = userPrincipal;
		m_password = password;
	}
	
	/**
	 * Logs in through the JAAS configuration entry named "com.sun.security.jgss.accept", with
	 * KerberosLoginHandler acting as the callback handler for the stored principal and password,
	 * then passes the logged-in context to loginToKDC; a failed login surfaces as an exception
	 * from lc.login().
	 */
	protected byte[] generateGSSToken(Oid oid) throws Exception {
		try {
			KerberosLoginHandler loginHandler = new KerberosLoginHandler(m_userPrincipal, m_password);
			LoginContext lc = new LoginContext("com.sun.security.jgss.accept", loginHandler);
			lc.login();
			return loginToKDC(lc);
		} catch (GSSException gssex) {
			throw gssex;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Precondition: lc must already be logged in. The generator runs with the Subject's
	 * credentials in effect and is given the user principal and the auth server name; its bytes
	 * are returned unchanged.
	 */
	protected byte[] loginToKDC(LoginContext lc) throws Exception {
		Subject clientSubject = lc.getSubject();

		// Authenticate to the KDC to get a service ticket for the PingFederate server
		byte[] serviceTicket = Subject.doAs(clientSubject, new KerberosServiceTicketGenerator(m_userPrincipal, m_pfServer));
		return serviceTicket;
	}
	
	public String doTokenTranslate() throws Exception {
		try {
			// Generate the kerberos token
			Oid kerberos5Oid = new Oid("1.2.840.113554.1.2.2");
			byte[] kerbTicket = generateGSSToken(kerberos5Oid);
			// issueToken takes a String, so the raw ticket bytes are carried as Base64 text.
			String kerbTicketAsString = new String(Base64.encodeBase64(kerbTicket));
			STSClientConfiguration stsConfig = new STSClientConfiguration();
			stsConfig.setAppliesTo(m_appliesTo);
			stsConfig.setStsEndpoint(m_sts_endpoint);
			// Marks the incoming token as binary with the Kerberos AP_REQ value type, so the STS
			// reads the Base64 text as a ticket.
			stsConfig.setInTokenType(STSClientConfiguration.TokenType.BINARY);
			stsConfig.setInTokenValueType("http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ");
			stsConfig.setIgnoreSSLTrustErrors(false);
	
			STSClient stsClient = new STSClient(stsConfig);
			// The value type registered here must be the same string passed to
			// setInTokenValueType, so the client can build a BinarySecurityToken reference for the
			// ticket.
			stsClient.registerSecurityTokenReference(
					new QName(XmlNamespaces.WSSE.uri(), "BinarySecurityToken"),
					"http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ",
					new SimpleTokenReference("http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ"));
			
			Element samlToken = stsClient.issueToken(kerbTicketAsString);
			Saml20Token saml20Token = new Saml20Token(samlToken);
			
			// Return the subject DN
			return saml20Token.getNameIdentifier();
		} catch (Exception ex) {
			throw ex;
		}
	}
}
