/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.idp.authn;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;

public interface IdpAuthenticationAdapter {
	Map lookupAuthN(HttpServletRequest request, HttpServletResponse response, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumePath) throws AuthnAdapterException, IOException;

	boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest request, HttpServletResponse response, String resumePath) throws AuthnAdapterException, IOException;

	void configure(Configuration configuration);

	IdpAuthnAdapterDescriptor getAdapterDescriptor();
}
