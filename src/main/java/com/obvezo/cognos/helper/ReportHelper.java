package com.obvezo.cognos.helper;

import com.obvezo.cognos.Copyright;
import com.obvezo.cognos.common.CognosException;
import com.obvezo.cognos.common.CognosPropEnum;
import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.Constant;
import com.obvezo.cognos.common.TracerManager;
import com.obvezo.cognos.servicewrapper.BaseClassWrapper;
import com.obvezo.cognos.servicewrapper.BaseParameterWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.apache.axis.attachments.AttachmentPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * This class is responsible for various report operations such as running a
 * report, get report data model and get report parameters etc.
 */
@Copyright(
        "\r\n\r\nLicensed Materials - Property of Acme\r\n\r\nAcme Analytics Products: Modeler Common\r\n\r\n© Copyright Acme Corp. 1994, 2011\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\nSchedule Contract with Acme Corp.\r\n\r\n")
public class ReportHelper {

	private static final String TAG_METADATA = "metadata";

	private static final String TAG_ITEM = "item";

	private static final String ATTR_NAME = "name";

	private static final String ATTR_TYPE = "type";

	private static final String DELIMITER = "RSVP.CSV.DELIMITER";

	private static final String ENCODING = "RSVP.CSV.ENCODING";

	private static final String TERMINATOR = "RSVP.CSV.TERMINATOR";

	private CognosConnection connection;

	private String[] fieldNames;

	private String[] fieldTypes;

	/**
	 * Constructor
	 * 
	 * @param connection
	 *            {@link CognosConnection}
	 */
	ReportHelper(CognosConnection connection) {
		this.connection = connection;
	}

	/**
	 * Check if the spec is a list report or not
	 * 
	 * @param spec
	 *            the specification of report
	 * @return true if the spec is list report specification
	 */
	public boolean isListReport(final String spec) {
		try {
			TracerManager.traceInfo("ReportHelper", "isListReport", "Begin");
			TracerManager.traceDebug("ReportHelper", "isListReport", "spec = "
					+ spec);
			if (spec != null) {
				int first = spec.indexOf("<list ");
				int last = spec.lastIndexOf("<list ");
				if (first > 0 && first == last) {
					TracerManager.traceDebug("ReportHelper", "isListReport",
							"Is a list report");
					return true;
				}
			}
			TracerManager.traceDebug("ReportHelper", "isListReport",
					"Is not a list report");
			return false;
		} finally {
			TracerManager.traceInfo("ReportHelper", "isListReport", "End");
		}
	}

	/**
	 * Get a report specification by its path
	 * 
	 * @param path
	 *            full path of the report
	 * @return the specification of the report
	 */
	public String getReportSpecification(final String path) {
		try {
			TracerManager.traceInfo("ReportHelper",
					"getReportSpecification", "Begin");
			TracerManager.traceDebug("ReportHelper",
					"getReportSpecification", "path = " + path);
			List<CognosPropEnum> properties = new ArrayList<CognosPropEnum>();
			properties.add(CognosPropEnum.defaultName);
			properties.add(CognosPropEnum.searchPath);
			properties.add(CognosPropEnum.specification);
			properties.add(CognosPropEnum.base);
			properties.add(CognosPropEnum.hidden);
			CognosObject object = new CognosObject(
					connection, path);
			List<BaseClassWrapper> result = connection.getCMServiceWrapper()
					.runQuery(object.getObjSearchpath(), properties);
			if (result.size() > 0) {
				String spec = result.get(0).getSpecification();
				TracerManager.traceDebug("ReportHelper",
						"getReportSpecification", "spec = " + spec);
				return spec;
			}
			TracerManager.traceDebug("ReportHelper",
					"getReportSpecification", "No result received");
			return null;
		} catch (Exception e) {
			connection.setErrorInfo(211);
			TracerManager.traceError("ReportHelper",
					"getReportSpecification", e);
			return null;
		} finally {
			TracerManager.traceInfo("ReportHelper", "getReportSpecification",
					"End");
		}
	}

