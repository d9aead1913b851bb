/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.idp.authn;

import java.util.Set;

import org.sourceid.saml20.adapter.AuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;

public class IdpAuthnAdapterDescriptor extends AuthnAdapterDescriptor {
	public IdpAuthnAdapterDescriptor(Object adapter, String description, Set<String> attributeContract, boolean supportsExtendedContract, AdapterConfigurationGuiDescriptor gui, boolean supportsLogout) {
		super(adapter, description, attributeContract, supportsExtendedContract);
	}
}
