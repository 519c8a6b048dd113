/*
 * Hands out rows produced by a ParseOutputThread one at a time, splitting each on a delimiter and
 * turning date, time and timestamp cells into numeric strings. parseAttachment starts the parsing
 * thread, and readData then pulls rows through getRowData, which fetches a new batch whenever the
 * current one is used up. Conversion only happens once checkDateTypeSelected has scanned typeList
 * and filled columnIndex, so that call must come after typeList is set and before rows are read.
 * release resets the column state and deletes the input file.
 */
package com.obvezo.cognos.helper;

import com.obvezo.cognos.Copyright;
import com.obvezo.cognos.common.TracerManager;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 *
 *	Reads data rows from a parsed attachment and converts date/time columns to numbers.
 *
 */
@Copyright("\r\n\r\nLicensed Materials - Property of Example Corp.\r\n\r\nExample Products: Modeler Common\r\n\r\n© Copyright Example Corp. 1994, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Example Corp.\r\n\r\n")
public class DataGenerator  {

	//COGNOS Version Information
	public static final int[] cognosVersion = new int[] { 10, 8 };
	
	/**
	 * Header key; a non-empty value stored under it replaces the default tab delimiter.
	 */
	private static final String DELIMITER = "RSVP.CSV.DELIMITER";
	private CognosConnection connection = null;
	private ParseOutputThread parseDataThread = null;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat dateTimeFormat;
	private File inputFile;
	protected int columnCount = 0;
	/**
	 * Entries are compared case-insensitively against "date", "time" and "timestamp"; columnIndex
	 * holds the positions that match.
	 */
	protected String[] typeList = new String[0];

	/** The list storing data we retrieved from server */
	private List<String> rows;

	/** The number of data storing in list attribute rows. */
	private int rowCount;

	protected Thread generateDataThread;
	protected boolean cancel;
	private int[] columnIndex;
	private String delimiter;

	public DataGenerator(CognosConnection connection) {
		this.connection = connection;
		this.delimiter = "\t";
	}

	public CognosConnection getConnection() {
    	return this.connection;
    }

	public void parseAttachment(InputStream input, Map<String, String> header) {
		if (header.get(DELIMITER) != null && header.get(DELIMITER).length() > 0) {
			//Now data will be separated with different delimiter.
			this.delimiter = header.get(DELIMITER);
		}
		parseDataThread = new ParseOutputThread(this, input, header);
		parseDataThread.start();
	}

	/**
	 * Read row by row from the list.
	 */
	public String[] readData() {
		try {
			TracerManager.traceInfo("DataGenerator", "readData", "Begin");
			String row = getRowData();
			String[] strs = null;
			if (row != null) {
				// Pattern.quote makes the delimiter literal, so "|" is not read as a regex. With a
				// positive columnCount of 2, "a|b|c" gives ["a", "b|c"]; with the default 0,
				// trailing empty fields are dropped.
				strs = row.split(Pattern.quote(delimiter), columnCount);
				// columnIndex is null until checkDateTypeSelected finds at least one date-like
				// column.
				if (columnIndex != null)
					//Convert Date type to double.
					strs = convertDateType2Double(strs);
			}
			
			return strs;
		} finally {
			TracerManager.traceInfo("DataGenerator", "readData", "End");
		}
	}

	/**
	 * Release all resources.
	 */
	public void release() {
		cancelGenerateData();
		if (parseDataThread != null) {
			// Column state is only reset when a parse was started.
			columnCount = 0;
			typeList = null;
			columnIndex = null;
		}

		if (this.inputFile != null) {
			this.inputFile.delete();
			this.inputFile = null;
		}
	}
	
