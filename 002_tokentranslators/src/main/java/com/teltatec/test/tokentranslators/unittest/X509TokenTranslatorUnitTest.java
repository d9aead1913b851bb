/*
 * A standalone program that runs one token translation against fixed constants and prints the
 * boolean result. It builds an X509TokenTranslator, loads the keystore from KEYSTORE_PATH, then
 * extracts the certificate and private key stored under KEYPAIR_ALIAS into an
 * X500PrivateCredential. The keystore must be loaded before the credential can be built. Any
 * exception is printed as its class and message instead of propagating.
 */
package com.teltatec.test.tokentranslators.unittest;

import com.teltatec.test.tokentranslators.X509TokenTranslator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500PrivateCredential;

/**
 * X509TokenTranslator unit testing.
 */
public class X509TokenTranslatorUnitTest {

    /**
     * The same path and password are passed to the translator and also used locally to open the
     * keystore; the keystore password doubles as the private key password.
     */
    private static final String KEYSTORE_PATH = "/Users/tester/Testing/customKeystore";
    private static final String KEYSTORE_PASSWORD = "changeit";
    private static final String KEYPAIR_ALIAS = "mykey3";
    private static final String STS_ENDPOINT = "https://sts-host-2.example:9031/pf/sts.wst";
    private static final String PROCESSOR_ID = "X509";
    private static final String GENERATOR_ID = "saml2generator";
    private static final String EXPECTED_DN = "CN=TEST.USER.0000000001,OU=Testing,O=Example Org,C=US";
    private static final String APPLIES_TO = "https://saas-app.example";

    public static void main(String args[]) {
        try {
            X509TokenTranslator tokenTranslator = new X509TokenTranslator( KEYSTORE_PATH,
                                                                           KEYSTORE_PASSWORD,
                                                                           KEYPAIR_ALIAS,
                                                                           STS_ENDPOINT,
                                                                           PROCESSOR_ID,
                                                                           GENERATOR_ID,
                                                                           EXPECTED_DN,
                                                                           APPLIES_TO);

            
            // The order matters, because the credential is read out of this loaded keystore.
            KeyStore keyStore = initializeKeyStore();
            X500PrivateCredential credential = initializeX500Credential(keyStore);
            System.out.println(tokenTranslator.doTokenTranslate(keyStore, credential));
            
        } catch (Exception ex) {
            // Failures at any step, including construction, loading and translation, end here, so
            // the program prints the exception instead of a result.
            System.out.println(ex.getClass() + " occured: " + ex.getMessage());
        }
    }
    
    /**
     * Construct the KeyStore.
     * 
     * @return KeyStore
     * @throws Exception if the key store cannot be loaded.
     */
    public static KeyStore initializeKeyStore() throws Exception {

        InputStream is = null;
        // The file at KEYSTORE_PATH must be in the JVM default keystore type.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        is =
            new BufferedInputStream(new FileInputStream(
                new File(KEYSTORE_PATH)));
        try {
            keyStore.load(is, KEYSTORE_PASSWORD.toCharArray());
        } finally {
            is.close();
        }
        return keyStore;

    }

    /**
     * Initialize <code>X500PrivateCredential</code>.
     * 
     * @param keyStore the keystore instance.
     */
    public static X500PrivateCredential initializeX500Credential(KeyStore keyStore) throws Exception
    {
        
        // If the alias has no entry, getCertificate returns null, and the cast throws
        // ClassCastException when the certificate is not X.509.
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(KEYPAIR_ALIAS);
        PrivateKey key = (PrivateKey)keyStore.getKey(KEYPAIR_ALIAS, KEYSTORE_PASSWORD.toCharArray());
        
        // X500PrivateCredential rejects null arguments, so a missing certificate or key surfaces
        // here as an exception.
        return new X500PrivateCredential(cert, key);
    }
        
}
