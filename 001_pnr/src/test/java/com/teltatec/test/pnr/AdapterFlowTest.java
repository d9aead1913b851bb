/*
 * Runs the IdP and SP adapters inside an embedded Jetty server, started once for the class, and
 * drives single sign-on over real HTTP. Each test starts SSO at the IdP and takes the resume
 * location from the 302. It then requests that location with or without HTTP Basic credentials and
 * checks the status: 401 with a challenge, 200 with the success page, or 403. The browser field
 * gives each test instance its own cookie jar, so session state carries across the calls one test
 * makes.
 */
package com.teltatec.test.pnr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.AdapterHost;

/** Walks the SSO flow over HTTP through the host stand-in with the two adapters of this module. */
class AdapterFlowTest {
	private static Server server;
	private static String base;

	@BeforeAll
	static void startHost() throws Exception {
		server = AdapterHost.start(0, AdapterHost.DEFAULT_IDP_ADAPTER, AdapterHost.DEFAULT_SP_ADAPTER);
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterAll
	static void stopHost() throws Exception {
		server.stop();
	}

	/** A browser of its own, with its own cookies: a fresh session. */
	private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * A relative path gets the base prepended, while a full URL, such as an absolute Location, is
	 * sent as it is. With a null username no Authorization header is sent; otherwise user:password
	 * is Base64-encoded from its UTF-8 bytes.
	 */
	private HttpResponse<String> get(String url, String username, String password) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url));
		if (username != null) {
			String credentials = username + ":" + password;
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		// Goes through the instance's client, so cookies set by earlier responses in the same test
		// are sent back.
		return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Starts SSO and returns the resume location that the adapter redirects to. */
	private String start(String query) throws Exception {
		// The query argument is appended after PartnerSpId, so it must be empty or begin with &.
		HttpResponse<String> response = get("/idp/startSSO.ping?PartnerSpId=sp.example" + query, null, null);
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").orElseThrow();
	}

	@Test
	void challengesThenWritesTheAttributes() throws Exception {
		String resume = start("");
		HttpResponse<String> challenge = get(resume, null, null);
		assertEquals(401, challenge.statusCode());
		assertEquals("basic realm=\"PnR Stub IdP Adapter\"", challenge.headers().firstValue("WWW-Authenticate").orElse(null));

		// The password holds colons, so the page shows alice only if the server splits the Basic
		// credentials at the first colon.
		HttpResponse<String> success = get(resume, "alice", "pass:with:colons");
		assertEquals(200, success.statusCode());
		assertTrue(success.body().startsWith("SSO Success"), success.body());
		assertTrue(success.body().contains("username: alice\n"), success.body());
	}

	@Test
	void escapesTheUsernameInThePage() throws Exception {
		HttpResponse<String> success = get(start(""), "a<b&c", "pw");
		// The name is written HTML-escaped: < becomes &lt; and & becomes &amp;.
		assertTrue(success.body().contains("username: a&lt;b&amp;c\n"), success.body());
	}

	@Test
	void refusesFailAsUsernameOrPasswordInAnyCase() throws Exception {
		// FAIL in either field, in any letter case, is refused with 403.
		assertEquals(403, get(start(""), "FaIl", "pw").statusCode());
		assertEquals(403, get(start(""), "bob", "FAIL").statusCode());
	}

	@Test
	void passiveRequestIsNotChallenged() throws Exception {
		HttpResponse<String> response = get(start("&IsPassive=true"), null, null);
		assertEquals(403, response.statusCode());
		// A passive request is refused outright, with no WWW-Authenticate header, so the browser
		// is not prompted.
		assertNull(response.headers().firstValue("WWW-Authenticate").orElse(null));
	}

	@Test
	void forcedAuthnChallengesOnceThenAcceptsOnTheSameSession() throws Exception {
		String resume = start("&ForceAuthn=true");
		// With ForceAuthn, even a request carrying credentials is answered 401 first; the second
		// request, on the same cookie jar, is accepted.
		assertEquals(401, get(resume, "carol", "pw").statusCode());
		HttpResponse<String> success = get(resume, "carol", "pw");
		assertEquals(200, success.statusCode());
		assertTrue(success.body().contains("username: carol"), success.body());
	}
}
