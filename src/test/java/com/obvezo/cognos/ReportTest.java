/*
 * Runs ReportHelper and ReportServiceWrapper against the shared server: reading report
 * specifications and parameters, running reports to CSV after checking parameter values, building
 * data models, member parameters, package metadata, and the text of server faults. logOn is an
 * @Before method, so every test gets a fresh connection, and the error code and message it reads
 * come only from that test's own calls. run renders a report to CSV, csvRows from ServerTest
 * splits the output into lines, and assertError compares the connection's code and message.
 */
package com.obvezo.cognos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cognos.developer.schemas.bibus._3.ParmValueItem;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;
import com.obvezo.cognos.common.CognosAxisFault;
import com.obvezo.cognos.common.Constant;
import com.obvezo.cognos.helper.CognosConnection;
import com.obvezo.cognos.helper.CognosObject;
import com.obvezo.cognos.helper.PackageHelper;
import com.obvezo.cognos.helper.ReportHelper;
import com.obvezo.cognos.servicewrapper.BaseParameterWrapper;
import com.obvezo.cognos.servicewrapper.ReportServiceWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.axis.AxisFault;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import standin.StandInServer;

public class ReportTest extends ServerTest {
	private static final String BY_YEAR = "/Public Folders/Sales/Orders by year";
	private static final String BY_REGION = "/Public Folders/Sales/Orders by region";
	private static final String BY_REGION_AND_YEAR = "/Public Folders/Sales/Orders by region and year";
	private static final String REGION = "[Sales].[Geography].[Geography].[Region]";
	/**
	 * Instance fields, because logOn fills them again before each test.
	 */
	private CognosConnection connection;
	private ReportHelper helper;

	@Before
	public void logOn() {
		connection = connect(url);
		helper = connection.getReportHelper();
	}

	@Test
	public void readsReportSpecificationBySimpleOrSearchPath() {
		String spec = helper.getReportSpecification(BY_YEAR);
		// The spec is also the assertion message, so a failure shows the whole text.
		assertTrue(spec, spec.contains("<filterExpression>[Sales].[Orders].[Year] = ?Year?</filterExpression>"));
		assertTrue(helper.isListReport(spec));
		// A second list element makes the same spec no longer count as a list report.
		assertFalse(helper.isListReport(spec.replace("</list>", "</list><list refQuery=\"Query1\"/>")));
		assertFalse(helper.isListReport(helper.getReportSpecification("/Public Folders/Sales/Revenue by product line")));
		// A report under My Folders resolves by its simple path, and the next call resolves a
		// report by a full search path.
		assertTrue(helper.getReportSpecification("/My Folders/My orders").contains("[Sales].[Orders].[Shipped at]"));
		assertTrue(helper.getReportSpecification("/content/folder[@name='Sales']/report[@name='Orders by year']")
				.contains("?Year?"));
		assertNull(helper.getReportSpecification("/Public Folders/Sales/Missing"));
	}

	@Test
	public void readsReportAndSpecificationParameters() {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("Region", "memberUniqueName");
		expected.put("Year", "int");
		// The map goes from parameter name to type: Region is a member parameter and Year an int.
		assertEquals(expected, helper.getReportParameters(BY_REGION_AND_YEAR));
		assertNull(helper.getReportParameters("/Public Folders/Sales/Missing"));
		List<BaseParameterWrapper> parameters = helper.getReportSpecificationParameters(connection, PACKAGE,
				helper.getReportSpecification(BY_YEAR));
		assertEquals(1, parameters.size());
		assertEquals("Year", parameters.get(0).getName());
		// Read from the specification text, the type is "xsdInt", not the "int" that
		// getReportParameters gave for the same parameter.
		assertEquals("xsdInt", parameters.get(0).getType());
	}

	@Test
	public void runsReportWithParameterValues() throws Exception {
		List<String> rows = csvRows(run(BY_YEAR, new String[] { "Year" }, new String[] { "2024" }));
		assertEquals("Order number;Product;Year;Quantity;Revenue", rows.get(0));
		assertEquals("1001;Harness;2024;21;1940.4", rows.get(1));
		// A header line plus 27 data rows, and every data row holds 2024 in its third field, the
		// Year column.
		assertEquals(28, rows.size());
		for (String row : rows.subList(1, rows.size()))
			assertEquals(row, "2024", row.split(";")[2]);
	}

