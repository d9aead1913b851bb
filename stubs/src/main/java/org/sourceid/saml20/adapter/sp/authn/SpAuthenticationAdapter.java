/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.sp.authn;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;

public interface SpAuthenticationAdapter {
	Serializable createAuthN(SsoContext ssoContext, HttpServletRequest request, HttpServletResponse response, String resumePath) throws AuthnAdapterException, IOException;

	String lookupLocalUserId(HttpServletRequest request, HttpServletResponse response, String partnerIdpEntityId, String resumePath) throws AuthnAdapterException, IOException;

	boolean logoutAuthN(Serializable channelState, HttpServletRequest request, HttpServletResponse response, String resumePath) throws AuthnAdapterException, IOException;

	AuthnAdapterDescriptor getAdapterDescriptor();

	void configure(Configuration configuration);
}
