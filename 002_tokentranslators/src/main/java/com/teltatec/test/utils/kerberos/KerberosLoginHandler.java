/*
 * Answers a JAAS login with fixed values: each NameCallback gets the principal and each
 * PasswordCallback gets a new char array of the password.
 */
package com.teltatec.test.utils.kerberos;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the JAAS Kerberos login with the principal and password it was built with.
 */
public class KerberosLoginHandler implements CallbackHandler {
	private String m_principal = null;
	private String m_password = null;

	public KerberosLoginHandler(String principal, String password) {
		m_principal = principal;
		m_password = password;
	}

	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(m_principal);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(m_password.toCharArray());
			} else {
				// Any other callback type aborts the whole login at that callback, so callbacks
				// after it are left unfilled.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