	@Test
	public void checksParameterValuesBeforeARun() {
		assertNull(run(BY_YEAR, new String[0], new String[0]));
		// With no value given the code is 203, and an empty string counts as no value, as the next
		// call shows.
		assertError(203, "Some parameters have no value. Missed Parameters:(Year)");
		assertNull(run(BY_YEAR, new String[] { "Year" }, new String[] { "" }));
		assertError(203, "Some parameters have no value. Missed Parameters:(Year)");
		assertNull(run(BY_YEAR, new String[] { "Year" }, new String[] { "20x4" }));
		// A value that is not an int gives 204, and the message pairs the parameter's name with
		// its type.
		assertError(204, "Some parameter values are not valid. Invalid Parameters:(Year,int)");
		assertNull(run(BY_REGION_AND_YEAR, new String[] { "Year" }, new String[] { "x" }));
		// Only Year is given, so Region is missing while Year is invalid; both at once give 206,
		// and the message lists missing parameters first.
		assertError(206, "Some parameters have no value and some values are not valid. "
				+ "Missed Parameters:(Region)Invalid Parameters:(Year,int)");
		assertNull(run(BY_REGION, new String[] { "Region" }, new String[] { "Atlantis" }));
		// A display value that matches no member of the level gives 216, and the message names the
		// parameter.
		assertError(216, "A member was not found. Region");
	}

	@Test
	public void checksParameterValuesByType() throws Exception {
		String report = "/Public Folders/Sales/Order by values";
		String[] names = { "Quantity", "Price", "Day", "Time", "Shipped", "Product" };
		// Each value fails the format of its type, for example a date as 25/01/2024 or a datetime
		// with no time part; Product is a string, accepts any text and is not listed.
		assertNull(run(report, names, new String[] { "2.5", "cheap", "25/01/2024", "8h", "2024-01-26", "Harness" }));
		assertError(204, "Some parameter values are not valid. Invalid Parameters:"
				+ "(Quantity,int),(Price,double),(Day,date),(Time,time),(Shipped,datetime)");
		// The valid forms: yyyy-MM-dd for a date, HH:mm:ss for a time, and both joined by a space
		// for a datetime; the one matching row is 1001.
		assertEquals(Arrays.asList("Order number", "1001"), csvRows(run(report, names,
				new String[] { "21", "92.4", "2024-01-25", "08:52:34", "2024-01-26 09:23:37", "Harness" })));
	}

	@Test
	public void runsReportSpecification() throws Exception {
		// A list report of order number and product, filtered to two orders.
		String spec = spec("<dataItem name='Order'><expression>[Sales].[Orders].[Order number]</expression></dataItem>"
				+ "<dataItem name='Product'><expression>[Sales].[Orders].[Product]</expression></dataItem>",
				"[Sales].[Orders].[Order number] in (1002, 1004)");
		// The spec declares no prompts, so the name and value arrays are empty.
		Object output = helper.renderReportSpecification(PACKAGE, spec, new String[0], new String[0], Constant.REP_CSV);
		assertEquals(Arrays.asList("Order;Product", "1002;Water bottle", "1004;Water bottle"), csvRows(output));
	}

