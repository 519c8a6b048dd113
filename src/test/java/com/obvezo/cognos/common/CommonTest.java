/*
 * Tests name numbering in CognosUtil and the text that CognosException and CognosAxisFault build
 * from an AxisFault's detail. The fault helper builds an exception element with severity "error"
 * and errorCode "rsvBad", adds an optional wrapper element and then name and text pairs, and sets
 * that element as the fault's only detail. NL is the platform line separator, which joins the
 * fields of the text; Details always uses literal "\n\t" and "\n".
 */
package com.obvezo.cognos.common;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommonTest {
	private static final String NL = System.getProperty("line.separator");

	@Test
	public void nonDuplicateNamesAreNumberedFromTheSecondUse() {
		Map<String, Integer> names = new HashMap<String, Integer>();
		// The map counts the uses of each name: a first use comes back unchanged, and each later
		// use gets the next number, starting at 1. Region's use does not affect the count for
		// Year.
		assertEquals("Year", CognosUtil.getNonDuplicateName("Year", names));
		assertEquals("Region", CognosUtil.getNonDuplicateName("Region", names));
		assertEquals("Year1", CognosUtil.getNonDuplicateName("Year", names));
		assertEquals("Year2", CognosUtil.getNonDuplicateName("Year", names));
	}

	@Test
	public void faultTextTakesPromptItemsFirst() throws Exception {
		// With promptInfo items present, PromptMsg holds only the items, one per line, and the
		// messageString shows up only under Details.
		AxisFault fault = fault("promptInfo", "item", "Enter a year", "item", "Enter a region", "messageString",
				"RSV-0001 ignored");
		assertEquals("Message:bad request" + NL + "PromptMsg:Enter a year" + NL + "Enter a region" + NL + "Severity:error"
				+ NL + "ErrorCode:rsvBad" + NL + "Details:\n\tRSV-0001 ignored\n", CognosException.getAxisFaultMessage(fault));
	}

	@Test
	public void faultTextNumbersDetailsAndStripsTheirCodes() throws Exception {
		// Without prompt items, PromptMsg numbers the message strings from 0 and strips a leading
		// code such as "RSV-SPC-0042 ". "CM-12x" stays because it does not have that form, and the
		// empty string is left out of both PromptMsg and Details without leaving a gap in the
		// numbers.
		AxisFault fault = fault(null, "messageString", "RSV-SPC-0042 The item is unknown.", "messageString",
				"No code here", "messageString", "", "messageString", "CM-12x Not a code.");
		String text = CognosException.getAxisFaultMessage(fault);
		assertEquals("PromptMsg:0: The item is unknown." + NL + "1: No code here" + NL + "2: CM-12x Not a code.",
				text.substring(text.indexOf("PromptMsg:"), text.indexOf(NL + "Severity:")));
		assertEquals("Details:\n\tRSV-SPC-0042 The item is unknown.\n\tNo code here\n\tCM-12x Not a code.\n",
				text.substring(text.indexOf("Details:")));
		// A single message string is given without a "0: " number.
		assertEquals("The item is unknown.",
				CognosException.getAxisFaultMessage(fault(null, "messageString", "RSV-SPC-0042 The item is unknown."))
						.split(NL)[1].substring("PromptMsg:".length()));
	}

	@Test
	public void faultTextWithoutDetails() {
		AxisFault fault = new AxisFault("bad request");
		fault.clearFaultDetails();
		// With no detail every field is empty, and Details still ends with "\n\t\n".
		assertEquals("Message:bad request" + NL + "PromptMsg:" + NL + "Severity:" + NL + "ErrorCode:" + NL + "Details:\n\t\n",
				CognosException.getAxisFaultMessage(fault));
	}

	@Test
	public void fullXMLStringIsTheDetailDocument() throws Exception {
		String xml = new CognosAxisFault(fault(null, "messageString", "RSV-0001 Bad")).getFullXMLString();
		// The substring skips whatever precedes the exception element, so only the detail
		// element's own serialisation is compared.
		assertEquals("<exception><severity>error</severity><errorCode>rsvBad</errorCode>"
				+ "<messageString>RSV-0001 Bad</messageString></exception>", xml.substring(xml.indexOf("<exception>")));
	}

	/** A fault whose detail holds severity, errorCode, an optional wrapper of items, then name/text pairs. */
	private static AxisFault fault(String wrapper, String... children) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element detail = doc.createElement("exception");
		doc.appendChild(detail);
		add(detail, "severity", "error");
		add(detail, "errorCode", "rsvBad");
		// Children other than messageString go under the wrapper when one is named, otherwise
		// directly under detail.
		Element parent = wrapper == null ? detail : add(detail, wrapper, null);
		for (int i = 0; i < children.length; i += 2)
			add(children[i].equals("messageString") ? detail : parent, children[i], children[i + 1]);
		AxisFault fault = new AxisFault("bad request");
		fault.setFaultDetail(new Element[] { detail });
		return fault;
	}

	private static Element add(Element parent, String name, String text) {
		Element child = parent.getOwnerDocument().createElement(name);
		// A null text leaves the element empty, as the wrapper element needs.
		if (text != null)
			child.setTextContent(text);
		parent.appendChild(child);
		// The child is returned so that it can become the parent of later elements.
		return child;
	}
}