	/**
	 * Get the parameters for the specified report.
	 * 
	 * @param path
	 *            full path for the report.
	 * @return reportParameters the parameters and types of the specified report
	 */
	public Map<String, String> getReportParameters(final String path) {
		try {
			TracerManager.traceInfo("ReportHelper", "getReportParameters",
					"Begin");
			TracerManager.traceDebug("ReportHelper", "getReportParameters",
					"path = " + path);
			CognosObject report = new CognosObject(
					connection, path);
			if (!report.isObjectExist()) {
				return null;
			}

			List<BaseParameterWrapper> parameters = connection
					.getReportServiceWrapper().getReportParameters(
							report.getObjectBaseClassWrapper());
			Map<String, String> reportParameters = new HashMap<String, String>();
			for (BaseParameterWrapper param : parameters) {
				String type = param.getType();
				if (type.indexOf("xsd") == 0) {
					type = type.substring(3).toLowerCase();
				}
				reportParameters.put(param.getName(), type);
			}
			return reportParameters;
		} catch (CognosException e) {
			connection.setErrorInfo(e.getErrorCode(), e.getMessage());
			TracerManager.traceError("ReportHelper", "getReportParameters", e);
			return null;
		} finally {
			TracerManager.traceInfo("ReportHelper", "getReportParameters",
					"End");
		}
	}

	/**
	 * Get the parameters of the specified report specification.
	 * 
	 * @param connection
	 *            {@link CognosConnection}
	 * @param searchPath
	 *            the searchPath of the report's package
	 * @param spec
	 *            the report specification
	 * @return reportSpecParameters List<{@link BaseParameterWrapper}> the
	 *         parameters and types of the specified report specification
	 */
	public List<BaseParameterWrapper> getReportSpecificationParameters(
			CognosConnection connection, final String searchPath,
			final String spec) {
		List<BaseParameterWrapper> reportSpecParameters = new ArrayList<BaseParameterWrapper>();
		try {
			TracerManager.traceInfo("ReportHelper",
					"getReportSpecificationParameters", "Begin");
			reportSpecParameters = connection.getReportServiceWrapper()
					.getReportParameters(searchPath, spec);
			return reportSpecParameters;
		} catch (CognosException e) {
			connection.setErrorInfo(e.getErrorCode(), e.getMessage());
			TracerManager.traceError("ReportHelper",
					"getReportSpecificationParameters", e);
			return reportSpecParameters;
		} finally {
			TracerManager.traceInfo("ReportHelper",
					"getReportSpecificationParameters", "End");
		}
	}

	/**
	 * Run a specified report, and receive the generated content in a response.
	 * 
	 * @param object
	 *            {@link CognosObject} that identifies the report be run on the
	 *            server
	 * @param formats
	 *            output formats
	 * @param prompts
	 *            Prompt parameters' names
	 * @param promptValues
	 *            Prompt parameters' values
	 * @return the data for the report
	 */
	public Object renderReport(CognosObject object, String[] formats,
			String[] prompts, String[] promptValues) {
		try {
			TracerManager.traceInfo("ReportHelper", "renderReport", "Begin");
			return connection.getReportServiceWrapper().runReport(
					object.getObjectBaseClassWrapper(), formats, true,
					prompts, promptValues);
		} catch (CognosException e) {
			connection.setErrorInfo(e.getErrorCode(), e.getMessage());
			TracerManager.traceError("ReportHelper", "renderReport", e);
			return null;
		} finally {
			TracerManager.traceInfo("ReportHelper", "renderReport", "End");
		}
	}

	/**
	 * Run a specified report spec, and receive the generated content in a
	 * response.
	 * 
	 * @param searchPath
	 *            the search path of the report's package
	 * @param spec
	 *            the spec of a specified report
	 * @param prompts
	 *            Prompt parameters' names
	 * @param promptValues
	 *            Prompt parameters' values
	 * @param formats
	 *            output formats
	 * @return the data for the report
	 */
	public Object renderReportSpecification(final String searchPath,
			final String spec, String[] prompts, String[] promptValues,
			String[] formats) {
		try {
			TracerManager.traceInfo("ReportHelper",
					"renderReportSpecification", "Begin");
			return connection.getReportServiceWrapper().runReportSpecification(
					searchPath, spec, prompts, promptValues, formats);
		} catch (CognosException e) {
			connection.setErrorInfo(e.getErrorCode(), e.getMessage());
			TracerManager.traceError("ReportHelper",
					"renderReportSpecification", e);
			return null;
		} finally {
			TracerManager
					.traceInfo("ReportHelper", "renderReportSpecification",
							"End");
		}
	}

	/**
	 * Set the data model according to the field names and field types.
	 * 
	 * @param fieldNames
	 *            field names
	 * @param fieldTypes
	 *            field types
	 */
	public void setDataModel(String[] fieldNames, String[] fieldTypes) {
		this.fieldNames = fieldNames;
		this.fieldTypes = fieldTypes;
	}

