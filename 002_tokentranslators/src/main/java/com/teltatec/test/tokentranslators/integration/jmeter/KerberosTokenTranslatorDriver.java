/*
 * JMeter Java sampler that times one Kerberos-to-SAML translation per sample and passes only when
 * the returned subject matches the configured one. setupTest copies the sampler parameters into
 * fields; runTest then runs runSample, or returns failOut's failed result if setup did not flag
 * success. runSample builds a new KerberosTokenTranslator from those fields each time, so every
 * sample includes a full login, ticket request and STS exchange. getDefaultParameters supplies the
 * parameter names that setupTest reads.
 */
package com.teltatec.test.tokentranslators.integration.jmeter;

import com.teltatec.test.tokentranslators.KerberosTokenTranslator;

import java.io.Serializable;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

public class KerberosTokenTranslatorDriver extends AbstractJavaSamplerClient implements Serializable {
	private static final long serialVersionUID = -5742970256547809953L;
	
	private String m_sts_endpoint = null;
	private String m_pfServer = null;
	private String m_appliesTo = null;
	private String m_userPrincipal = null;
	private String m_password = null;
	private String m_subject = null;
	/**
	 * Gates runTest; it starts false, so runTest returns failOut unless setupTest has set it.
	 */
	boolean m_initSuccess = false;
	String m_initError = null;
	
	/**
	 * Parameter names here must match those in getDefaultParameters exactly.
	 */
	public void setupTest(JavaSamplerContext context) {
		m_sts_endpoint = context.getParameter("STS Endpoint");
		m_appliesTo = context.getParameter("Applies To");
		m_pfServer = context.getParameter("PF STS Server");
		m_userPrincipal = context.getParameter("Username");
		m_password = context.getParameter("Password");
		m_subject = context.getParameter("Subject");
		try {
			m_initSuccess = true;
		} catch (Exception ex) {
			m_initError = "Exception occured on test setup: " + ex.getClass().toString() + " occured: " + ex.getMessage();
		}
	}

	public SampleResult runTest(JavaSamplerContext context) {
		if (m_initSuccess) {
			return runSample();
		} else {
			return failOut();
		}
	}
	public void teardownTest(JavaSamplerContext context) {
	}
	
	/**
	 * The timed window runs from sampleStart to sampleEnd in the finally block, so exceptions are
	 * timed too. Mismatches and exceptions both report code "500"; the mismatch message names both
	 * subjects.
	 */
	public SampleResult runSample()
	{
		SampleResult results = new SampleResult();
		results.sampleStart();
		
		String error = null;
		try {
			KerberosTokenTranslator tokenTranslator = new KerberosTokenTranslator(m_pfServer, m_sts_endpoint, m_appliesTo, m_userPrincipal, m_password);
			
			// Generate the token
			String subject = tokenTranslator.doTokenTranslate();
			if (subject.equalsIgnoreCase(m_subject)) {
				results.setSuccessful(true);
				results.setResponseCodeOK();
				results.setResponseMessage("true");
				results.setResponseData("true", null);
			} else {
				results.setSuccessful(false);
				results.setResponseCode("500");
				results.setResponseMessage("Subject in returned token: " + subject + " does not match expected value: " + m_subject);
				results.setResponseData("false", null);
			}
		} catch (Exception ex) {
			error = "KerberosTokenTranslatorDriver: " + ex.getClass().toString() + " occured: " + ex.getMessage();
			getLogger().error(error);
			results.setSuccessful(false);
			results.setResponseCode("500");
			results.setResponseMessage(error);
			results.setResponseData(error, null);
			// The finally block still runs before this return, so sampleEnd is recorded.
			return results;
		} finally {
			results.sampleEnd();
		}
		
		return results;
	}
	
	/**
	 * Returns a failed sample with code "500" after logging m_initError.
	 */
	public SampleResult failOut()
	{
		String error = null;
		SampleResult results = new SampleResult();
		results.sampleStart();
		getLogger().error(m_initError);
		results.setSuccessful(false);
		results.setResponseCode("500");
		results.setResponseMessage(error);
		results.setResponseData(error, null);
		results.sampleEnd();
		return results;
	}

	public Arguments getDefaultParameters() {
		Arguments params = new Arguments();
		params.addArgument("STS Endpoint", "https://<idp>:9031/idp/sts.wst");
		params.addArgument("Applies To","https://<sp>");
		params.addArgument("PF STS Server","<idp>");
		params.addArgument("Username","Thread-${__threadNum}");
		params.addArgument("Password","<password>");
		params.addArgument("Subject","Thread-${__threadNum}@loadtest.example");
		return params;
	}
}
