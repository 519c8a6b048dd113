/*
 * Checks what a logged-on CognosConnection reports about the content store: the user's and the
 * public folder paths, the order of query results, data sources, advanced settings and routing. A
 * single connection, opened once in logOn, serves every test in the class. JUnit runs
 * ServerTest.startServer before this class's @BeforeClass, so url is already set when logOn reads
 * it. The names helper runs a query and keeps only the default names, in the order the query
 * returns them.
 */
package com.obvezo.cognos;

import static org.junit.Assert.assertEquals;

import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.obvezo.cognos.common.CognosPropEnum;
import com.obvezo.cognos.helper.CognosConnection;
import com.obvezo.cognos.servicewrapper.BaseClassWrapper;
import com.obvezo.cognos.servicewrapper.Logon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContentTest extends ServerTest {
	private static CognosConnection connection;

	@BeforeClass
	public static void logOn() {
		// connect asserts that logging on returns 0, so a failed logon stops the class before any
		// test runs.
		connection = connect(url);
	}

	@Test
	public void foldersHaveSimpleAndSearchPaths() {
		Logon logon = connection.getLogon();
		assertEquals("/My Folders", logon.getMyFolderSimplePath());
		assertEquals("My Folders", logon.getMyFolderName());
		// The expected search path holds the namespace and user name that connect logs on with
		// ("LDAP", "alice").
		assertEquals("CAMID(\"LDAP:u:alice\")/folder[@name='My Folders']", logon.getMyFolderSearchPath());
		assertEquals("/Public Folders", logon.getPublicFolderSimplePath());
		// The public folder's search path is the store root "/content", not a path built from its
		// simple path as the user's folder path is.
		assertEquals("/content", logon.getPublicFolderSearchPath());
	}

	@Test
	public void queryIsSortedByClassThenName() throws Exception {
		// At the top level the folder Sales comes before the package Great Outdoors although its
		// name sorts later, so class decides first; inside Sales the names run in ascending order,
		// with "Order by values" before "Orders by region" because a space sorts before "s".
		assertEquals(Arrays.asList("Sales", "Great Outdoors"), names("/content/*"));
		assertEquals(Arrays.asList("Archive", "Order by values", "Orders by region", "Orders by region and year", "Orders by year",
				"Revenue by product line"), names("/content/folder[@name='Sales']/*"));
	}

	@Test
	public void listsDataSources() throws Exception {
		assertEquals(Arrays.asList("Sales Warehouse", "Retail Orders"), connection.getCMServiceWrapper().getDataSources());
	}

	@Test
	public void readsAdvancedSettings() {
		Map<String, String> settings = connection.getCMServiceWrapper().getAdvancedSettings();
		assertEquals(";", settings.get("RSVP.CSV.DELIMITER"));
		assertEquals("UTF-8", settings.get("RSVP.CSV.ENCODING"));
		assertEquals("CRLF", settings.get("RSVP.CSV.TERMINATOR"));
		// Only three settings are read by name, so the size check also shows that the map holds
		// exactly one more entry and no others.
		assertEquals(4, settings.size());
	}

	@Test
	public void routingIsThePackagesServerGroup() {
		assertEquals("sales", connection.getCMServiceWrapper().determineRouting(new SearchPathSingleObject(PACKAGE)));
		// A folder has no server group, and routing then yields an empty string rather than null.
		assertEquals("", connection.getCMServiceWrapper().determineRouting(new SearchPathSingleObject("/content")));
	}

	private static List<String> names(String searchPath) throws Exception {
		List<String> names = new ArrayList<String>();
		// Only the name and class properties are requested: the name is what the helper keeps, and
		// the class is what the sort in the test above depends on.
		for (BaseClassWrapper object : connection.getCMServiceWrapper().runQuery(searchPath,
				Arrays.asList(CognosPropEnum.defaultName, CognosPropEnum.objectClass)))
			names.add(object.getDefaultName());
		return names;
	}
}