	/**
	 * Get the data model of a report as xml string.
	 * 
	 * @param path
	 *            for the report
	 * @return dataModel data model information in xml
	 */
	public String getDataModel(final String path, String[] prompts,
			String[] promptValues) {
		try {
			TracerManager.traceInfo("ReportHelper", "getDataModel", "Begin");
			TracerManager.traceDebug("ReportHelper", "getDataModel",
					"Report path = " + path);
			if (fieldNames == null || fieldTypes == null) {
				CognosObject report = new CognosObject(
						connection, path);

				// Check for the existence of a report
				if (!report.isObjectExist()) {
					connection.setErrorInfo(103);
					TracerManager.traceError("ReportHelper", "getDataModel",
							connection.getErrorMessage());
					return "";
				}

				Object xmlResponse = connection.getReportServiceWrapper()
						.runReport(report.getObjectBaseClassWrapper(),
								Constant.REP_XML, false, prompts, promptValues);
				parseDataModel(xmlResponse);
				// no data model without the XML output's metadata: the error is set
				if (fieldTypes == null) {
					return "";
				}

				Object csvResponse = connection.getReportServiceWrapper()
						.runReport(report.getObjectBaseClassWrapper(),
								Constant.REP_CSV, true, prompts, promptValues);
				reviseDataModel(
						csvResponse,
						connection.getCMServiceWrapper()
								.getAdvancedSettings());
			}

			return CognosUtil.getDataModelXML(this.fieldNames, this.fieldTypes);
		} catch (CognosException e) {
			TracerManager.traceError("ReportHelper", "getDataModel", e);
			connection.setErrorInfo(e.getErrorCode(), e.getMessage());
			return "";
		} catch (ParserConfigurationException e) {
			TracerManager.traceError("ReportHelper", "getDataModel", e);
			connection.setErrorInfo(902);
			return "";
		} finally {
			TracerManager.traceInfo("ReportHelper", "getDataModel", "End");
		}
	}

	/**
	 * Parse the XML data to create the data model
	 * 
	 * @param response
	 *            the XML data
	 */
	private void parseDataModel(Object response) {
		try {
			TracerManager.traceInfo("ReportHelper", "parseDataModel", "Begin");
			InputStream stream = getResponseStream(response);
			if (stream != null) {
				parseXML(stream);
			}
		} finally {
			// an output that came as a file is read now: remove it
			if (response instanceof File)
				((File) response).delete();
			TracerManager.traceInfo("ReportHelper", "parseDataModel", "End");
		}
	}

	/**
	 * Revise the data model accordng the CSV data
	 * 
	 * @param response
	 *            the report's output
	 * @param advancedSettings
	 *            the advanced settings
	 */
	private void reviseDataModel(Object response,
			Map<String, String> advancedSettings) {
		try {
			TracerManager
					.traceInfo("ReportHelper", "reviseDataModel", "Begin");
			InputStream stream = getResponseStream(response);
			if (stream != null) {
				parseCSV(stream, advancedSettings);
			}
		} finally {
			// an output that came as a file is read now: remove it
			if (response instanceof File)
				((File) response).delete();
			TracerManager.traceInfo("ReportHelper", "reviseDataModel", "End");
		}
	}

	/**
	 * Get the input stream from response
	 * 
	 * @param response
	 *            report's output
	 * @return the input stream of the response
	 */
	private InputStream getResponseStream(Object response) {
		try {
			TracerManager.traceInfo("ReportHelper", "getResponseStream",
					"Begin");
			if (response == null) {
				connection.setErrorInfo(201);
				TracerManager.traceError("ReportHelper", "getResponseStream",
						connection.getErrorMessage());
				return null;
			}
			if (response instanceof AttachmentPart) {
				return ((AttachmentPart) response).getDataHandler()
						.getInputStream();
			} else if (response instanceof File) {
				return new FileInputStream((File) response);
			} else {
				connection.setErrorInfo(205);
				TracerManager.traceError("ReportHelper", "getResponseStream",
						connection.getErrorMessage());
				return null;
			}

		} catch (FileNotFoundException e) {
			connection.setErrorInfo(205);
			TracerManager.traceError("ReportHelper", "getResponseStream", e);
			return null;
		} catch (IOException e) {
			connection.setErrorInfo(205);
			TracerManager.traceError("ReportHelper", "getResponseStream", e);
			return null;
		} catch (SOAPException e) {
			connection.setErrorInfo(205);
			TracerManager.traceError("ReportHelper", "getResponseStream", e);
			return null;
		} finally {
			TracerManager.traceInfo("ReportHelper", "getResponseStream", "End");
		}
	}

