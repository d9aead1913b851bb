package com.teltatec.test.tokentranslators;

import com.teltatec.sts.clientapi.STSClient;
import com.teltatec.sts.clientapi.STSClientConfiguration;
import com.teltatec.sts.clientapi.tokens.saml.Saml20Token;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500PrivateCredential;

import org.w3c.dom.Element;

/**
 * Translates an X.509 credential into a SAML 2.0 token and checks the token's NameID against the
 * expected DN.
 */
public class X509TokenTranslator {
	private String m_keystore = null;
	private String m_keypassword = null;
	private String m_keyalias = null;
	private String m_stsendpoint = null;
	private String m_processorID = null;
	private String m_generatorID = null;
	private String m_expectedDN = null;
	private String m_appliesTo = null;
	
	public X509TokenTranslator(String keystore,
							String keypass,
							String keyalias,
							String sts_endpoint,
							String processorID,
							String generatorID,
							String expectedDN,
							String appliesTo) {
		m_keystore = keystore;
		m_keypassword = keypass;
		m_keyalias = keyalias;
		m_stsendpoint = sts_endpoint;
		m_processorID = processorID;
		m_generatorID = generatorID;
		m_expectedDN = expectedDN;
		m_appliesTo = appliesTo;
	}
	
	/**
	 * This method startes a token translation request.
	 * @return returns true is the returned token's subject matches the expected DN
	 */
	public boolean doTokenTranslate(KeyStore keystore, X500PrivateCredential credential) throws Exception {
		Element token = null;
		
		// Configure STS Client to perform token transform/translation
		STSClientConfiguration stsConfiguration = new STSClientConfiguration();
		stsConfiguration.setIgnoreSSLTrustErrors(false);
		stsConfiguration.setStsEndpoint(getStsEndpoint(m_stsendpoint, m_processorID, m_generatorID));
		stsConfiguration.setInTokenType(STSClientConfiguration.TokenType.X509);
		// Client-certificate TLS uses the keystore path and password from construction; the same
		// password also unlocks the key entry in getX500Credential.
		stsConfiguration.setSystemAuthType(STSClientConfiguration.SystemAuthType.CLIENT_CERT);
		stsConfiguration.setClientCertificateKeystore(m_keystore);
		stsConfiguration.setClientCertificateKeystorePassword(m_keypassword);
		stsConfiguration.setAppliesTo(m_appliesTo);
		STSClient stsClient = new STSClient(stsConfiguration);
		
		// Lookup x509 cert and pass to the STS Client
		token = stsClient.issueToken(getX500Credential(keystore));
		Saml20Token saml20Token = new Saml20Token(token);
		
		// Return true if the subject DN matches the expected DN
		String actualDN = saml20Token.getNameIdentifier();
		// The match is case-insensitive. A null NameID throws, while a null expected DN gives
		// false.
		return actualDN.equalsIgnoreCase(m_expectedDN);
	}
	
	public X500PrivateCredential getX500Credential(KeyStore keystore) throws Exception {
		// A missing alias gives a null certificate or key, and X500PrivateCredential rejects nulls
		// with IllegalArgumentException.
		X509Certificate cert = (X509Certificate) keystore.getCertificate(m_keyalias);
		PrivateKey key = (PrivateKey) keystore.getKey(m_keyalias, m_keypassword.toCharArray());
		
		return new X500PrivateCredential(cert, key);
	}
	
	public String getStsEndpoint(String baseUrl, String tokenProcessorId, String tokenGeneratorId) {
		// If both processor and generator provided
		if (tokenProcessorId != null && tokenGeneratorId != null) {
			return baseUrl + "?TokenProcessorId=" + tokenProcessorId + "&TokenGeneratorId=" + tokenGeneratorId;
		} 
		// If neither is provided
		else if (tokenProcessorId == null && tokenGeneratorId == null) {
			return baseUrl;
		}
		// If only the processor is provided
		else if (tokenProcessorId != null) {
			return baseUrl + "?TokenProcessorId=" + tokenProcessorId;
		}
		// If only the generator is provided
		else {
			return baseUrl + "?TokenGeneratorId=" + tokenGeneratorId;
		}
	}
}
