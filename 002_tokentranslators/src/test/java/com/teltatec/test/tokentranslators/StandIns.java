package com.teltatec.test.tokentranslators;

import java.io.File;
import java.util.Properties;

import stubs.StubKdc;
import stubs.StubSts;

/**
 * The stand-ins that the tests share, started once for the test JVM, since the Kerberos and JAAS
 * settings that the KDC writes hold for the whole JVM.
 */
public final class StandIns {
	public static final String KEYSTORE = "../stubs/customKeystore";
	public static final String HTTP_STS;
	public static final String HTTPS_STS;

	static {
		try {
			Properties users = StubSts.loadUsers("../stubs/users.properties");
			StubKdc.start(new File("target/kdc"), 0, users);
			HTTP_STS = "http://127.0.0.1:" + StubSts.start(0, users, null, null).getAddress().getPort();
			HTTPS_STS = "https://localhost:" + StubSts.start(0, users, KEYSTORE, "changeit").getAddress().getPort();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
