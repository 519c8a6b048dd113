/*
 * Static helpers for XML text: parsing a string into a namespace-aware DOM, turning a DOM back
 * into a string, escaping text for XML, building a dataModel document from parallel name and type
 * arrays, and keeping names unique through a map that the caller owns. getDataModelXML produces
 * its text through w3cDocument2XML.
 */
package com.obvezo.cognos.common;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CognosUtil {

	public static Document buildDOM(String xml) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness keeps the namespace URIs of prefixed elements, such as a report
		// specification's, so they can be looked up by namespace after parsing.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String w3cDocument2XML(Document doc) {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			// The transform failure is wrapped in an unchecked exception, so callers such as
			// getDataModelXML need not declare it.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first use of a name keeps it; each later use gets the count of earlier uses appended.
	 */
	public static String getNonDuplicateName(String name, Map<String, Integer> existedNames) {
		// Example: "Revenue" is returned as is and stored with count 1. A second "Revenue" returns
		// "Revenue1" and stores 2, and a third returns "Revenue2".
		Integer count = existedNames.get(name);
		if (count == null) {
			existedNames.put(name, 1);
			return name;
		}
		existedNames.put(name, count + 1);
		return name + count;
	}

	public static String translate2XMLString(String text) {
		StringBuilder sb = new StringBuilder();
		// All five predefined XML entities are escaped, so the result fits in element text and in
		// attribute values quoted either way.
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The data model as XML: one field element per field, with its name and type.
	 */
	public static String getDataModelXML(String[] names, String[] types) throws ParserConfigurationException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element model = doc.createElement("dataModel");
		doc.appendChild(model);
		// The types array is indexed by the names' positions, so it must be at least as long as
		// names.
		for (int i = 0; i < names.length; i++) {
			Element field = doc.createElement("field");
			field.setAttribute("name", names[i]);
			field.setAttribute("type", types[i]);
			model.appendChild(field);
		}
		return w3cDocument2XML(doc);
	}
}
