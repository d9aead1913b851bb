/*
 * Both tests target the plain-HTTP STS at /idp/sts.wst. A good password yields the user name with
 * the realm LOADTEST.EXAMPLE appended. A wrong password surfaces as the JAAS LoginException rather
 * than as an STS fault.
 */
package com.teltatec.test.tokentranslators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;

/** Logs in at the stand-in KDC and trades the service ticket for HTTP/localhost at the stand-in STS. */
class KerberosTokenTranslatorTest {
	private static final String ENDPOINT = StandIns.HTTP_STS + "/idp/sts.wst";

	@Test
	void tradesTheServiceTicketForTheClientPrincipal() throws Exception {
		KerberosTokenTranslator translator = new KerberosTokenTranslator("localhost", ENDPOINT, "https://saas-app.example", "Thread-1", "secret-1");
		assertEquals("Thread-1@LOADTEST.EXAMPLE", translator.doTokenTranslate());
	}

	@Test
	void wrongPasswordFailsAtTheLogin() {
		KerberosTokenTranslator translator = new KerberosTokenTranslator("localhost", ENDPOINT, "https://saas-app.example", "Thread-1", "wrong");
		assertThrows(LoginException.class, translator::doTokenTranslate);
	}
}
