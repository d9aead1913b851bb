/* Stand-in for the STS client library that 002_tokentranslators calls: only the members it calls, doing the client's real work. */
package com.teltatec.sts.clientapi.utils;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

import com.teltatec.sts.commonutils.xml.XmlNamespaces;

public class StringUtils {
	/** The element as indented XML, with the namespace declarations it needs. */
	public String prettyPrint(Element element) throws IOException {
		StringWriter out = new StringWriter();
		XmlNamespaces.write(element, new StreamResult(out), true);
		return out.toString();
	}
}
