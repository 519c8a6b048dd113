/*
 * Drives PackageDataGenerator over a package: generateData returns 0 when it succeeds, readData
 * then yields one String array per row until it returns null, and release ends the generation. It
 * also checks the report specifications the generator writes,
 * ReportGenerator.reviseReportSpecVersionBeforeRender, and how a connection or generator stops
 * while a request is still running. Some tests start a second server from an edited copy of the
 * content store, using ServerTest.start with text and replacement pairs, and stop it in finally so
 * that it ends even when an assertion fails.
 */
package com.obvezo.cognos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.Constant;
import com.obvezo.cognos.helper.CognosConnection;
import com.obvezo.cognos.helper.CognosObject;
import com.obvezo.cognos.helper.PackageDataGenerator;
import com.obvezo.cognos.helper.ReportGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import standin.StandInServer;

public class PackageDataTest extends ServerTest {
	/**
	 * Passed as the fourth and fifth arguments of generateData whenever a test gives no values for
	 * them.
	 */
	private static final String NONE[] = new String[0];
	private static final String REGION = "[Sales].[Geography].[Geography].[Region]";
	private static final String REVENUE = "[Sales].[Measures].[Revenue]";
	private static final String LARGE_ORDERS = "[Sales].[Large orders]";

	/**
	 * Seven items; FIRST_DATED_ROW gives one expected value per item, in the same order.
	 */
	private static final String[] DATED_ITEMS = { "[Sales].[Orders].[Order number]", "[Sales].[Orders].[Order date]",
			"[Sales].[Orders].[Order time]", "[Sales].[Orders].[Shipped at]", "[Sales].[Geography].[Geography]",
			REGION + ".[Region code]", "[Sales].[Revenue with tax]" };
	/**
	 * The date, time and timestamp items are expected as plain numbers, not formatted text; the
	 * timestamp appears in Java's double notation.
	 */
	private static final String[] FIRST_DATED_ROW = { "1001", "19747", "31954", "1.706261017E9", "Asia Pacific", "AP",
			"2328.48" };

	@Test
	public void extractsRowsWithDatesTimesAndTimestampsAsNumbers() {
		PackageDataGenerator generator = new PackageDataGenerator(connect(url));
		assertEquals(0, generator.generateData(PACKAGE, DATED_ITEMS, NONE, NONE, false));
		List<String[]> rows = readAll(generator);
		// Without a filter item, the package yields 60 rows for these items.
		assertEquals(60, rows.size());
		assertArrayEquals(FIRST_DATED_ROW, rows.get(0));
		generator.release();
	}

	@Test
	public void extractsRowsWithAnUpperCaseDateTypeAndAPipeDelimiter() throws Exception {
		// The copy gives the date field type in upper case and replaces the ";" setting with "|",
		// yet the same first row is expected, so the parsing depends on neither.
		StandInServer other = start("field_type=\"date\"", "field_type=\"DATE\"", ">;</setting>", ">|</setting>");
		try {
			PackageDataGenerator generator = new PackageDataGenerator(connect(urlOf(other)));
			assertEquals(0, generator.generateData(PACKAGE, DATED_ITEMS, NONE, NONE, false));
			assertArrayEquals(FIRST_DATED_ROW, readAll(generator).get(0));
			generator.release();
		} finally {
			other.stop();
		}
	}

	@Test
	public void filtersRowsAndTotalsMeasuresByGroup() {
		PackageDataGenerator generator = new PackageDataGenerator(connect(url));
		// LARGE_ORDERS yields no column: each row holds only a region and its revenue, so the
		// filter item limits the rows, and true makes the measure a total per region.
		assertEquals(0, generator.generateData(PACKAGE, new String[] { REGION, REVENUE, LARGE_ORDERS }, NONE, NONE, true));
		List<String[]> rows = readAll(generator);
		// deepToString prints each row array inside the list's brackets, which makes the expected
		// text carry both the row order and every value.
		assertEquals("[[Asia Pacific, 11068.45], [Americas, 4217.8], [Africa, 8906.62], [Europe, 16826.4]]",
				Arrays.deepToString(rows.toArray()));
		generator.release();
	}

	@Test
	public void fallsBackToTheOlderReportVersion() throws Exception {
		// The copy's store names the 3.0 report namespace where the shared store names 8.0, and
		// generation must still succeed.
		StandInServer older = start("reportNamespace=\"http://developer.cognos.com/schemas/report/8.0/\"",
				"reportNamespace=\"http://developer.cognos.com/schemas/report/3.0/\"");
		try {
			PackageDataGenerator generator = new PackageDataGenerator(connect(urlOf(older)));
			assertEquals(0, generator.generateData(PACKAGE, new String[] { "[Sales].[Orders].[Order number]", LARGE_ORDERS },
					NONE, NONE, false));
			// 36 rows where the unfiltered run in the first test gave 60, because LARGE_ORDERS
			// filters the rows.
			assertEquals(36, readAll(generator).size());
			generator.release();
		} finally {
			older.stop();
		}
	}

