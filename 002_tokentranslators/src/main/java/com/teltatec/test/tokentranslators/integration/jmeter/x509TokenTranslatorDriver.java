/*
 * A JMeter Java sampler that loads a keystore once at test setup and then, on each sample, builds
 * an X509TokenTranslator from the configured parameters and times its doTokenTranslate call.
 * setupTest copies the named parameters into fields and loads the keystore, recording the outcome
 * in m_initSuccess and m_initError. runTest reads these to choose between runSample and failOut,
 * so setupTest must run first. If the keystore failed to load, every sample reports the stored
 * setup error as a failed 500 result and no translation is attempted.
 */
package com.teltatec.test.tokentranslators.integration.jmeter;

import com.teltatec.test.tokentranslators.X509TokenTranslator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;

import javax.security.auth.x500.X500PrivateCredential;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

/**
 * JMeter sample to exercise {@link X509TokenTranslator}
 */
public class x509TokenTranslatorDriver extends AbstractJavaSamplerClient implements
        Serializable {

    /**
     * Serialization version
     */
    private static final long serialVersionUID = 6765535453700435752L;

    /**
     * Parameter values read in setupTest. The keystore path and password are used both to load
     * m_keyStore here and as constructor arguments for each new X509TokenTranslator.
     */
    private String m_keystore = null;
    private String m_keypassword = null;
    private String m_keyalias = null;
    private String m_stsendpoint = null;
    private String m_processorID = null;
    private String m_generatorID = null;
    private String m_expectedDN = null;
    private String m_appliesTo = null;

    /**
     * Filled by initializeKeyStore and passed to doTokenTranslate on every successful sample.
     */
    private KeyStore m_keyStore = null;
    private X500PrivateCredential m_credential = null;

    /**
     * Setup outcome shared with runTest and failOut: m_initSuccess stays false and m_initError
     * holds the message whenever initializeKeyStore throws.
     */
    boolean m_initSuccess = false;
    String m_initError = null;

    /**
     * Setup test variables and keystore.
     * 
     * @param context
     *            (see javadoc)
     */
    @Override
    public void setupTest(final JavaSamplerContext context) {

        // These parameter names must match the keys added in getDefaultParameters exactly, or the
        // field gets no configured value.
        m_keystore = context.getParameter("Keystore");
        m_keypassword = context.getParameter("Keystore Password");
        m_keyalias = context.getParameter("X509 Certificate Alias");
        m_stsendpoint =  context.getParameter("STS Endpoint");
        m_processorID =  context.getParameter("Token Processor ID");
        m_generatorID = context.getParameter("Token Generator ID");
        m_expectedDN = context.getParameter("Expected DN");
        m_appliesTo = context.getParameter("Applies To");

        // Any exception, such as a missing file, wrong password or null path, is caught so setup
        // never aborts; m_initSuccess becomes true only after the load completes.
        try {
           initializeKeyStore();
           m_initSuccess = true;
        } catch (Exception ex) {
           m_initError =
               "Exception occured on test setup: " + ex.getClass().toString()
                   + " occured: " + ex.getMessage();
        }

    }

    /**
     * Construct the KeyStore.
     * 
     * @throws Exception
     *             if key store cannot be initialized.
     */
    public void initializeKeyStore() throws Exception {

        InputStream is = null;
        // The JVM default keystore type is used, so the file at m_keystore must be in that format.
        m_keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        is =
            new BufferedInputStream(new FileInputStream(
                new File(m_keystore)));
        // The stream is opened before the try, so an open failure propagates with nothing to
        // close; once open, finally closes it even when load rejects the password.
        try {
            m_keyStore.load(is, m_keypassword.toCharArray());
        } finally {
            is.close();
        }

    }

    /**
     * Carryout the runTest and time it
     * 
     * @param context
     *            (see javadoc)
     */
    public SampleResult runTest(final JavaSamplerContext context) {
        // Checked on every sample, so a failed setup makes each sample go through failOut.
        if (m_initSuccess) {
           return runSample();
        }
        
       return failOut();
    }

    /**
     * Cleanup after tests
     * 
     * @param context
     *            (see javadoc)
     */
    public void teardownTest(final JavaSamplerContext context) {
        //nothing
    }
    
    /**
     * Run the Token translation code
     * 
     * @return the sample result
     */
    public SampleResult runSample() {
       
        // Timing starts before the translator is constructed, so the measured time covers
        // construction plus the translation call.
        SampleResult results = new SampleResult();
        results.sampleStart();

        String error = null;
        boolean success = false;

        try {

            X509TokenTranslator tokenTranslator =
                new X509TokenTranslator(m_keystore,
                                          m_keypassword,
                                          m_keyalias,
                                          m_stsendpoint,
                                          m_processorID,
                                          m_generatorID,
                                          m_expectedDN,
                                          m_appliesTo);

            // A false return still gets response code OK, with message and data "false". Only an
            // exception produces the 500 result.
            success = tokenTranslator.doTokenTranslate(m_keyStore, m_credential);

            results.setSuccessful(success);
            results.setResponseCodeOK();
            results.setResponseMessage(String.valueOf(success));
            results.setResponseData(String.valueOf(success), null);


        } catch (Exception ex) {
            // The return inside catch still passes through finally, so sampleEnd is recorded on
            // both the success and exception paths.
            error =
                "x509TokenTranslatorDriver: " + ex.getClass().toString()
                    + " occured: " + ex.getMessage();
            getLogger().error(error);
            results.setSuccessful(false);
            results.setResponseCode("500");
            results.setResponseMessage(error);
            results.setResponseData(error, null);
            return results;
        } finally {
            results.sampleEnd();
        }

        return results;
    }

    /**
     * Fail out
     * 
     * @return (see javadoc)
     */
    public SampleResult failOut() {

        String error = m_initError;

        // The elapsed time here spans only the result setters, since no translation is attempted;
        // the message is the one stored by setupTest.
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
     * Provide default values for tests. Override any of these values with true
     * defaults
     * 
     * @return (see javadoc)
     */
    public Arguments getDefaultParameters() {
        // These values pre-fill the sampler's parameter fields in JMeter, and their keys are the
        // names setupTest reads.
        Arguments params = new Arguments();
        params.addArgument("Keystore",
            "/Users/tester/Desktop/CapacityPlanning/customKeystore");
        params.addArgument("Keystore Password", "changeit");
        params.addArgument("X509 Certificate Alias", "mykey");
        params.addArgument("STS Endpoint", "https://sts-host-1.example:9032/pf/sts.wst");
        params.addArgument("Token Processor ID", "X509");
        params.addArgument("Token Generator ID", "saml2generator");
        params.addArgument("Expected DN", "CN=sp.example,OU=Engineering,O=Example Org,L=Vancouver,ST=BC,C=CA");
        params.addArgument("Applies To", "https://saas-app.example");

        return params;
    }

}
