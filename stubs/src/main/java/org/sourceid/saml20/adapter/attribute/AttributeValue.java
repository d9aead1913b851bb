/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.attribute;

public class AttributeValue {
	private final String value;

	public AttributeValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
