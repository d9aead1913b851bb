/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter;

public class AuthnAdapterException extends Exception {
	public AuthnAdapterException(String message) {
		super(message);
	}
}
