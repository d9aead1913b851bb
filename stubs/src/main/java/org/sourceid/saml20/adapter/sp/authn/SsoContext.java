/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.sp.authn;

import java.util.Map;

import org.sourceid.saml20.adapter.attribute.AttributeValue;

public class SsoContext {
	private final Map<String, AttributeValue> subjectAttrs;

	public SsoContext(Map<String, AttributeValue> subjectAttrs) {
		this.subjectAttrs = subjectAttrs;
	}

	public Map<String, AttributeValue> getSubjectAttrs() {
		return subjectAttrs;
	}
}
