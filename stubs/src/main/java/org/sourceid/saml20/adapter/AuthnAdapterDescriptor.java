/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter;

import java.util.Set;

public class AuthnAdapterDescriptor {
	private final String description;
	private final Set<String> attributeContract;

	public AuthnAdapterDescriptor(Object adapter, String description, Set<String> attributeContract, boolean supportsExtendedContract) {
		this.description = description;
		this.attributeContract = attributeContract;
	}

	public String getDescription() {
		return description;
	}

	public Set<String> getAttributeContract() {
		return attributeContract;
	}
}
