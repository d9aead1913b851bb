package com.teltatec.test.tokentranslators;

import com.teltatec.sts.clientapi.STSClient;
import com.teltatec.sts.clientapi.STSClientConfiguration;
import com.teltatec.sts.clientapi.STSClientException;
import com.teltatec.sts.clientapi.SecurityTokenException;
import com.teltatec.sts.clientapi.model.RequestSecurityTokenData;
import com.teltatec.sts.clientapi.model.STSResponse;
import com.teltatec.sts.clientapi.protocol.RequestSecurityTokenResponse;
import com.teltatec.sts.clientapi.tokens.saml.Saml20Token;
import com.teltatec.sts.clientapi.tokens.saml.SamlAttribute;
import com.teltatec.sts.clientapi.tokens.wsse.UsernameToken;
import com.teltatec.sts.clientapi.utils.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Each public method builds a new STS client and makes its own request; nothing is cached, so
 * every call issues a fresh token.
 */
public class UsernameTokenTranslator {
    
    private String m_sts_endpoint = null;
    private String m_appliesTo = null;
    private String m_username = null;
    private String m_password = null;
    
    public UsernameTokenTranslator(String sts_endpoint, String appliesTo, String username, String password) {
		m_sts_endpoint = sts_endpoint;
		m_appliesTo = appliesTo;
		m_username = username;
		m_password = password;
	}
    
    /**
     * Use the username/password provided during construction to request
     * a SAML 2 token from the known STS endpoint as per the supplied
     * appliesTo property.
     * 
     * @return The SAML 2 token request from the STS
     * @throws MalformedURLException If there was a problem with one of the URLs
     * @throws STSClientException If there was an error communicating with the STS
     * @throws SecurityTokenException If there was an issue signing the outgoing message.
     */
    public Element getSAML20Token() throws MalformedURLException, STSClientException, SecurityTokenException {
        STSClientConfiguration stsConfiguration = new STSClientConfiguration();
        // Trust errors are not ignored, so the JVM must trust the STS TLS certificate.
        stsConfiguration.setIgnoreSSLTrustErrors(false);
        stsConfiguration.setAppliesTo(m_appliesTo);
        stsConfiguration.setStsEndpoint(m_sts_endpoint);
        STSClient stsClient = new STSClient(stsConfiguration);
        return stsClient.issueToken(m_username, m_password);
    }

    /**
     * Use the username/password provided during construction to request
     * a SAML 2 token from the known STS endpoint as per the supplied
     * appliesTo property.
     * 
     * @return The SAML 2 token XML request from the STS
     * @throws MalformedURLException If there was a problem with one of the URLs
     * @throws STSClientException If there was an error communicating with the STS
     * @throws SecurityTokenException If there was an issue signing the outgoing message.
     * @throws IOException If there was an issue with the library [the encoding].
	 */
    public String getAssertion() throws MalformedURLException, STSClientException, SecurityTokenException, IOException {
        STSClientConfiguration stsConfiguration = new STSClientConfiguration();
        stsConfiguration.setIgnoreSSLTrustErrors(false);
        stsConfiguration.setStsEndpoint(m_sts_endpoint);
        STSClient stsClient = new STSClient(stsConfiguration);
        
        //Build request
        RequestSecurityTokenData data = new RequestSecurityTokenData();
        data.setRequestType("http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue");
        // appliesTo goes on the request data here, not on the configuration, because this method
        // builds the request body itself.
        data.setAppliesTo(m_appliesTo);
        UsernameToken usernameToken = new UsernameToken();
        usernameToken.setUsername(m_username);
        usernameToken.setPassword(m_password);
        
        //Make the request using the supplied credentials as WS-Security headers and the request body (giving us the resulting token)
        STSResponse stsResponse = null;
        // The username token is sent as the WS-Security header; the URI names the username token
        // profile it follows.
        stsResponse = stsClient.makeRequest(data, usernameToken.getRoot(), null,
                "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0", false);
        RequestSecurityTokenResponse rstr = stsResponse.getRstr();
        // With no RSTR the response is treated as a SOAP fault, and its fault string becomes the
        // exception message.
        if (rstr == null){
            throw new STSClientException(stsResponse.getSoapFault().getFaultString());
        }
        
        //Massage the response to just the assertion value
        StringUtils utils = new StringUtils();
        String token = utils.prettyPrint(stsResponse.getRstr().getToken());
        // Strips the outermost element by text position: start is just after the first `">`, end
        // is at the last `</`. For `<w a="x"><A/></w>` the first `">` is at index 8, so start is
        // 10 and the result is `<A/>`. The opening tag must end with a quoted attribute. If no
        // `</` is present, end is -1 and substring throws.
        int start = token.indexOf("\">") + 2;
        int end = token.lastIndexOf("</");
        String assertion = token.substring(start, end);
       	return assertion;
    }
    
