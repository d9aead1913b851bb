/*
 * Stand-in for the federation server that loads the 001_pnr adapters: an embedded Jetty on
 * 127.0.0.1 that starts SSO and SLO the way the server calls the adapters, and no more.
 */
package stubs;

import java.io.IOException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.sourceid.saml20.adapter.AuthnAdapterDescriptor;
import org.sourceid.saml20.adapter.AuthnAdapterException;
import org.sourceid.saml20.adapter.attribute.AttributeValue;
import org.sourceid.saml20.adapter.conf.Configuration;
import org.sourceid.saml20.adapter.idp.authn.AuthnPolicy;
import org.sourceid.saml20.adapter.idp.authn.IdpAuthenticationAdapter;
import org.sourceid.saml20.adapter.sp.authn.SpAuthenticationAdapter;
import org.sourceid.saml20.adapter.sp.authn.SsoContext;
import org.sourceid.saml20.adapter.state.SessionStateSupport;

public class AdapterHost extends HttpServlet {
	public static final String DEFAULT_IDP_ADAPTER = "com.teltatec.test.pnr.idpadapter.SimpleHTTPBasicAuthIdPAdapter";
	public static final String DEFAULT_SP_ADAPTER = "com.teltatec.test.pnr.spadapter.SimpleAttributeWriterSpAdapter";
	private static final String RESUME_PREFIX = "/idp/resume/";

	/** What startSSO opened, kept in the session under its resume path. */
	private record Transaction(String partnerSpId, AuthnPolicy policy) implements Serializable {}

	private final IdpAuthenticationAdapter idpAdapter;
	private final SpAuthenticationAdapter spAdapter;

	public AdapterHost(IdpAuthenticationAdapter idpAdapter, SpAuthenticationAdapter spAdapter) {
		this.idpAdapter = idpAdapter;
		this.spAdapter = spAdapter;
	}

	/** Usage: AdapterHost [port [idpAdapterClass [spAdapterClass]]] */
	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9031,
				args.length > 1 ? args[1] : DEFAULT_IDP_ADAPTER, args.length > 2 ? args[2] : DEFAULT_SP_ADAPTER);
		System.out.println("Listening on http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
		server.join();
	}

	/** Loads and configures both adapters, then serves them on 127.0.0.1 (port 0 takes a free one). */
	public static Server start(int port, String idpAdapterClass, String spAdapterClass) throws Exception {
		IdpAuthenticationAdapter idp = (IdpAuthenticationAdapter) Class.forName(idpAdapterClass).getDeclaredConstructor().newInstance();
		SpAuthenticationAdapter sp = (SpAuthenticationAdapter) Class.forName(spAdapterClass).getDeclaredConstructor().newInstance();
		// Both adapters get an empty Configuration here, so they see none of the fields that the
		// federation server would fill in from their admin settings.
		idp.configure(new Configuration());
		sp.configure(new Configuration());
		describe(idp.getAdapterDescriptor());
		describe(sp.getAdapterDescriptor());

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new AdapterHost(idp, sp)), "/idp/*");
		server.setHandler(context);
		server.start();
		return server;
	}

	private static void describe(AuthnAdapterDescriptor descriptor) {
		System.out.println(descriptor.getDescription() + ", attribute contract: " + descriptor.getAttributeContract());
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getRequestURI();
		try {
			if (path.equals("/idp/startSSO.ping")) {
				String resumePath = RESUME_PREFIX + UUID.randomUUID();
				Transaction tx = new Transaction(req.getParameter("PartnerSpId"), new AuthnPolicy(
						!Boolean.parseBoolean(req.getParameter("IsPassive")), Boolean.parseBoolean(req.getParameter("ForceAuthn"))));
				req.getSession(true).setAttribute(resumePath, tx);
				authenticate(req, resp, tx, resumePath);
			} else if (path.startsWith(RESUME_PREFIX) && new SessionStateSupport().getAttribute(path, req, resp) instanceof Transaction tx) {
				authenticate(req, resp, tx, path);
			} else if (path.equals("/idp/startSLO.ping")) {
				// Logout passes null for the identifiers or channel state from SSO and for the
				// resume path, where the federation server supplies those of the user's session.
				boolean idpOut = idpAdapter.logoutAuthN(null, req, resp, null);
				boolean spOut = spAdapter.logoutAuthN(null, req, resp, null);
				resp.setContentType("text/plain");
				resp.getWriter().println(idpOut && spOut ? "SLO Success" : "SLO Failure");
			} else {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (AuthnAdapterException e) {
			throw new IOException(e);
		}
	}

	private void authenticate(HttpServletRequest req, HttpServletResponse resp, Transaction tx, String resumePath)
			throws IOException, AuthnAdapterException {
		Map<?, ?> attributes = idpAdapter.lookupAuthN(req, resp, tx.partnerSpId(), tx.policy(), resumePath);
		if (attributes != null) {
			req.getSession().removeAttribute(resumePath);
			Map<String, AttributeValue> subjectAttrs = new LinkedHashMap<String, AttributeValue>();
			for (Map.Entry<?, ?> entry : attributes.entrySet()) {
				subjectAttrs.put(String.valueOf(entry.getKey()), new AttributeValue(String.valueOf(entry.getValue())));
			}
			// The IdP adapter's attributes go straight to the SP adapter in the same request, each
			// value turned into a string, whereas the federation server carries them to the SP
			// side in a SAML assertion.
			spAdapter.lookupLocalUserId(req, resp, tx.partnerSpId(), resumePath);
			spAdapter.createAuthN(new SsoContext(subjectAttrs), req, resp, resumePath);
		} else if (!resp.isCommitted()) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, "SSO Failure: authentication failed");
		}
	}
}
