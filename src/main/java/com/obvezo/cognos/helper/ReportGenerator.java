/*
 * Builds a report specification as a namespace-aware DOM. It holds a report element in the schema
 * namespace chosen by version, the model path, and one query named Query1 whose selection has one
 * data item per selected item, plus any detail filters. A list layout with one column per data
 * item can be added. While items are added, each one's storage type is recorded in the same order,
 * and getColumnStorageTypes returns them after the call. reviseReportSpecVersionBeforeRender moves
 * an existing specification to the namespace of a given version.
 */
package com.obvezo.cognos.helper;

import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.ReportSpecItem;
import com.obvezo.cognos.common.TracerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a report specification that selects items of a package.
 */
public class ReportGenerator {
	private static final String QUERY_NAME = "Query1";
	/**
	 * Matches any report namespace with a numeric version, such as ".../report/3.0/".
	 */
	private static final Pattern REPORT_NAMESPACE = Pattern
			.compile("http://developer\\.cognos\\.com/schemas/report/\\d+\\.\\d+/");

	private List<String> columnStorageTypes = new ArrayList<String>();

	/**
	 * @return the report specification, or null when no item is selected or the version is unknown
	 */
	public String createReportSpecification(String pckSearchPath, List<ReportSpecItem> items, boolean listLayout,
			boolean autoSummary, int version) {
		try {
			TracerManager.traceInfo("ReportGenerator", "createReportSpecification", "Begin");
			// Every null return leaves the list empty: the two null returns come before any type
			// is added, and the parser failure occurs before the loop.
			columnStorageTypes.clear();
			String namespace = getReportNamespace(version);
			if (namespace == null)
				return null;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().newDocument();
			Element report = doc.createElementNS(namespace, "report");
			doc.appendChild(report);
			report.setAttribute("expressionLocale", "en-us");
			append(report, "modelPath").setTextContent(pckSearchPath);
			Element query = append(append(report, "queries"), "query");
			query.setAttribute("name", QUERY_NAME);
			append(append(query, "source"), "model");
			Element selection = append(query, "selection");
			selection.setAttribute("autoSummary", String.valueOf(autoSummary));

			Element filters = null;
			List<String> names = new ArrayList<String>();
			for (ReportSpecItem item : items) {
				Element dataItem;
				String name;
				// The first filter creates the detailFilters container. The continue skips naming,
				// so filters add no column and no storage type.
				if ("detailFilter".equals(item.itemType)) {
					if (filters == null)
						filters = append(query, "detailFilters");
					append(append(filters, "detailFilter"), "filterExpression").setTextContent(item.att_filterExpression);
					continue;
				} else if ("dataItemLevelSet".equals(item.itemType)) {
					name = item.att_levelName;
					dataItem = append(selection, item.itemType);
					appendUniqueName(dataItem, "dmLevel", "LUN", item.att_LUN, item.att_levelName);
					appendUniqueName(dataItem, "dmHierarchy", "HUN", item.att_HUN, item.att_hierarchyName);
					appendUniqueName(dataItem, "dmDimension", "DUN", item.att_DUN, item.att_dimensionName);
				} else if ("dataItemHierarchySet".equals(item.itemType)) {
					name = item.att_hierarchyName;
					dataItem = append(selection, item.itemType);
					appendUniqueName(dataItem, "dmHierarchy", "HUN", item.att_HUN, item.att_hierarchyName);
					appendUniqueName(dataItem, "dmDimension", "DUN", item.att_DUN, item.att_dimensionName);
				} else if ("dataItemMeasure".equals(item.itemType)) {
					name = item.att_measureName;
					dataItem = append(selection, item.itemType);
					appendUniqueName(dataItem, "dmMember", "MUN", item.att_MUN, item.att_measureName);
					appendUniqueName(dataItem, "dmDimension", "DUN", item.att_DUN, item.att_dimensionName);
				} else {
					// query items, member properties and calculations
					name = item.att_queryItemName;
					// Every other item type becomes a plain dataItem whose expression is the
					// item's full name.
					dataItem = append(selection, "dataItem");
					append(dataItem, "expression").setTextContent(item.att_queryItemfullname);
				}
				dataItem.setAttribute("name", name);
				names.add(name);
				// Types are appended in step with names, so index i of getColumnStorageTypes
				// matches the i-th data item.
				columnStorageTypes.add(item.att_datetype);
			}
			// A list holding only filters, or no items at all, yields no specification.
			if (names.isEmpty())
				return null;

			if (listLayout) {
				// Each list column shows its data item through textItem/dataSource/dataItemValue,
				// referring to the item by its name.
				Element page = append(append(append(report, "layouts"), "layout"), "reportPages");
				page = append(page, "page");
				page.setAttribute("name", "Page1");
				Element list = append(append(append(page, "pageBody"), "contents"), "list");
				list.setAttribute("refQuery", QUERY_NAME);
				Element columns = append(list, "listColumns");
				for (String name : names) {
					Element contents = append(append(append(columns, "listColumn"), "listColumnBody"), "contents");
					append(append(append(contents, "textItem"), "dataSource"), "dataItemValue")
							.setAttribute("refDataItem", name);
				}
			}
			return CognosUtil.w3cDocument2XML(doc);
		} catch (ParserConfigurationException e) {
			TracerManager.traceError("ReportGenerator", "createReportSpecification", e);
			return null;
		} finally {
			TracerManager.traceInfo("ReportGenerator", "createReportSpecification", "End");
		}
	}

	/**
	 * @return the storage type of each selected column, in order
	 */
	public String[] getColumnStorageTypes() {
		return columnStorageTypes.toArray(new String[0]);
	}

	/**
	 * @return the specification moved to the report namespace of the version, or null for an
	 *         unknown version or a specification without a report namespace
	 */
	public static String reviseReportSpecVersionBeforeRender(String spec, int version) {
		String namespace = getReportNamespace(version);
		if (spec == null || namespace == null)
			return null;
		Matcher matcher = REPORT_NAMESPACE.matcher(spec);
		if (!matcher.find())
			return null;
		// Example: a specification in ".../report/3.0/" with version 10 comes back with every
		// occurrence replaced by ".../report/8.0/".
		return matcher.replaceAll(namespace);
	}

	private static String getReportNamespace(int version) {
		switch (version) {
		case 10:
			return "http://developer.cognos.com/schemas/report/8.0/";
		case 8:
			return "http://developer.cognos.com/schemas/report/3.0/";
		default:
			return null;
		}
	}

	private static Element append(Element parent, String name) {
		// The child takes the parent's namespace, so every element stays in the report namespace;
		// nesting calls such as append(append(report, "queries"), "query") build
		// report/queries/query.
		Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
		parent.appendChild(child);
		return child;
	}

	/**
	 * For example, dmLevel gets an LUN child holding the unique name and an itemCaption child
	 * holding the caption.
	 */
	private static void appendUniqueName(Element parent, String name, String unit, String uniqueName, String caption) {
		Element element = append(parent, name);
		append(element, unit).setTextContent(uniqueName);
		append(element, "itemCaption").setTextContent(caption);
	}
}
