/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.commonutils.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** The namespaces of the WS-Trust exchange, with the few DOM helpers that the client and the stand-in STS share. */
public enum XmlNamespaces {
	SOAP("soap", "http://schemas.xmlsoap.org/soap/envelope/"),
	WSSE("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"),
	WST("wst", "http://docs.oasis-open.org/ws-sx/ws-trust/200512"),
	WSP("wsp", "http://schemas.xmlsoap.org/ws/2004/09/policy"),
	WSA("wsa", "http://www.w3.org/2005/08/addressing"),
	SAML2("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");

	private final String prefix;
	private final String uri;

	XmlNamespaces(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	public String uri() {
		return uri;
	}

	/** Appends a new element of this namespace to parent (a Document or an Element), with text when it is not null. */
	public Element append(Node parent, String localName, String text) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element element = doc.createElementNS(uri, prefix + ":" + localName);
		if (text != null) {
			element.setTextContent(text);
		}
		parent.appendChild(element);
		return element;
	}

	/** The first element of this namespace with that local name at or below scope, or null. */
	public Element first(Element scope, String localName) {
		NodeList found = scope.getElementsByTagNameNS(uri, localName);
		return found.getLength() == 0 ? null : (Element) found.item(0);
	}

	public static Document newDocument() {
		try {
			return factory().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(InputStream in) throws IOException {
		try {
			return factory().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("not XML: " + e.getMessage(), e);
		}
	}

	public static void write(Node node, StreamResult out, boolean indent) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(node), out);
		} catch (TransformerException e) {
			throw new IOException(e);
		}
	}

	private static DocumentBuilderFactory factory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory;
	}
}
