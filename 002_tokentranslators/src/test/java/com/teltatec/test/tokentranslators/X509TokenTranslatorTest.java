/*
 * Loads the keystore once and builds each translator with a keystore alias, the HTTPS endpoint at
 * /pf/sts.wst and the ids X509 and saml2generator. doTokenTranslate returns whether the subject in
 * the answer matches the expected DN, regardless of case. An alias absent from the keystore throws
 * IllegalArgumentException. getStsEndpoint appends only the ids it is given as query parameters.
 */
package com.teltatec.test.tokentranslators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Translates over TLS with a client certificate at the HTTPS stand-in STS. */
class X509TokenTranslatorTest {
	static final String USER_DN = "CN=TEST.USER.0000000001,OU=Testing,O=Example Org,C=US";
	private static final String ENDPOINT = StandIns.HTTPS_STS + "/pf/sts.wst";
	private static KeyStore keystore;

	@BeforeAll
	static void loadKeystore() throws Exception {
		keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(StandIns.KEYSTORE)) {
			keystore.load(in, "changeit".toCharArray());
		}
	}

	private static X509TokenTranslator translator(String alias, String expectedDN) {
		return new X509TokenTranslator(StandIns.KEYSTORE, "changeit", alias, ENDPOINT, "X509", "saml2generator", expectedDN, "https://saas-app.example");
	}

	@Test
	void matchesTheCertificateDnInAnyCase() throws Exception {
		assertTrue(translator("mykey3", USER_DN.toLowerCase()).doTokenTranslate(keystore, null));
		// The mykey alias must give false for USER_DN: a mismatch is reported as a result, not an
		// exception.
		assertFalse(translator("mykey", USER_DN).doTokenTranslate(keystore, null));
	}

	@Test
	void aliasMissingFromTheKeystoreFails() {
		assertThrows(IllegalArgumentException.class, () -> translator("nokey", USER_DN).doTokenTranslate(keystore, null));
	}

	@Test
	void endpointCarriesTheGivenIds() {
		X509TokenTranslator translator = translator("mykey3", USER_DN);
		// The first parameter follows ? and the next follows &, and a null id is left out
		// entirely, as the four cases show.
		assertEquals("u?TokenProcessorId=p&TokenGeneratorId=g", translator.getStsEndpoint("u", "p", "g"));
		assertEquals("u", translator.getStsEndpoint("u", null, null));
		assertEquals("u?TokenProcessorId=p", translator.getStsEndpoint("u", "p", null));
		assertEquals("u?TokenGeneratorId=g", translator.getStsEndpoint("u", null, "g"));
	}
}