	@Test
	public void buildsDataModelFromXMLTypesRevisedByTheData() throws Exception {
		// Each column's type comes from the XML output: integer, string, real, date, time or
		// timestamp.
		assertEquals("<dataModel><field name=\"Order number\" type=\"integer\"/><field name=\"Product\" type=\"string\"/>"
				+ "<field name=\"Product line\" type=\"string\"/><field name=\"Year\" type=\"integer\"/>"
				+ "<field name=\"Quantity\" type=\"integer\"/><field name=\"Unit price\" type=\"real\"/>"
				+ "<field name=\"Order date\" type=\"date\"/><field name=\"Order time\" type=\"time\"/>"
				+ "<field name=\"Shipped at\" type=\"timestamp\"/><field name=\"Region\" type=\"string\"/>"
				+ "<field name=\"Region code\" type=\"string\"/><field name=\"Revenue\" type=\"real\"/></dataModel>",
				dataModel(helper.getDataModel("/My Folders/My orders", new String[0], new String[0])));
		assertEquals(0, connection.getErrorCode());
		// A report that does not exist gives an empty string, not null.
		assertEquals("", connect(url).getReportHelper().getDataModel("/My Folders/Missing", new String[0], new String[0]));
		// an output longer than one read: a quantity of 2.5 past its first megabyte makes the column real
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < 12000; i++)
			rows.append("<row>1060|Putter|Golf|2022|20|129.99|2022-03-17|12:16:41|2022-03-19 15:39:36|Asia Pacific|"
					+ "Asia Pacific|AP|2599.8|3119.76</row>");
		// Each occurrence of "<row>1001|" in the store is replaced by 12000 copies of a
		// 126-character row, 1,512,000 characters in all, then the order 1001 row with a Quantity
		// of 2.5, then the original row start again.
		StandInServer large = start("<row>1001|", rows + "<row>1001|Harness|Climbing|2024|2.5|92.4|2024-01-25|08:52:34|"
				+ "2024-01-26 09:23:37|Asia Pacific|Asia Pacific|AP|231|277.2</row><row>1001|");
		try {
			assertTrue(connect(urlOf(large)).getReportHelper().getDataModel("/My Folders/My orders", new String[0],
					new String[0]).contains("<field name=\"Quantity\" type=\"real\"/>"));
		} finally {
			large.stop();
		}
	}

	@Test
	public void memberParameterOffersTheLevelsMembers() throws Exception {
		ReportServiceWrapper service = connection.getReportServiceWrapper();
		BaseParameterWrapper region = service
				.getReportParameters(new CognosObject(connection, BY_REGION).getObjectBaseClassWrapper()).get(0);
		assertEquals("memberUniqueName", region.getType());
		Map<String, String> members = new TreeMap<String, String>();
		// Each value is cast to SimpleParmValueItem and stored as display text to use value. The
		// TreeMap sorts by display text, so the expected string lists the regions alphabetically.
		for (ParmValueItem item : region.getBaseParameter().getValues())
			members.put(((SimpleParmValueItem) item).getDisplay(), ((SimpleParmValueItem) item).getUse());
		assertEquals("{Africa=" + REGION + ".[AF], Americas=" + REGION + ".[AM], Asia Pacific=" + REGION
				+ ".[AP], Europe=" + REGION + ".[EU]}", members.toString());
		// The run passes the display text "Europe", not the member's unique name, and gets a
		// header plus 17 rows, all in Europe.
		List<String> rows = csvRows(run(BY_REGION, new String[] { "Region" }, new String[] { "Europe" }));
		assertEquals(18, rows.size());
		for (String row : rows.subList(1, rows.size()))
			assertTrue(row, row.startsWith("Europe;"));
	}

	@Test
	public void readsPackageMetadataAndMembers() throws Exception {
		Document model = new PackageHelper(connection).getPackageMetadataAsDoc(PACKAGE);
		assertEquals("model", model.getDocumentElement().getNodeName());
		// The metadata document's root is model, and it holds 10 queryItem elements.
		assertEquals(10, model.getElementsByTagName("queryItem").getLength());
		ReportServiceWrapper service = connection.getReportServiceWrapper();
		// parseMemberXML maps each member's display name to its unique name.
		assertEquals(REGION + ".[EU]", service.parseMemberXML(service.getMembers(PACKAGE, REGION)).get("Europe"));
	}

	@Test
	public void serverFaultTextReachesTheErrorMessage() throws Exception {
		// A path that names no package gives null and leaves error code 401.
		assertNull(new PackageHelper(connection).getPackageMetadataAsDoc("/content/package[@name='None']"));
		assertEquals(401, connection.getErrorCode());
		String nl = System.getProperty("line.separator");
		String text = "The connection '/content/package[@name='None']' is not a package of the content store.";
		// The message is a fixed prefix followed by the fault text: its fields are joined by the
		// platform line separator, while Details uses literal "\n\t" and "\n".
		assertEquals("The metadata could not be read. Message:SRV-RSV-0003 " + text + nl + "PromptMsg:" + text + nl
				+ "Severity:error" + nl + "ErrorCode:rsvUnknownPackage" + nl + "Details:\n\tSRV-RSV-0003 " + text + "\n",
				connection.getErrorMessage());
		try {
			// The raw service from getCMService(true) throws an AxisFault for a folder, where the
			// wrapper at ContentTest returned an empty string.
			connection.getCMServiceWrapper().getCMService(true)
					.determineRouting(new SearchPathSingleObject[] { new SearchPathSingleObject("/content") });
			fail("routing of a folder");
		} catch (AxisFault e) {
			// getFullXMLString exposes the fault's detail XML, which holds the severity, the error
			// code and the message.
			String xml = new CognosAxisFault(e).getFullXMLString();
			assertTrue(xml, xml.contains("<severity>error</severity><errorCode>cmNoPackage</errorCode><messageString>"));
		}
	}

	private Object run(String report, String[] names, String[] values) {
		return helper.renderReport(new CognosObject(connection, report), Constant.REP_CSV, names, values);
	}

	private void assertError(int code, String message) {
		assertEquals(code, connection.getErrorCode());
		assertEquals(message, connection.getErrorMessage());
	}

	private static String dataModel(String xml) {
		// Drops anything before the dataModel element, so that the comparison sees only the model.
		return xml.substring(xml.indexOf("<dataModel>"));
	}

	/** A list report specification on the package with the given selection and detail filters. */
	private static String spec(String selection, String... filters) {
		// Each filter gets its own detailFilter element; with no filters, detailFilters stays
		// empty.
		StringBuilder sb = new StringBuilder("<report xmlns='http://developer.cognos.com/schemas/report/8.0/'>"
				+ "<modelPath>" + PACKAGE + "</modelPath><queries><query name='Query1'><selection>" + selection
				+ "</selection><detailFilters>");
		for (String filter : filters)
			sb.append("<detailFilter><filterExpression>").append(filter).append("</filterExpression></detailFilter>");
		return sb.append("</detailFilters></query></queries></report>").toString();
	}
}
