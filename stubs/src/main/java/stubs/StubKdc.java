/*
 * Starts a KDC for the Kerberos translation, with the stand-in STS beside it in the same JVM: the
 * KDC is Apache Kerby's SimpleKdcServer (a served package) on localhost, TCP only. It writes
 * krb5.conf, the STS's service keytab and a JAAS file into its folder, and points this JVM at them.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class StubKdc {
	public static final String REALM = "LOADTEST.EXAMPLE";
	public static final String SERVICE_PRINCIPAL = "HTTP/localhost";
	/** The JAAS entry of the STS's own login from its keytab. */
	public static final String STS_LOGIN = "stub-sts";

	/** Usage: StubKdc folder kdcPort stsPort usersFile [keystore password] */
	public static void main(String[] args) throws Exception {
		File folder = new File(args[0]);
		start(folder, Integer.parseInt(args[1]), StubSts.loadUsers(args[3]));
		System.out.println("KDC for " + REALM + " started; krb5.conf, sts.keytab and jaas.conf are in " + folder.getAbsolutePath());
		StubSts.main(Arrays.copyOfRange(args, 2, args.length));
	}

	/** Starts the KDC (port 0 takes a free one) with a principal for each user and the STS's service principal. */
	public static SimpleKdcServer start(File folder, int port, Properties users) throws Exception {
		if (port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
		}
		folder.mkdirs();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir(folder);
		kdc.setKdcHost("localhost");
		kdc.setKdcRealm(REALM);
		kdc.setKdcTcpPort(port);
		kdc.setAllowUdp(false);
		kdc.init();
		for (String user : users.stringPropertyNames()) {
			kdc.createPrincipal(user, users.getProperty(user));
		}
		File keytab = new File(folder, "sts.keytab");
		keytab.delete();
		kdc.createAndExportPrincipals(keytab, SERVICE_PRINCIPAL);
		kdc.start();
		File krb5 = write(folder, "krb5.conf", "[libdefaults]\n default_realm = " + REALM
				+ "\n udp_preference_limit = 1\n dns_canonicalize_hostname = false\n[realms]\n " + REALM
				+ " = {\n  kdc = localhost:" + port + "\n }\n[domain_realm]\n localhost = " + REALM + "\n");
		File jaas = write(folder, "jaas.conf", "com.sun.security.jgss.accept {\n com.sun.security.auth.module.Krb5LoginModule required;\n};\n"
				+ STS_LOGIN + " {\n com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true keyTab=\""
				+ keytab.getAbsolutePath() + "\" principal=\"" + SERVICE_PRINCIPAL + "@" + REALM
				+ "\" isInitiator=false storeKey=true doNotPrompt=true;\n};\n");
		// Kerby's init() pointed this property at a file of its own.
		System.setProperty("java.security.krb5.conf", krb5.getAbsolutePath());
		System.setProperty("java.security.auth.login.config", jaas.getAbsolutePath());
		return kdc;
	}

	private static File write(File folder, String name, String text) throws IOException {
		File file = new File(folder, name);
		Files.writeString(file.toPath(), text);
		return file;
	}
}