	protected void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}
	
	private void cancelGenerateData() {
		if (generateDataThread != null && generateDataThread.isAlive()) {
			// The flag is only raised while the generating thread is still alive.
			cancel = true;
		}
	}

	/**
	 * Get a row from the list, if the number of rows in the list equals zero, fetch the next batch from the parsing thread.
	 */
	private String getRowData() {
		try {
			while (true) {
				if (rowCount > 0) {
					// Rows come out in list order: with 3 rows, rowCount 3, 2, 1 gives indexes 0,
					// 1, 2.
					String row = rows.get(rows.size() - rowCount);
					rowCount--;
					return row;
				} else if (parseDataThread.hasMoreData()) {
					rows = parseDataThread.getData();
					rowCount = rows.size();
					TracerManager.traceDebug("DataGenerator", "getRowData", "Get " + rowCount + " rows");
				} else {
					TracerManager.traceInfo("DataGenerator", "getRowData", "No more data");
					return null;
				}
			}	
		} catch (Exception e) {
			// Any failure records code 212 on the connection and ends reading as if no rows
			// remained.
			connection.setErrorInfo(
					212, e.getMessage());
			TracerManager.traceError("DataGenerator", "getRowData", e);
			return null;
		}
	}

	/**
	 * Prepare the date/time formats and record the indexes of date/time columns.
	 */
	public void checkDateTypeSelected() {
		int selected = 0;
		// Date and timestamp use UTC so day counts and epoch seconds do not shift with the local
		// zone. The time format keeps the default zone, which matches Calendar.getInstance in
		// convertTime, so the fields read back are the ones that were parsed.
		TimeZone utc = TimeZone.getTimeZone("UTC");
		for (String type : typeList) {
			if (type.equalsIgnoreCase("date")) {
				if (dateFormat == null) {
					dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					dateFormat.setTimeZone(utc);
				}
				selected += 1;
			} else if (type.equalsIgnoreCase("time")) {
				if (timeFormat == null) {
					timeFormat = new SimpleDateFormat("HH:mm:ss");
				}
				selected += 1;
			} else if (type.equalsIgnoreCase("timestamp")) {
				if (dateTimeFormat == null) {
					dateTimeFormat = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					dateTimeFormat.setTimeZone(utc);
				}
				selected += 1;
			}
		}
		// With no date-like column, columnIndex is left untouched and readData skips conversion.
		if (selected == 0)
			return;

		columnIndex = new int[selected];
		int i = 0;
		for (int j = 0; j < typeList.length; j++) {
			if (typeList[j].equalsIgnoreCase("date")
					|| typeList[j].equalsIgnoreCase("time")
					|| typeList[j].equalsIgnoreCase("timestamp"))
				columnIndex[i++] = j;
		}
	}

	private String[] convertDateType2Double(String[] strs) {
		for (int i = 0; i < columnIndex.length; i++) {
			if (typeList[columnIndex[i]].equalsIgnoreCase("date")) {
				strs[columnIndex[i]] = convertDate(strs[columnIndex[i]]);
			} else if (typeList[columnIndex[i]].equalsIgnoreCase("time")) {
				strs[columnIndex[i]] = convertTime(strs[columnIndex[i]]);
			} else if (typeList[columnIndex[i]].equalsIgnoreCase("timestamp")) {
				strs[columnIndex[i]] = convertDateTime(strs[columnIndex[i]]);
			}
		}

		return strs;
	}

	/**
	 * An empty or null cell becomes null rather than an error.
	 */
	private String convertDate(String dateString) {
		if (dateString == null || dateString.length() == 0)
			return null;

		double res = 0.0;
		try {
			// getTime()/1000 is long division, and then /86400 gives days since the epoch,
			// truncated by the cast. For example, "1970-01-03" gives 172800000 ms, then 172800 s,
			// then "2".
			res = dateFormat.parse(dateString).getTime() / 1000;
			res = res / 86400;
			return String.valueOf((int) res);
		} catch (Exception e) {
			connection.setErrorInfo(
					212, e.getMessage());
			TracerManager.traceError("DataGenerator", "convertDate", e);
			return null;
		}
	}

	private String convertTime(String timeString) {
		if (timeString == null || timeString.length() == 0)
			return null;

		try {
			Date time = timeFormat.parse(timeString);
			Calendar cld = Calendar.getInstance();
			cld.setTime(time);
			// Seconds since midnight: "01:02:03" gives 3600 + 120 + 3 = 3723.
			int times = cld.get(Calendar.HOUR_OF_DAY) * 3600
					+ cld.get(Calendar.MINUTE) * 60
					+ cld.get(Calendar.SECOND);
			return String.valueOf(times);
		} catch (Exception e) {
			connection.setErrorInfo(
					212, e.getMessage());
			TracerManager.traceError("DataGenerator", "convertTime", e);
			return null;
		}
	}

	private String convertDateTime(String dateTimeString) {
		if (dateTimeString == null || dateTimeString.length() == 0)
			return null;

		double res = 0.0;
		try {
			Date dt = dateTimeFormat.parse(dateTimeString);
			// Long division drops the milliseconds, and the double result prints with a fraction,
			// so "1970-01-02 00:00:00" becomes "86400.0".
			res = dt.getTime() / 1000;
			return String.valueOf(res);
		} catch (Exception e) {
			connection.setErrorInfo(
					212, e.getMessage());
			TracerManager.traceError("DataGenerator", "convertDateTime", e);
			return null;
		}
	}
}
