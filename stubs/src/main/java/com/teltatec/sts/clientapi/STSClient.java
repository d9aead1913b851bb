/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi;

import static com.teltatec.sts.commonutils.xml.XmlNamespaces.SAML2;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.SOAP;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WSA;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WSP;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WSSE;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WST;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500PrivateCredential;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.model.STSResponse;
import com.teltatec.sts.clientapi.model.SoapFault;
import com.teltatec.sts.clientapi.protocol.RequestSecurityTokenResponse;
import com.teltatec.sts.clientapi.protocol.SimpleTokenReference;
import com.teltatec.sts.clientapi.tokens.wsse.UsernameToken;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

/** Sends WS-Trust 1.3 Issue requests over SOAP 1.1 to the configured STS endpoint. */
public class STSClient {
	public static final String ISSUE = "http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue";
	public static final String X509V3 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
	public static final String BASE64_BINARY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	private final STSClientConfiguration config;
	private final Map<String, SimpleTokenReference> references = new HashMap<String, SimpleTokenReference>();

	public STSClient(STSClientConfiguration config) {
		this.config = config;
	}

	public void registerSecurityTokenReference(QName tokenName, String valueType, SimpleTokenReference reference) {
		references.put(tokenName + " " + valueType, reference);
	}

	/** Trades a username and password for the issued saml2:Assertion element. */
	public Element issueToken(String username, String password) throws STSClientException, SecurityTokenException {
		UsernameToken token = new UsernameToken();
		token.setUsername(username);
		token.setPassword(password);
		return issue(token.getRoot());
	}

	/** Trades a Base64 binary token of the configured value type, whose reference must be registered. */
	public Element issueToken(String binaryToken) throws STSClientException, SecurityTokenException {
		String valueType = config.getInTokenValueType();
		if (config.getInTokenType() != STSClientConfiguration.TokenType.BINARY
				|| !references.containsKey(new QName(WSSE.uri(), "BinarySecurityToken") + " " + valueType)) {
			throw new STSClientException("No security token reference is registered for the binary token type " + valueType);
		}
		return issue(binarySecurityToken(valueType, binaryToken));
	}

	/** Trades the credential's X.509 certificate. */
	public Element issueToken(X500PrivateCredential credential) throws STSClientException, SecurityTokenException {
		try {
			return issue(binarySecurityToken(X509V3, Base64.getEncoder().encodeToString(credential.getCertificate().getEncoded())));
		} catch (GeneralSecurityException e) {
			throw new STSClientException(e.getMessage(), e);
		}
	}

	/**
	 * Sends securityToken in the WS-Security header and data as the RequestSecurityToken body.
	 * The signing token, token profile and signing flag are not used: this client does not sign.
	 */
	public STSResponse makeRequest(RequestSecurityTokenData data, Element securityToken, Element signingToken,
			String tokenProfile, boolean signRequest) throws STSClientException, SecurityTokenException {
		Document doc = XmlNamespaces.newDocument();
		Element envelope = SOAP.append(doc, "Envelope", null);
		WSSE.append(SOAP.append(envelope, "Header", null), "Security", null).appendChild(doc.importNode(securityToken, true));
		Element rst = WST.append(SOAP.append(envelope, "Body", null), "RequestSecurityToken", null);
		WST.append(rst, "RequestType", data.getRequestType());
		if (data.getAppliesTo() != null) {
			WSA.append(WSA.append(WSP.append(rst, "AppliesTo", null), "EndpointReference", null), "Address", data.getAppliesTo());
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(config.getStsEndpoint()).openConnection();
			if (connection instanceof HttpsURLConnection && config.getSystemAuthType() == STSClientConfiguration.SystemAuthType.CLIENT_CERT) {
				((HttpsURLConnection) connection).setSSLSocketFactory(clientCertificateContext().getSocketFactory());
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			connection.setRequestProperty("SOAPAction", "\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue\"");
			try (OutputStream out = connection.getOutputStream()) {
				XmlNamespaces.write(doc, new StreamResult(out), false);
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				throw new STSClientException("STS answered HTTP " + connection.getResponseCode() + " with no body");
			}
			Element response;
			try (in) {
				response = XmlNamespaces.parse(in).getDocumentElement();
			}
			Element rstr = WST.first(response, "RequestSecurityTokenResponse");
			Element fault = SOAP.first(response, "Fault");
			if (rstr == null && fault == null) {
				throw new STSClientException("STS answered neither a RequestSecurityTokenResponse nor a SOAP fault");
			}
			return new STSResponse(rstr == null ? null : new RequestSecurityTokenResponse(rstr), fault == null ? null : new SoapFault(fault));
		} catch (IOException | GeneralSecurityException e) {
			throw new STSClientException(e.getMessage(), e);
		}
	}

	private Element issue(Element token) throws STSClientException, SecurityTokenException {
		RequestSecurityTokenData data = new RequestSecurityTokenData();
		data.setRequestType(ISSUE);
		data.setAppliesTo(config.getAppliesTo());
		STSResponse response = makeRequest(data, token, null, null, false);
		if (response.getRstr() == null) {
			throw new STSClientException(response.getSoapFault().getFaultString());
		}
		return SAML2.first(response.getRstr().getToken(), "Assertion");
	}

	private static Element binarySecurityToken(String valueType, String base64) {
		Element token = WSSE.append(XmlNamespaces.newDocument(), "BinarySecurityToken", base64);
		token.setAttribute("ValueType", valueType);
		token.setAttribute("EncodingType", BASE64_BINARY);
		return token;
	}

	/** TLS with the key of the configured client-certificate keystore; trust stays the JVM's. */
	private SSLContext clientCertificateContext() throws IOException, GeneralSecurityException {
		char[] password = config.getClientCertificateKeystorePassword().toCharArray();
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(config.getClientCertificateKeystore())) {
			keystore.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keystore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}
}
