/*
 * Stand-in for the federation server's WS-Trust STS: answers RequestSecurityToken Issue requests
 * over SOAP 1.1 on 127.0.0.1 with an unsigned SAML 2.0 assertion for the identity that the
 * request's security token proves, or with a SOAP fault.
 */
package stubs;

import static com.teltatec.sts.commonutils.xml.XmlNamespaces.SAML2;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.SOAP;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WSA;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WSSE;
import static com.teltatec.sts.commonutils.xml.XmlNamespaces.WST;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.xml.transform.stream.StreamResult;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import com.teltatec.sts.clientapi.STSClient;
import com.teltatec.sts.commonutils.xml.XmlNamespaces;

public class StubSts implements HttpHandler {
	/** The alias of the STS's own key in the keystore it is started with. */
	public static final String KEY_ALIAS = "sts";
	public static final String ISSUER = "urn:stubs:sts";
	public static final String KERBEROS_AP_REQ = "http://docs.oasis-open.org/wss/oasis-wss-kerberos-token-profile-1.1#GSS_Kerberosv5_AP_REQ";

	private final Properties users;

	public StubSts(Properties users) {
		this.users = users;
	}

	/** Usage: StubSts port usersFile [keystore password] (with a keystore it serves HTTPS). */
	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), loadUsers(args[1]),
				args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		System.out.println("STS listening on " + (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort());
	}

	public static Properties loadUsers(String file) throws IOException {
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			users.load(in);
		}
		return users;
	}

	/** Serves on 127.0.0.1 (port 0 takes a free one); HTTPS when a keystore is given. */
	public static HttpServer start(int port, Properties users, String keystore, String password) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer server = keystore == null ? HttpServer.create(address, 0) : httpsServer(address, keystore, password.toCharArray());
		server.createContext("/", new StubSts(users));
		server.start();
		return server;
	}

	/** Its own key from the keystore, the keystore's certificates as those it trusts; it asks clients for a certificate. */
	private static HttpsServer httpsServer(InetSocketAddress address, String keystoreFile, char[] password) throws Exception {
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(keystoreFile)) {
			keystore.load(in, password);
		}
		KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
		own.load(null, null);
		own.setKeyEntry(KEY_ALIAS, keystore.getKey(KEY_ALIAS, password), password, keystore.getCertificateChain(KEY_ALIAS));
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(own, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keystore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(address, 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters ssl = context.getDefaultSSLParameters();
				ssl.setWantClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Document answer = XmlNamespaces.newDocument();
		Element body = SOAP.append(SOAP.append(answer, "Envelope", null), "Body", null);
		int status = 200;
		try {
			Element request = XmlNamespaces.parse(exchange.getRequestBody()).getDocumentElement();
			String subject = authenticate(WSSE.first(request, "Security"), exchange);
			Element address = WSA.first(request, "Address");
			Element token = WST.append(WST.append(body, "RequestSecurityTokenResponse", null), "RequestedSecurityToken", null);
			assertion(token, subject, address == null ? null : address.getTextContent());
		} catch (Exception e) {
			status = 500;
			Element fault = SOAP.append(body, "Fault", null);
			fault.appendChild(answer.createElement("faultcode")).setTextContent("soap:Client");
			fault.appendChild(answer.createElement("faultstring")).setTextContent(e.getMessage());
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, 0);
		try (OutputStream out = exchange.getResponseBody()) {
			XmlNamespaces.write(answer, new StreamResult(out), false);
		}
	}

	/** The identity that the WS-Security header's token proves. */
	private String authenticate(Element security, HttpExchange exchange) throws Exception {
		Element usernameToken = security == null ? null : WSSE.first(security, "UsernameToken");
		Element binaryToken = security == null ? null : WSSE.first(security, "BinarySecurityToken");
		if (usernameToken != null) {
			String username = WSSE.first(usernameToken, "Username").getTextContent();
			Element password = WSSE.first(usernameToken, "Password");
			// Only the users file is consulted, with the password compared as plain text, whereas
			// the federation server checks a UsernameToken through the password validators set up
			// for its STS.
			if (password == null || !password.getTextContent().equals(users.getProperty(username))) {
				throw new SecurityException("authentication failed");
			}
			return username;
		}
		String valueType = binaryToken == null ? null : binaryToken.getAttribute("ValueType");
		if (STSClient.X509V3.equals(valueType)) {
			try {
				((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
			} catch (ClassCastException | SSLPeerUnverifiedException e) {
				throw new SecurityException("client certificate required");
			}
			byte[] der = Base64.getMimeDecoder().decode(binaryToken.getTextContent());
			X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			return certificate.getSubjectX500Principal().getName();
		}
		if (KERBEROS_AP_REQ.equals(valueType)) {
			return acceptKerberos(Base64.getMimeDecoder().decode(binaryToken.getTextContent()));
		}
		throw new SecurityException("unsupported security token" + (valueType == null ? "" : ": " + valueType));
	}

	/** Accepts the AP-REQ as the service principal logged in from its keytab; the client principal is the identity. */
	private static String acceptKerberos(byte[] apReq) throws Exception {
		LoginContext login = new LoginContext(StubKdc.STS_LOGIN);
		login.login();
		try {
			return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
				GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
				try {
					context.acceptSecContext(apReq, 0, apReq.length);
					return context.getSrcName().toString();
				} finally {
					context.dispose();
				}
			});
		} catch (PrivilegedActionException e) {
			throw new SecurityException("Kerberos token rejected: " + e.getException().getMessage());
		} finally {
			login.logout();
		}
	}

	/**
	 * The assertion has no Conditions or AuthnStatement, and the AppliesTo address travels only as
	 * an attribute named appliesTo, whereas the federation server's STS limits the assertion's
	 * audience to that address.
	 */
	private static void assertion(Element parent, String subject, String appliesTo) {
		Element assertion = SAML2.append(parent, "Assertion", null);
		assertion.setAttribute("ID", "_" + UUID.randomUUID());
		assertion.setAttribute("Version", "2.0");
		assertion.setAttribute("IssueInstant", Instant.now().toString());
		SAML2.append(assertion, "Issuer", ISSUER);
		SAML2.append(SAML2.append(assertion, "Subject", null), "NameID", subject);
		Element statement = SAML2.append(assertion, "AttributeStatement", null);
		attribute(statement, "subject", subject);
		attribute(statement, "appliesTo", appliesTo);
	}

	private static void attribute(Element statement, String name, String value) {
		Element attribute = SAML2.append(statement, "Attribute", null);
		attribute.setAttribute("Name", name);
		SAML2.append(attribute, "AttributeValue", value);
	}
}
