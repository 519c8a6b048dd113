package com.obvezo.cognos.common;

import java.util.Arrays;
import java.util.List;

public class Constant {
	// report output formats
	public static final String[] REP_CSV = { "CSV" };
	public static final String[] REP_XML = { "XML" };

	// the XML schema types of a report's XML output, by the field type they give
	public static final List<String> XML_INTEGER_TYPE_GROUP = Arrays.asList("xs:int", "xs:integer", "xs:long",
			"xs:short", "xs:byte");
	public static final List<String> XML_REAL_TYPE_GROUP = Arrays.asList("xs:decimal", "xs:double", "xs:float");
	public static final List<String> XML_DATETIME_TYPE_GROUP = Arrays.asList("xs:dateTime");
	public static final List<String> XML_DATE_TYPE_GROUP = Arrays.asList("xs:date");
	public static final List<String> XML_TIME_TYPE_GROUP = Arrays.asList("xs:time");
}
