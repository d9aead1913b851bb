/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Keeps attributes in the request's HttpSession under the key given, as SessionStateSupport does. */
public class TransactionalStateSupport extends SessionStateSupport {
	public TransactionalStateSupport(String resumePath) {
	}

	public void setAttribute(String key, Object value, HttpServletRequest request, HttpServletResponse response) {
		request.getSession(true).setAttribute(key, value);
	}
}
