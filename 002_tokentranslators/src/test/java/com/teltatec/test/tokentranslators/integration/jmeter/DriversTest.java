/*
 * Runs each JMeter Java sampler driver outside JMeter. sample builds an Arguments list from
 * alternating names and values, wraps it in a JavaSamplerContext, then calls setupTest and runTest
 * on that same context. The username driver is checked in every Return mode, with Validate
 * compared against its answer. The Kerberos driver is checked for a subject mismatch. The x509
 * driver is checked for a setup failure that arrives inside the result instead of being thrown.
 */
package com.teltatec.test.tokentranslators.integration.jmeter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltatec.test.tokentranslators.StandIns;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.junit.jupiter.api.Test;

/** Each driver as JMeter calls it: setupTest with the sampler's arguments, then runTest. */
class DriversTest {
	private static final String STS = StandIns.HTTP_STS + "/idp/sts.wst";

	/**
	 * namesAndValues must have even length, since an odd count makes namesAndValues[i + 1] run out
	 * of bounds; for example, "Username", "Thread-3", "Password", "secret-3" adds two arguments.
	 */
	private static SampleResult sample(AbstractJavaSamplerClient driver, String... namesAndValues) {
		Arguments arguments = new Arguments();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			arguments.addArgument(namesAndValues[i], namesAndValues[i + 1]);
		}
		JavaSamplerContext context = new JavaSamplerContext(arguments);
		driver.setupTest(context);
		return driver.runTest(context);
	}

	/**
	 * returnMode picks what the driver answers with; a null validate, as in the Token cases, does
	 * not fail the sample.
	 */
	private static SampleResult username(String returnMode, String validate) {
		return sample(new UsernameTokenTranslatorDriver(), "STS Endpoint", STS, "Applies To", "https://saas-app.example",
				"Username", "Thread-3", "Password", "secret-3", "Return", returnMode, "Validate", validate);
	}

	@Test
	void usernameDriverAnswersInEachReturnMode() {
		SampleResult subject = username("Subject", "Thread-3");
		assertTrue(subject.isSuccessful());
		assertEquals("Thread-3", subject.getResponseDataAsString());

		SampleResult attributes = username("Attributes", "subject=Thread-3;appliesTo=https://saas-app.example");
		assertTrue(attributes.isSuccessful());
		// Dropping the appliesTo pair fails, so the check is not a prefix or substring match.
		assertFalse(username("Attributes", "subject=Thread-3").isSuccessful());

		SampleResult token = username("Token", null);
		assertTrue(token.isSuccessful() && token.getResponseDataAsString().contains(">Thread-3</saml2:NameID>"));

		SampleResult base64 = username("Base64 Encoded Token", null);
		String decoded = new String(Base64.getDecoder().decode(base64.getResponseDataAsString()), StandardCharsets.UTF_8);
		assertTrue(base64.isSuccessful() && decoded.trim().startsWith("<saml2:Assertion"), decoded);

		// An unknown Return value fails with response code 500 and a body that lists the four
		// accepted modes.
		SampleResult unknown = username("Everything", null);
		assertFalse(unknown.isSuccessful());
		assertEquals("500", unknown.getResponseCode());
		assertTrue(unknown.getResponseDataAsString().contains("Subject | Attributes | Token | Base64 Encoded Token"));
	}

	@Test
	void kerberosDriverReportsASubjectMismatch() {
		SampleResult result = sample(new KerberosTokenTranslatorDriver(), "STS Endpoint", STS, "Applies To", "https://saas-app.example",
				"PF STS Server", "localhost", "Username", "Thread-1", "Password", "secret-1", "Subject", "Thread-2@LOADTEST.EXAMPLE");
		assertFalse(result.isSuccessful());
		// The message names the subject that came back first and the expected one second.
		assertEquals("Subject in returned token: Thread-1@LOADTEST.EXAMPLE does not match expected value: Thread-2@LOADTEST.EXAMPLE",
				result.getResponseMessage());
	}

	@Test
	void x509DriverCarriesTheSetupError() {
		// A keystore path that does not exist fails in setupTest, and runTest reports it as a
		// failed sample whose message names the exception class.
		SampleResult result = sample(new x509TokenTranslatorDriver(), "Keystore", "target/no-such-keystore", "Keystore Password", "changeit");
		assertFalse(result.isSuccessful());
		assertTrue(result.getResponseMessage().startsWith("Exception occured on test setup: class java.io.FileNotFoundException"),
				result.getResponseMessage());
	}
}
