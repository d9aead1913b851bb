package com.teltatec.test.utils.kerberos;

import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Run in Subject.doAs as the logged-in user, returns the first token of a Kerberos 5 GSS context
 * for the service HTTP@server: the AP-REQ that carries the service ticket.
 */
public class KerberosServiceTicketGenerator implements PrivilegedExceptionAction<byte[]> {
	private static final String KERBEROS_5_OID = "1.2.840.113554.1.2.2";
	private String m_userPrincipal = null;
	private String m_server = null;

	public KerberosServiceTicketGenerator(String userPrincipal, String server) {
		m_userPrincipal = userPrincipal;
		m_server = server;
	}

	public byte[] run() throws Exception {
		Oid kerberos5 = new Oid(KERBEROS_5_OID);
		GSSManager manager = GSSManager.getInstance();
		GSSName user = manager.createName(m_userPrincipal, GSSName.NT_USER_NAME);
		GSSCredential credential = manager.createCredential(user, GSSCredential.DEFAULT_LIFETIME, kerberos5, GSSCredential.INITIATE_ONLY);
		GSSName service = manager.createName("HTTP@" + m_server, GSSName.NT_HOSTBASED_SERVICE);
		GSSContext context = manager.createContext(service, kerberos5, credential, GSSContext.DEFAULT_LIFETIME);
		try {
			return context.initSecContext(new byte[0], 0, 0);
		} finally {
			context.dispose();
		}
	}
}