	/**
	 * Parse the xml output to create the data model
	 * 
	 * @param inputStream
	 *            the xml output
	 */
	private void parseXML(InputStream inputStream) {
		try {
			TracerManager.traceInfo("ReportHelper", "parseXML", "Begin");
			BufferedInputStream bis = new BufferedInputStream(
					new GZIPInputStream(inputStream));
			InputStreamReader reader = new InputStreamReader(bis);
			char[] buf = new char[2048];
			StringBuilder sb = new StringBuilder();
			int read = reader.read(buf);
			while (read > 0) {
				sb.append(buf, 0, read);
				read = reader.read(buf);
			}

			reader.close();
			Document doc = CognosUtil.buildDOM(sb.toString());

			// find all element items
			NodeList metadataNode = doc.getElementsByTagName(TAG_METADATA);
			if (metadataNode.getLength() > 0) {
				Element metadata = (Element) metadataNode.item(0);
				NodeList itemNode = metadata.getElementsByTagName(TAG_ITEM);
				fieldNames = new String[itemNode.getLength()];
				fieldTypes = new String[itemNode.getLength()];
				for (int i = 0; i < itemNode.getLength(); i++) {
					Element item = (Element) itemNode.item(i);
					fieldNames[i] = getFieldName(item.getAttribute(ATTR_NAME));
					fieldTypes[i] = getCFType(item.getAttribute(ATTR_TYPE));
				}
			} else {
				connection.setErrorInfo(401);
				TracerManager.traceError("ReportHelper", "parseXML",
						connection.getErrorMessage());
			}
		} catch (IOException e) {
			connection.setErrorInfo(205);
			TracerManager.traceError("ReportHelper", "parseXML", e);
		} catch (ParserConfigurationException e) {
			connection.setErrorInfo(401);
			TracerManager.traceError("ReportHelper", "parseXML", e);
		} catch (SAXException e) {
			connection.setErrorInfo(401);
			TracerManager.traceError("ReportHelper", "parseXML", e);
		} finally {
			// close the output also when reading it failed
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			TracerManager.traceInfo("ReportHelper", "parseXML", "End");
		}
	}

	/**
	 * Get the field name for this field
	 * 
	 * @param fieldName
	 *            name of this field
	 * @return name of this field
	 */
	private String getFieldName(String fieldName) {
		try {
			TracerManager.traceInfo("ReportHelper", "getFieldName", "Begin");
			if (fieldName == null || fieldName.length() == 0) {
				fieldName = "field";
			}
			String baseName = fieldName;
			for (int i = 0; i < fieldNames.length; ++i) {
				if (fieldNames[i] != null && fieldNames[i].equals(fieldName)) {
					fieldName = baseName + i;
					i = -1;
				}
			}
			return fieldName;
		} finally {
			TracerManager.traceInfo("ReportHelper", "getFieldName", "End");
		}
	}

	/**
	 * Get the field type for this field
	 * 
	 * @param type
	 *            the xml type of this field
	 * @return the cf type for this field
	 */
	private String getCFType(String type) {
		try {
			TracerManager.traceInfo("ReportHelper", "getCFType", "Begin");
			TracerManager.traceDebug("ReportHelper", "getCFType", "XML type = "
					+ type);

			if (Constant.XML_INTEGER_TYPE_GROUP.contains(type)) {
				return "integer";
			} else if (Constant.XML_REAL_TYPE_GROUP.contains(type)) {
				return "real";
			} else if (Constant.XML_DATETIME_TYPE_GROUP.contains(type)) {
				return "timestamp";
			} else if (Constant.XML_DATE_TYPE_GROUP.contains(type)) {
				return "date";
			} else if (Constant.XML_TIME_TYPE_GROUP.contains(type)) {
				return "time";
			}

			// Unsupported types default to integer
			return "integer";
		} finally {
			TracerManager.traceInfo("ReportHelper", "getCFType", "End");
		}
	}

