package com.teltatec.test.pnr.spadapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.AuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.sp.authn.SpAuthenticationAdapter;
import org.sourceid.saml20.adapter.sp.authn.SsoContext;

/**
 * Stub SP adapter called after the incoming assertion has been processed.
 * This adapter creates a simple response, containing all attributes
 * received from the assertion.
 */
public class SimpleAttributeWriterSpAdapter
			implements SpAuthenticationAdapter
{
	public static final String DESCRIPTION = "PnR Stub SP Adapter";

	/**
	 * Name of the attribute in the adapter contract
	 */
	private static final String UID = "ID";

	/** Writes the received subject attributes to the response. */
	public Serializable createAuthN(SsoContext ssoContext,
  									HttpServletRequest request,
  									HttpServletResponse response,
  									String resumePath)
  		throws AuthnAdapterException, IOException
  	{
  		// Sets a Boolean request flag before anything is written to the response.
  		request.setAttribute("create.authn.complete", true);
  		// The content type is set before getWriter so that the writer's encoding follows it.
  		response.setContentType("text/html");
  		PrintWriter writer = response.getWriter();
  		Map<String, AttributeValue> attributes = ssoContext.getSubjectAttrs();
  		StringBuilder output = new StringBuilder();
  		output.append("SSO Success");
  		output.append("\n");
  		// Keys and values are HTML-escaped because the body is sent as text/html. String.valueOf
  		// renders a null key or null inner value as "null".
  		for( Map.Entry<String, AttributeValue> entry : attributes.entrySet() ) {
  			output.append(escapeHtml(String.valueOf(entry.getKey())));
  			output.append(": ");
  			output.append(escapeHtml(String.valueOf(entry.getValue().getValue())));
  			output.append("\n");
  		}
  		writer.write(output.toString());
  		writer.flush();
  		// This empty string is the channel state, and logoutAuthN here ignores its channel state.
  		return "";
  	}

	/**
	 * Replaces the five characters that are special in HTML text and quoted attributes, so "a<b"
	 * becomes "a&lt;b". An empty input returns an empty string.
	 */
	private static String escapeHtml(String text)
	{
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * @see org.sourceid.saml20.adapter.sp.authn.SpAuthenticationAdapter#lookupLocalUserId
	 */
	public String lookupLocalUserId(HttpServletRequest req,
									HttpServletResponse resp,
									String partnerIdpEntityId,
									String resumePath)
		throws AuthnAdapterException, IOException
	{
		// Null means no local user id is looked up.
		return null;
	}

	/**
	 * @see org.sourceid.saml20.adapter.sp.authn.SpAuthenticationAdapter#logoutAuthN(java.io.Serializable,
	 * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.String)
	 */
	public boolean logoutAuthN(Serializable channelState,
							   HttpServletRequest request,
							   HttpServletResponse response,
							   String resumePath)
		throws AuthnAdapterException, IOException
	{
		return true;
	}

	public AuthnAdapterDescriptor getAdapterDescriptor()
	{
		// A new descriptor is built on each call and lists only the "ID" attribute.
		return new AuthnAdapterDescriptor(this, DESCRIPTION, Collections.singleton(UID), true);
	}

	public void configure(Configuration config)
	{
	}
}
