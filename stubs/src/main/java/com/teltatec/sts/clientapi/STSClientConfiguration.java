/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi;

public class STSClientConfiguration {
	public enum TokenType { BINARY, X509 }

	public enum SystemAuthType { CLIENT_CERT }

	private boolean ignoreSSLTrustErrors;
	private String appliesTo;
	private String stsEndpoint;
	private TokenType inTokenType;
	private String inTokenValueType;
	private SystemAuthType systemAuthType;
	private String clientCertificateKeystore;
	private String clientCertificateKeystorePassword;

	/** Only false is used here: trust stays the JVM's. */
	public void setIgnoreSSLTrustErrors(boolean ignoreSSLTrustErrors) {
		this.ignoreSSLTrustErrors = ignoreSSLTrustErrors;
	}

	public String getAppliesTo() {
		return appliesTo;
	}

	public void setAppliesTo(String appliesTo) {
		this.appliesTo = appliesTo;
	}

	public String getStsEndpoint() {
		return stsEndpoint;
	}

	public void setStsEndpoint(String stsEndpoint) {
		this.stsEndpoint = stsEndpoint;
	}

	public TokenType getInTokenType() {
		return inTokenType;
	}

	public void setInTokenType(TokenType inTokenType) {
		this.inTokenType = inTokenType;
	}

	public String getInTokenValueType() {
		return inTokenValueType;
	}

	public void setInTokenValueType(String inTokenValueType) {
		this.inTokenValueType = inTokenValueType;
	}

	public SystemAuthType getSystemAuthType() {
		return systemAuthType;
	}

	public void setSystemAuthType(SystemAuthType systemAuthType) {
		this.systemAuthType = systemAuthType;
	}

	public String getClientCertificateKeystore() {
		return clientCertificateKeystore;
	}

	public void setClientCertificateKeystore(String clientCertificateKeystore) {
		this.clientCertificateKeystore = clientCertificateKeystore;
	}

	public String getClientCertificateKeystorePassword() {
		return clientCertificateKeystorePassword;
	}

	public void setClientCertificateKeystorePassword(String clientCertificateKeystorePassword) {
		this.clientCertificateKeystorePassword = clientCertificateKeystorePassword;
	}
}
