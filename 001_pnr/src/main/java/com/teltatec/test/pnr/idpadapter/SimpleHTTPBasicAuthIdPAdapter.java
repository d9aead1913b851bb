/*
 * Authenticates users for an IdP with HTTP Basic. lookupAuthN first redirects any request that is
 * not at the resume URL to that URL. On the resume request it either sends a Basic challenge
 * through challengeWithBasic or decodes the header and returns the username in a map. The
 * challenge count lives in TransactionalStateSupport keyed by the resume URL: getNumChallenges
 * reads it and each challenge increments it. When the policy demands reauthentication, credentials
 * are accepted only once this marker exists.
 */
package com.teltatec.test.pnr.idpadapter;

import com.teltatec.common.util.B64;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.gui.AdapterConfigurationGuiDescriptor;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.state.TransactionalStateSupport;

/**
 * Stub IdP adapter that challenges with HTTP Basic authentication and accepts
 * any credentials unless the username or password is "fail". The partner SP
 * is ignored and only the username is returned as an attribute.
 */
public class SimpleHTTPBasicAuthIdPAdapter implements IdpAuthenticationAdapter {

	Configuration conf = new Configuration();
	IdpAuthnAdapterDescriptor adapterDescriptor;
	public static final String ATTR_NAME_FAIL = "fail";
	public static final String ATTR_NAME_USERNAME = "username";
	public static final String ATTR_DESCRIPTION = "PnR Stub IdP Adapter";
	/**
	 * The key includes the runtime simple class name, so a subclass stores its count under a
	 * different key.
	 */
	private final String SESSION_KEY_CHALLENGED_USER = this.getClass().getSimpleName() + ":challenged";

	public SimpleHTTPBasicAuthIdPAdapter() {
		Set<String> attrNames = new HashSet<String>();
		attrNames.add(ATTR_NAME_USERNAME);
		AdapterConfigurationGuiDescriptor gui = new AdapterConfigurationGuiDescriptor("Adapter Authenticates Any Username/Password combination except 'fail/fail'");
		// The descriptor exposes only the username attribute, matching the single entry
		// lookupAuthN returns.
		adapterDescriptor = new IdpAuthnAdapterDescriptor(this, ATTR_DESCRIPTION, attrNames, false, gui, true);
	}

	public Map lookupAuthN(HttpServletRequest request, HttpServletResponse response, String partnerSpEntityId, AuthnPolicy authnPolicy, String resumeUrl) throws IOException {
		String authHeader = request.getHeader("Authorization");
		// Sending the browser to the resume URL first means the challenge and its state are always
		// tied to that URL; after the redirect the method returns null.
		if (!request.getRequestURI().endsWith(resumeUrl)) {
			response.sendRedirect(resumeUrl);
		} else {
			TransactionalStateSupport txStateSupport = new TransactionalStateSupport(resumeUrl);
			// Challenges when the header is missing, when the scheme is not Basic (checked in any
			// case), or when reauthentication is required and the transaction holds no challenge
			// marker.
			if (authHeader == null || authHeader.toLowerCase().startsWith("basic") == false || (txStateSupport.getAttribute(SESSION_KEY_CHALLENGED_USER, request, response) == null && authnPolicy.reauthenticate() == true)) {
					challengeWithBasic(request, response, authnPolicy, txStateSupport);
			} else {
				// Drops everything up to the first space, i.e. the scheme, leaving the encoded
				// credentials.
				authHeader = authHeader.substring(authHeader.indexOf(' ') + 1);
				authHeader = B64.decodeToString(authHeader);
				// Splits at the first colon, so "bob:a:b" yields username "bob" and password
				// "a:b".
				int i = authHeader.indexOf(':');
				if (i < 0) {
					// A decoded value without a colon is treated like missing credentials and
					// challenged again.
					challengeWithBasic(request, response, authnPolicy, txStateSupport);
					return null;
				}
				String username = authHeader.substring(0, i);
				String password = authHeader.substring(i + 1);
				// The comparison ignores case, so "FAIL" is rejected as well; rejection returns
				// null without a new challenge.
				if (username.equalsIgnoreCase(ATTR_NAME_FAIL) || password.equalsIgnoreCase(ATTR_NAME_FAIL)) {
					return null;
				}
				Map<String,Object> attributeMap = new HashMap<String, Object>();
				attributeMap.put(ATTR_NAME_USERNAME, username);
				return attributeMap;
			}
		}
		return null;
	}

	public void configure(Configuration configuration) {
		Log log = LogFactory.getLog(this.getClass());
		log.debug(configuration);
	}

	public String getRealm() {
		return ATTR_DESCRIPTION;
	}

	public boolean logoutAuthN(Map authnIdentifiers, HttpServletRequest request, HttpServletResponse response, String resumePath) throws AuthnAdapterException, IOException {
		return true;
	}

	private void challengeWithBasic(HttpServletRequest req, HttpServletResponse resp, AuthnPolicy authnPolicy, TransactionalStateSupport transactionalStateSupport) throws IOException {
		// When interaction is not allowed, nothing is written and lookupAuthN returns null.
		if (authnPolicy.allowUserInteraction()) {
			int numberOfChallenges = getNumChallenges(req, resp, transactionalStateSupport);
			// Stored as a String: the first challenge stores "1", the next "2".
			transactionalStateSupport.setAttribute(SESSION_KEY_CHALLENGED_USER, String.valueOf(numberOfChallenges + 1), req, resp);
			resp.setHeader("WWW-Authenticate", "basic realm=\"" + getRealm()+"\"");
			// The WWW-Authenticate header must be set before sendError commits the 401 response.
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	private int getNumChallenges(HttpServletRequest req, HttpServletResponse resp, TransactionalStateSupport transactionalStateSupport) {
		Object sessionAttr = transactionalStateSupport.getAttribute(SESSION_KEY_CHALLENGED_USER, req, resp);
		int numberOfChallenges = 0;
		if (sessionAttr != null) {
			// Accepts either an Integer or a numeric String; any other value, or an unparseable
			// one, counts as 0.
			if (sessionAttr instanceof Integer) {
				numberOfChallenges = ((Integer) sessionAttr).intValue();
			} else if (sessionAttr instanceof String) {
				try {
					numberOfChallenges = Integer.parseInt((String) sessionAttr);
				} catch (NumberFormatException nfe) {
					// nothing to do here
				}
			}
		}
		return numberOfChallenges;
	}

	/**
	 * Returns the single descriptor built in the constructor rather than a new one per call.
	 */
	public IdpAuthnAdapterDescriptor getAdapterDescriptor() {
		return adapterDescriptor;
	}

}
