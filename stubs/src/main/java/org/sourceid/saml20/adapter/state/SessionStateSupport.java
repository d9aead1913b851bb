/* Stand-in for the adapter SDK of the federation server that loads the 001_pnr adapters: only the members they and stubs.AdapterHost call. */
package org.sourceid.saml20.adapter.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/** Keeps attributes in the request's HttpSession under the key given. */
public class SessionStateSupport {
	public Object getAttribute(String key, HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getAttribute(key);
	}
}
