package com.obvezo.cognos.common;

/**
 * One item of a report specification: a data item, a level, hierarchy or measure set, or a
 * detail filter, with the names and full names of the model elements it comes from.
 */
public class ReportSpecItem {
	public static boolean isIncludeCalculations = false;

	public String itemType;
	public String att_queryItemName;
	public String att_queryItemfullname;
	public String att_datetype;
	public String att_LUN;
	public String att_levelName;
	public String att_HUN;
	public String att_hierarchyName;
	public String att_DUN;
	public String att_dimensionName;
	public String att_MUN;
	public String att_measureName;
	public String att_filterExpression;
}