    /**
     * Use the username/password provided during construction to request
     * a SAML 2 token from the known STS endpoint as per the supplied
     * appliesTo property.
     * 
     * @return The SAML 2 token XML request from the STS
     * @throws MalformedURLException If there was a problem with one of the URLs
     * @throws STSClientException If there was an error communicating with the STS
     * @throws SecurityTokenException If there was an issue signing the outgoing message.
     */
    public String getTokenXML() throws MalformedURLException, STSClientException, SecurityTokenException {
        // This requests a new token through getSAML20Token; it does not reuse any earlier
        // getAssertion result.
        Element elem = getSAML20Token();
        return getXMLFromElement(elem);
    }

    /**
     * Use the username/password provided during construction to request
     * a SAML 2 token from the known STS endpoint as per the supplied
     * appliesTo property.
     * 
     * @return The assertion content of the token returned by the STS
     * @throws MalformedURLException If there was a problem with one of the URLs
     * @throws STSClientException If there was an error communicating with the STS
     * @throws SecurityTokenException If there was an issue signing the outgoing message.
     * @throws IOException If there was an issue with the library [the encoding].
     */
    public String getBase64EncodedTokenXML() throws MalformedURLException, STSClientException, SecurityTokenException, IOException {
    	return Base64.encodeBase64String(getAssertion().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Use the supplied Element, turn it into a string and return it.
     * 
     * @param elem The DOM element to transform into an XML String
     * @return The XML String of the provided DOM element
     */
    private String getXMLFromElement(Element elem) {
        Document document = elem.getOwnerDocument();
        // The cast requires the owner document's DOM implementation to support Load and Save,
        // otherwise it throws ClassCastException.
        DOMImplementationLS domImplLS = (DOMImplementationLS) document
                .getImplementation();
        LSSerializer serializer = domImplLS.createLSSerializer();
        return serializer.writeToString(elem);
    }

    /**
     * Using the SAML token we receive, create the construct to access the
     * token respesentation
     * 
     * @return The SAM 20 token object.
     * @throws MalformedURLException If there was a problem with one of the URLs
     * @throws STSClientException If there was an error communicating with the STS
     * @throws SecurityTokenException If there was an issue signing the outgoing message.
     */
    private Saml20Token getSAML2Token() throws MalformedURLException, STSClientException, SecurityTokenException {
        // Every call makes a new token request to the STS.
        return new Saml20Token(getSAML20Token());
    }
    
    /**
     * Get the subject from the SAML 2 token
     * @return The subject
     * @throws MalformedURLException If there was a problem with one of the URLs
     * @throws STSClientException If there was an error communicating with the STS
     * @throws SecurityTokenException If there was an issue signing the outgoing message.
     */
    public String getSubjectDN() throws MalformedURLException, STSClientException, SecurityTokenException {
        Saml20Token token = getSAML2Token();
        return token.getNameIdentifier();
    }
    
    /**
     * Get all the attributes from the SAML 2 token as a semi-colon
     * separated string in the form of AttrName=AttrValue;
     * @return The attributes
     * @throws MalformedURLException If there was a problem with one of the URLs
     * @throws STSClientException If there was an error communicating with the STS
     * @throws SecurityTokenException If there was an issue signing the outgoing message.
     */
    public String getAllAttributes() throws MalformedURLException, STSClientException, SecurityTokenException {
        Saml20Token token = getSAML2Token();
        
        //Just iterate the attributes and return them as name=value;
        String attributes = "";
        List<SamlAttribute> samlAttribs = token.getAttributes();
        for (SamlAttribute samlAttrib : samlAttribs){
            // This identity check holds only until the first append, because concatenation builds
            // a new string object.
            if (attributes != ""){
                attributes = attributes + ";";
            }
            attributes = attributes + samlAttrib.getName() + "=" + samlAttrib.getValue();
        }
        return attributes;
    }
}
