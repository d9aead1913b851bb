/*
 * JMeter Java sampler that requests a token from an STS with a username and password and, by the
 * "Return" parameter, reports the token XML, its Base64 form, the subject or the attribute list.
 * Subject and attributes are compared exactly with the "Validate" parameter to decide pass or
 * fail, while the two token forms pass whenever the STS calls succeed. setupTest stores the
 * parameters, runTest dispatches to runSample or failOut, and runSample builds a new
 * UsernameTokenTranslator per sample.
 */
package com.teltatec.test.tokentranslators.integration.jmeter;

import com.teltatec.test.tokentranslators.UsernameTokenTranslator;

import java.io.Serializable;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

public class UsernameTokenTranslatorDriver extends AbstractJavaSamplerClient implements Serializable {
	private static final long serialVersionUID = -5742970256547809953L;
	/**
	 * These constants are the accepted Return values and also appear in the defaults and the error
	 * text; a value must match one exactly, including case and spaces, e.g. "Base64 Encoded
	 * Token".
	 */
	private static final String SUBJECT = "Subject";
	private static final String ATTRIBUTES = "Attributes";
	private static final String TOKEN = "Token";
	private static final String BASE64 = "Base64 Encoded Token";
	
	private String m_sts_endpoint = null;
	private String m_appliesTo = null;
	private String m_username = null;
	private String m_password = null;
	private String m_return = null;
	private String m_validate = null;
	/**
	 * Gates runTest; it starts false, so runTest returns failOut unless setupTest has set it.
	 */
	boolean m_initSuccess = false;
	String m_initError = null;
	
	@Override
	public void setupTest(JavaSamplerContext context) {
		m_sts_endpoint = context.getParameter("STS Endpoint");
		m_appliesTo = context.getParameter("Applies To");
		m_username = context.getParameter("Username");
		m_password = context.getParameter("Password");
		m_return = context.getParameter("Return");
		m_validate = context.getParameter("Validate");
		try {
			m_initSuccess = true;
		} catch (Exception ex) {
			m_initError = "Exception occured on test setup: " + ex.getClass().toString() + " occured: " + ex.getMessage();
		}
	}

	@Override
	public SampleResult runTest(JavaSamplerContext context) {
		if (m_initSuccess) {
			return runSample();
		} else {
			return failOut();
		}
	}
	
	@Override
	public void teardownTest(JavaSamplerContext context) {}
	
	/**
	 * The timed window covers getAssertion plus the STS call made by the chosen branch. If the STS
	 * answers with a fault, getAssertion throws and the sample fails through the catch block
	 * before any branch runs.
	 */
	public SampleResult runSample()
	{
		SampleResult results = new SampleResult();
		results.sampleStart();
		
		String error = null;
		try {
			UsernameTokenTranslator tokenTranslator = new UsernameTokenTranslator(m_sts_endpoint, m_appliesTo, m_username, m_password);
			
			// Request an assertion from the STS
			tokenTranslator.getAssertion();
			// The default Return value "Subject | Attributes | Token | Base64 Encoded Token"
			// matches none of the constants, so an unedited sampler ends in the final else branch.
			if (m_return.equals(TOKEN)) {
				setResultsPass(results);
				results.setResponseData(tokenTranslator.getTokenXML(), null);
			} else if (m_return.equals(BASE64)) {
				setResultsPass(results);
				results.setResponseData(tokenTranslator.getBase64EncodedTokenXML(), null);
			} else if (m_return.equals(SUBJECT)) {
				String subject = tokenTranslator.getSubjectDN();
				// Exact, case-sensitive match: with the default Validate, thread 2 passes only if
				// the subject is exactly "Thread-2". The subject is written as response data
				// either way.
				if (subject.equals(m_validate)) {
					setResultsPass(results);
				} else {
					setResultsFail(results);
				}
				results.setResponseData(subject, null);
			} else if (m_return.equals(ATTRIBUTES)) {
                String attributes = tokenTranslator.getAllAttributes();
                // Attributes arrive as name=value pairs joined by ";" in token order, so Validate
                // must list them the same way, e.g. "cn=Thread-1;role=user".
                if (attributes.equals(m_validate)){
                    setResultsPass(results);
                } else {
                    setResultsFail(results);
                }
                results.setResponseData(attributes, null);
            } else { 
				// Unknown Return values fail with code "500", and the response data lists the
				// valid choices.
				results.setSuccessful(false);
				results.setResponseCode("500");
				results.setResponseMessage("false");
				results.setResponseData("Unknown return data: " + m_return + " requested.  Valid values are: " + SUBJECT + " | " + ATTRIBUTES + " | " + TOKEN + " | " + BASE64, null);
			}
		} catch (Exception ex) {
			error = "UsernameTokenTranslatorDriver: " + ex.getClass().toString() + " occured: " + ex.getMessage();
			getLogger().error(error);
			results.setSuccessful(false);
			results.setResponseCode("500");
			results.setResponseMessage(error);
			results.setResponseData(error, null);
			// The finally block still records sampleEnd before this return.
			return results;
		} finally {
			results.sampleEnd();
		}
		
		return results;
	}
	
	/**
	 * Neither helper sets response data; each branch in runSample writes its own.
	 */
	private void setResultsPass(SampleResult results){
		results.setSuccessful(true);
		results.setResponseCodeOK();
		results.setResponseMessage("true");
	}
	
	private void setResultsFail(SampleResult results){
		results.setSuccessful(false);
		results.setResponseCode("500");
		results.setResponseMessage("false");
	}
	
	/**
	 * Returns a failed sample with code "500" after logging m_initError.
	 */
	public SampleResult failOut(){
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

	
	/**
	 * The Return default lists every choice and must be replaced with one of them.
	 */
	public Arguments getDefaultParameters() {
		Arguments params = new Arguments();
		params.addArgument("STS Endpoint", "https://<idp>:9031/idp/sts.wst");
		params.addArgument("Applies To","https://<sp>");
		params.addArgument("Username","Thread-${__threadNum}");
		params.addArgument("Password","<password>");
		params.addArgument("Return",SUBJECT + " | " + ATTRIBUTES + " | " + TOKEN + " | " + BASE64);
		params.addArgument("Validate","Thread-${__threadNum}");
		return params;
	}
}
