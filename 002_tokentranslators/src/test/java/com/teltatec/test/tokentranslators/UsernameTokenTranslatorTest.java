package com.teltatec.test.tokentranslators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.teltatec.sts.clientapi.STSClientException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StubSts;

class UsernameTokenTranslatorTest {
	private static final String APPLIES_TO = "https://saas-app.example";
	private static HttpServer sts;
	private static String endpoint;

	@BeforeAll
	static void startSts() throws Exception {
		sts = StubSts.start(0, StubSts.loadUsers("../stubs/users.properties"), null, null);
		endpoint = "http://127.0.0.1:" + sts.getAddress().getPort() + "/idp/sts.wst";
	}

	@AfterAll
	static void stopSts() {
		sts.stop(0);
	}

	@Test
	void tradesUsernameAndPasswordForAnAssertion() throws Exception {
		UsernameTokenTranslator translator = new UsernameTokenTranslator(endpoint, APPLIES_TO, "Thread-2", "secret-2");
		assertEquals("Thread-2", translator.getSubjectDN());
		assertEquals("subject=Thread-2;appliesTo=" + APPLIES_TO, translator.getAllAttributes());
		assertTrue(translator.getTokenXML().contains(">Thread-2</saml2:NameID>"));

		String assertion = translator.getAssertion().trim();
		assertTrue(assertion.startsWith("<saml2:Assertion") && assertion.endsWith("</saml2:Assertion>"), assertion);
		String decoded = new String(Base64.getDecoder().decode(translator.getBase64EncodedTokenXML()), StandardCharsets.UTF_8);
		// Each call issues a fresh assertion, so only its shape can match.
		assertEquals(assertion.replaceAll("(ID|IssueInstant)=\"[^\"]*\"", ""), decoded.trim().replaceAll("(ID|IssueInstant)=\"[^\"]*\"", ""));
	}

	@Test
	void wrongPasswordEndsInTheFaultString() {
		UsernameTokenTranslator translator = new UsernameTokenTranslator(endpoint, APPLIES_TO, "Thread-2", "wrong");
		assertEquals("authentication failed", assertThrows(STSClientException.class, translator::getAssertion).getMessage());
		assertEquals("authentication failed", assertThrows(STSClientException.class, translator::getSubjectDN).getMessage());
	}
}
