/*
 * Asks the report service for a package's model and parses the answer into a DOM. The request
 * names the package and asks for its query subjects, query items, dimensions, hierarchies, levels,
 * measures, filters and calculations, each with name, full name and field type. Failures are not
 * thrown; they are recorded on the shared connection, and null is returned.
 */
package com.obvezo.cognos.helper;

import com.obvezo.cognos.common.CognosException;
import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.TracerManager;

import org.w3c.dom.Document;

/**
 * Reads the model of a package.
 */
public class PackageHelper {
	private CognosConnection connection;

	public PackageHelper(CognosConnection connection) {
		this.connection = connection;
	}

	/**
	 * @return the package's model as a DOM document, or null with the connection's error set
	 */
	public Document getPackageMetadataAsDoc(String pckSearchPath) {
		try {
			TracerManager.traceInfo("PackageHelper", "getPackageMetadataAsDoc", "Begin");
			// The search path is escaped because it goes inside a double-quoted attribute, and
			// search paths themselves hold quotes, as in [@name='...'].
			String request = "<metadataRequest connection=\"" + CognosUtil.translate2XMLString(pckSearchPath) + "\">"
					+ "<Metadata Depth='' no_collections='1'><Properties>"
					+ "<Property name='./querySubject'/><Property name='./queryItem'/>"
					+ "<Property name='./regularDimension'/><Property name='./hierarchy'/><Property name='./level'/>"
					+ "<Property name='./measureDimension'/><Property name='./measure'/>"
					+ "<Property name='./filter'/><Property name='./calculation'/>"
					+ "<Property name='*/@name'/><Property name='*/@fullName'/><Property name='*/@field_type'/>"
					+ "</Properties></Metadata></metadataRequest>";
			String metadata = connection.getReportServiceWrapper().renderMetaDataRequest(request, pckSearchPath);
			return CognosUtil.buildDOM(metadata);
		} catch (CognosException e) {
			TracerManager.traceError("PackageHelper", "getPackageMetadataAsDoc", e);
			// A library error keeps its own code and message.
			connection.setErrorInfo(e.getErrorCode(), e.getMessage());
			return null;
		} catch (Exception e) {
			TracerManager.traceError("PackageHelper", "getPackageMetadataAsDoc", e);
			// Any other failure, such as unparsable metadata, is recorded as code 401 with the
			// exception's message.
			connection.setErrorInfo(401, e.getMessage());
			return null;
		} finally {
			TracerManager.traceInfo("PackageHelper", "getPackageMetadataAsDoc", "End");
		}
	}
}
