/*
 * Checks the username and password translator against the plain-HTTP STS. One exchange is read
 * back as subject, attribute string, token XML, assertion text and Base64 form. With a wrong
 * password, the STS's SOAP fault string must come back as an STSClientException.
 */
package com.teltatec.test.tokentranslators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.sts.clientapi.STSClientException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class UsernameTokenTranslatorTest {
	private static final String APPLIES_TO = "https://saas-app.example";
	private static final String ENDPOINT = StandIns.HTTP_STS + "/idp/sts.wst";

	@Test
	void tradesUsernameAndPasswordForAnAssertion() throws Exception {
		UsernameTokenTranslator translator = new UsernameTokenTranslator(ENDPOINT, APPLIES_TO, "Thread-2", "secret-2");
		assertEquals("Thread-2", translator.getSubjectDN());
		// The expected string pairs subject and appliesTo in that order, joined by a semicolon,
		// with appliesTo echoing APPLIES_TO.
		assertEquals("subject=Thread-2;appliesTo=" + APPLIES_TO, translator.getAllAttributes());
		assertTrue(translator.getTokenXML().contains(">Thread-2</saml2:NameID>"));

		String assertion = translator.getAssertion().trim();
		assertTrue(assertion.startsWith("<saml2:Assertion") && assertion.endsWith("</saml2:Assertion>"), assertion);
		// The decoded text is compared with the assertion once the ID and IssueInstant attributes
		// are removed from both; for example, ID="_a1" Version becomes Version.
		String decoded = new String(Base64.getDecoder().decode(translator.getBase64EncodedTokenXML()), StandardCharsets.UTF_8);
		// Each call issues a fresh assertion, so only its shape can match.
		assertEquals(assertion.replaceAll("(ID|IssueInstant)=\"[^\"]*\"", ""), decoded.trim().replaceAll("(ID|IssueInstant)=\"[^\"]*\"", ""));
	}

	@Test
	void wrongPasswordEndsInTheFaultString() {
		UsernameTokenTranslator translator = new UsernameTokenTranslator(ENDPOINT, APPLIES_TO, "Thread-2", "wrong");
		// Both getters fail with the fault text exactly as the STS sent it, not a wrapped message.
		assertEquals("authentication failed", assertThrows(STSClientException.class, translator::getAssertion).getMessage());
		assertEquals("authentication failed", assertThrows(STSClientException.class, translator::getSubjectDN).getMessage());
	}
}