	/**
	 * Parse the CSV output and revise the field types of the data model.
	 * 
	 * @param inputStream
	 *            {@link InputStream} comprising the CSV output data to parse
	 */
	private void parseCSV(InputStream inputStream,
			Map<String, String> advancedSettings) {
		try {
			TracerManager.traceInfo("ReportHelper", "parseCSV", "Begin");
			String outputData;
			String columnBreaker;
			String rowBreaker;
			BufferedInputStream bis = new BufferedInputStream(
					new GZIPInputStream(inputStream));
			InputStreamReader reader = null;
			if (advancedSettings.get(ENCODING) != null
					&& advancedSettings.get(ENCODING).length() != 0) {
				reader = new InputStreamReader(bis, advancedSettings
						.get(ENCODING));
			} else {
				reader = new InputStreamReader(bis, "UNICODE");
			}

			StringBuilder strBuilder = new StringBuilder();
			char[] buffer = new char[1024000];
			int count = reader.read(buffer);
			if (count <= 0) {
				TracerManager.traceDebug("ParseOutputThread", "readOutput",
						"Read 0 bytes");
			}
			while (count > 0) {
				TracerManager.traceDebug("ParseOutputThread", "readOutput",
						"Read " + count + " bytes");
				strBuilder.append(buffer, 0, count);
				TracerManager.traceData("ParseOutputThread", "readOutput",
						"Data = " + (new String(buffer, 0, count)).trim());
				count = reader.read(buffer);
			}

			reader.close();
			rowBreaker = getRowBreaker(advancedSettings);

			columnBreaker = "\t";
			if (advancedSettings.get(DELIMITER) != null
					&& advancedSettings.get(DELIMITER).length() > 0) {
				columnBreaker = advancedSettings.get(DELIMITER);
			}

			outputData = strBuilder.toString();
			reviseType(outputData, rowBreaker, columnBreaker);
		} catch (IOException e) {
			connection.setErrorInfo(205);
			TracerManager.traceError("ReportHelper", "parseCSV", e);
		} finally {
			// close the output also when reading it failed
			try {
				inputStream.close();
			} catch (IOException e) {
			}
			TracerManager.traceInfo("ReportHelper", "parseCSV", "End");
		}
	}

	/**
	 * Get the row breaker of the CSV output, named by the advanced settings
	 * 
	 * @param advancedSettings
	 *            the advanced settings
	 * @return the row breaker, LF when the settings name none
	 */
	static String getRowBreaker(Map<String, String> advancedSettings) {
		String rowBreaker;
		String terminatorStr = null;
		if (advancedSettings.get(TERMINATOR) != null
				&& advancedSettings.get(TERMINATOR).length() != 0) {
			terminatorStr = advancedSettings.get(TERMINATOR);
			if (terminatorStr.equals("CR")) {
				rowBreaker = "\r";
			} else if (terminatorStr.equals("LF")) {
				rowBreaker = "\n";
			} else if (terminatorStr.equals("CRLF")) {
				rowBreaker = "\r\n";
			} else if (terminatorStr.equals("LFCR")) {
				rowBreaker = "\n\r";
			} else {
				rowBreaker = "\n";
			}
		} else {
			rowBreaker = "\n";
		}
		return rowBreaker;
	}

	private void reviseType(String csv, String rowBreaker, String columnBreaker) {
		try {
			TracerManager.traceInfo("ReportHelper", "reviseType", "Begin");
			String rows[] = csv.split(rowBreaker);
			// We skip the header row; split drops the empty text after the last terminator
			for (int row = 1; row < rows.length; ++row) {
				String values[] = rows[row]
						.split(Pattern.quote(columnBreaker), fieldTypes.length);
				for (int col = 0; col < values.length; ++col) {
					if (fieldTypes[col].equals("integer")) {
						if (!isInteger(values[col])) {
							if (isDouble(values[col])) {
								fieldTypes[col] = "real";
							} else {
								fieldTypes[col] = "string";
							}
						}
					} else if (fieldTypes[col].equals("real")) {
						if (!isDouble(values[col])) {
							fieldTypes[col] = "string";
						}
					}
				}
			}
		} finally {
			TracerManager.traceInfo("ReportHelper", "reviseType", "End");
		}
	}

	/**
	 * Check to see if a string can be converted to an integer
	 * 
	 * @param value
	 *            is the value we're trying to parse
	 * 
	 * @return true if value is parsable as an integer, or is 0 length
	 */
	private boolean isInteger(String value) {
		try {
			if (value.length() == 0) {
				return true;
			}
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			TracerManager.traceDebug("ReportHelper", "isInteger",
					"Non-integer value = " + value);
		}

		return false;
	}

	/**
	 * Check to see if a string can be converted to a double
	 * 
	 * @param value
	 *            is the value we're trying to parse
	 * 
	 * @return true if value is parsable as a real, or is 0 length
	 */
	private boolean isDouble(String value) {
		try {
			if (value.length() == 0) {
				return true;
			}

			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			TracerManager.traceDebug("ReportHelper", "isDouble",
					"Non-double value = " + value);
		}

		return false;
	}

}
