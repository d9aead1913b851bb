/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps attributes for the one transaction under the resume path given, in the request's HttpSession
 * but apart from what SessionStateSupport reads there.
 */
public class TransactionalStateSupport {
	private final String resumePath;

	public TransactionalStateSupport(String resumePath) {
		this.resumePath = resumePath;
	}

	public Object getAttribute(String key, HttpServletRequest request, HttpServletResponse response) {
		return new SessionStateSupport().getAttribute(resumePath + "#" + key, request, response);
	}

	public void setAttribute(String key, Object value, HttpServletRequest request, HttpServletResponse response) {
		request.getSession(true).setAttribute(resumePath + "#" + key, value);
	}
}
