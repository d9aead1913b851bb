/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.tokens.saml;

import static com.teltatec.sts.commonutils.xml.XmlNamespaces.SAML2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads a saml2:Assertion element. */
public class Saml20Token {
	private final Element assertion;

	public Saml20Token(Element assertion) {
		this.assertion = assertion;
	}

	public String getNameIdentifier() {
		Element nameId = SAML2.first(assertion, "NameID");
		return nameId == null ? null : nameId.getTextContent();
	}

	/** Each attribute of the AttributeStatement with its first value, in document order. */
	public List<SamlAttribute> getAttributes() {
		List<SamlAttribute> attributes = new ArrayList<SamlAttribute>();
		NodeList found = assertion.getElementsByTagNameNS(SAML2.uri(), "Attribute");
		for (int i = 0; i < found.getLength(); i++) {
			Element attribute = (Element) found.item(i);
			Element value = SAML2.first(attribute, "AttributeValue");
			attributes.add(new SamlAttribute(attribute.getAttribute("Name"), value == null ? null : value.getTextContent()));
		}
		return attributes;
	}
}