	@Test
	public void writesReportSpecificationForPackageItems() throws Exception {
		PackageDataGenerator generator = new PackageDataGenerator(connect(url));
		String[] items = { "[Sales].[Orders].[Product]", REGION, "[Sales].[Geography].[Geography]", REVENUE };
		Document spec = CognosUtil.buildDOM(generator.createReportSpecification(PACKAGE, items,
				new String[] { LARGE_ORDERS }, true, 10));
		Element report = spec.getDocumentElement();
		assertEquals("http://developer.cognos.com/schemas/report/8.0/", report.getNamespaceURI());
		assertEquals(PACKAGE, text(report, "modelPath"));
		Element selection = (Element) report.getElementsByTagName("selection").item(0);
		assertEquals("true", selection.getAttribute("autoSummary"));
		List<String> dataItems = new ArrayList<String>();
		// Each child of selection is assumed to be an element, since the cast would fail on a text
		// node.
		for (Node n = selection.getFirstChild(); n != null; n = n.getNextSibling())
			dataItems.add(n.getNodeName() + " " + ((Element) n).getAttribute("name"));
		// The element kind follows the kind of item: a query item becomes dataItem, a level
		// dataItemLevelSet, a hierarchy dataItemHierarchySet and a measure dataItemMeasure, each
		// named after the last bracketed segment of its path.
		assertEquals(Arrays.asList("dataItem Product", "dataItemLevelSet Region", "dataItemHierarchySet Geography",
				"dataItemMeasure Revenue"), dataItems);
		assertEquals("[Sales].[Orders].[Product]", text(selection, "expression"));
		assertEquals(REGION, text(selection, "LUN"));
		assertEquals("[Sales].[Geography].[Geography]", text(selection, "HUN"));
		assertEquals(REVENUE, text(selection, "MUN"));
		// The third DUN in document order holds the measure's dimension, which is REVENUE without
		// its last segment.
		assertEquals("[Sales].[Measures]", report.getElementsByTagName("DUN").item(2).getTextContent());
		assertEquals(LARGE_ORDERS, text(report, "filterExpression"));
		// Four dataItemValue elements, as many as there are entries in items.
		assertEquals(4, report.getElementsByTagName("dataItemValue").getLength());
		assertTrue(generator.createReportSpecification(PACKAGE, items, NONE, false, 8)
				.contains("\"http://developer.cognos.com/schemas/report/3.0/\""));
		// An item the package does not hold makes the generator return null instead of a
		// specification.
		assertNull(generator.createReportSpecification(PACKAGE, new String[] { "[Sales].[Orders].[Colour]" }, NONE,
				false, 10));
	}

	@Test
	public void revisesReportSpecificationVersion() {
		String spec = "<report xmlns=\"http://developer.cognos.com/schemas/report/8.0/\"><modelPath/></report>";
		// With 8 the 8.0 namespace becomes 3.0; given 10, the 3.0 text is turned back into the
		// original.
		String older = ReportGenerator.reviseReportSpecVersionBeforeRender(spec, 8);
		assertEquals(spec.replace("8.0", "3.0"), older);
		assertEquals(spec, ReportGenerator.reviseReportSpecVersionBeforeRender(older, 10));
		// A version of 9 yields null, and so does a specification with no namespace to rewrite, as
		// the next line shows.
		assertNull(ReportGenerator.reviseReportSpecVersionBeforeRender(spec, 9));
		assertNull(ReportGenerator.reviseReportSpecVersionBeforeRender("<report/>", 10));
	}

	@Test
	public void cancelsARunningRequestAndReleasesARunningGeneration() throws Exception {
		// The copy raises the delay attribute from 300 to 20000, so the request is still running
		// when it is cancelled.
		StandInServer slow = start("delay=\"300\"", "delay=\"20000\"");
		try {
			final CognosConnection connection = connect(urlOf(slow));
			// A one-element array lets the inner thread hand back its result. It starts as "" so
			// that the later null check proves that renderReport itself returned null.
			final Object[] output = { "" };
			Thread run = new Thread(new Runnable() {
				public void run() {
					output[0] = connection.getReportHelper().renderReport(new CognosObject(connection,
							"/Public Folders/Sales/Orders by year"), Constant.REP_CSV, new String[] { "Year" },
							new String[] { "2024" });
				}
			});
			run.start();
			// Half a second gives the request time to start on the slow server before it is
			// cancelled.
			Thread.sleep(500);
			connection.cancelDataGeneration();
			// The join is bounded so that a render that never returns fails the assertion below
			// instead of hanging the test.
			run.join(10000);
			assertFalse(run.isAlive());
			assertNull(output[0]);
			// Cancelling leaves error code 210 on the connection whose request it stopped.
			assertEquals(210, connection.getErrorCode());

			// A second generator on a connection of its own; the helper thread calls release after
			// one second while generateData is still waiting on the slow server.
			final PackageDataGenerator generator = new PackageDataGenerator(connect(urlOf(slow)));
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					generator.release();
				}
			}).start();
			long start = System.currentTimeMillis();
			generator.generateData(PACKAGE, new String[] { REVENUE }, NONE, NONE, false);
			// generateData must return well within the server's delay, and no row can be read
			// afterwards.
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertNull(generator.readData());
		} finally {
			slow.stop();
		}
	}

	private static List<String[]> readAll(PackageDataGenerator generator) {
		List<String[]> rows = new ArrayList<String[]>();
		// Collects rows until readData returns null.
		for (String[] row = generator.readData(); row != null; row = generator.readData())
			rows.add(row);
		return rows;
	}

	private static String text(Element parent, String name) {
		// Takes the first descendant with that name, and fails with a NullPointerException when
		// there is none.
		return parent.getElementsByTagName(name).item(0).getTextContent();
	}
}
