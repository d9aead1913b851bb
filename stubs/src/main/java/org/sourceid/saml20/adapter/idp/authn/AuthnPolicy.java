/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.idp.authn;

public class AuthnPolicy {
	private final boolean allowUserInteraction;
	private final boolean reauthenticate;

	public AuthnPolicy(boolean allowUserInteraction, boolean reauthenticate) {
		this.allowUserInteraction = allowUserInteraction;
		this.reauthenticate = reauthenticate;
	}

	public boolean allowUserInteraction() {
		return allowUserInteraction;
	}

	public boolean reauthenticate() {
		return reauthenticate;
	}
}
