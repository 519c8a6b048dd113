/*
 * Wraps a SOAP report service stub to run stored reports or inline report specifications, fetch
 * report prompt parameters and query model metadata. A run first asks the service for the report's
 * declared parameters, fetching member captions for member-valued parameters through metadata
 * requests. It then checks and translates the caller's name/value arrays against them, builds run
 * options, sends the request and polls with wait until the reply stops working before extracting
 * output. Every call goes through the one shared stub in repService, whose outgoing biBusHeader is
 * rebuilt by getReportService from the last response header or from the Content Manager wrapper,
 * with routing taken from the model package. The latest run reply is kept in a volatile field so
 * cancelRequest, on another thread, can cancel the request still running.
 */
package com.obvezo.cognos.servicewrapper;

import com.cognos.developer.schemas.bibus._3.AsynchDetailParameters;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportMetadata;
import com.cognos.developer.schemas.bibus._3.AsynchDetailReportOutput;
import com.cognos.developer.schemas.bibus._3.AsynchOptionEnum;
import com.cognos.developer.schemas.bibus._3.AsynchOptionInt;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.AsynchSecondaryRequest;
import com.cognos.developer.schemas.bibus._3.BaseParameter;
import com.cognos.developer.schemas.bibus._3.BiBusHeader;
import com.cognos.developer.schemas.bibus._3.DataEnum;
import com.cognos.developer.schemas.bibus._3.EncodingEnum;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.OutputEncapsulationEnum;
import com.cognos.developer.schemas.bibus._3.Parameter;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.ParmValueItem;
import com.cognos.developer.schemas.bibus._3.ReportServiceMetadataSpecification;
import com.cognos.developer.schemas.bibus._3.ReportServiceReportSpecification;
import com.cognos.developer.schemas.bibus._3.ReportService_PortType;
import com.cognos.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.cognos.developer.schemas.bibus._3.RoutingInfo;
import com.cognos.developer.schemas.bibus._3.RunOptionBoolean;
import com.cognos.developer.schemas.bibus._3.RunOptionData;
import com.cognos.developer.schemas.bibus._3.RunOptionEncoding;
import com.cognos.developer.schemas.bibus._3.RunOptionEnum;
import com.cognos.developer.schemas.bibus._3.RunOptionLanguageArray;
import com.cognos.developer.schemas.bibus._3.RunOptionOutputEncapsulation;
import com.cognos.developer.schemas.bibus._3.RunOptionStringArray;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.SimpleParmValueItem;
import com.cognos.developer.schemas.bibus._3.Specification;
import com.obvezo.cognos.Copyright;
import com.obvezo.cognos.common.CognosException;
import com.obvezo.cognos.common.CognosUtil;
import com.obvezo.cognos.common.TracerManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;
import org.exolab.castor.types.Duration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Provides wrapper for Cognos support for "Report Service" SOAP interface.
 */
@Copyright("\r\n" + "\r\n" + "Licensed Materials - Property of Example Vendor\r\n" + "\r\n"
		+ "Example Vendor Products: Modeler Common\r\n" + "\r\n"
		+ "© Copyright Example Vendor 1994, 2011\r\n" + "\r\n"
		+ "US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP\r\n"
		+ "Schedule Contract with Example Vendor.\r\n" + "\r\n")
public class ReportServiceWrapper extends ServiceWrapper {
	/**
	 * Single port stub shared by every request. getReportService rewrites its headers before each
	 * call, so the header one call carries depends on the response the stub received last.
	 */
	private ReportService_PortType repService;
	/**
	 * Content Manager wrapper used to look up routing server groups for model packages and to
	 * supply a header when the report stub yields none.
	 */
	private ContentManagerServiceWrapper cmServiceWrapper;
	/**
	 * Latest reply of the running report, written by renderResponse while it polls and read by the
	 * thread started in cancelRequest. It is volatile so that thread sees each new reply.
	 */
	private volatile AsynchReply cancelableResponse;
	/**
	 * Reset to 0 by InitErrorCode at the start of each run and metadata request, and read through
	 * getErrorCode.
	 */
	private int errorCode = 0;

	/**
	 * Creates report service wrapper
	 * 
	 * @param serviceURL
	 *            the URL for the report service.
	 * @param cmWrapper
	 *            - Content Manager's ServiceWrapper
	 * 
	 */
	public static ReportServiceWrapper createServiceWrapper(String serviceURL,
			ContentManagerServiceWrapper cmWrapper) throws ServiceException,
			MalformedURLException {
		// This factory is the only way to build a wrapper, since the constructor is private.
		return new ReportServiceWrapper(serviceURL, cmWrapper);
	}

	/**
	 * Creates the wrapper for the report service using the given URL.
	 * 
	 * @param serviceURL
	 *            the URL for the report service.
	 * @param cmWrapper
	 *            - Content Manager's ServiceWrapper
	 */
	private ReportServiceWrapper(String serviceURL,
			ContentManagerServiceWrapper cmWrapper)
			throws MalformedURLException, ServiceException {
		// new URL throws MalformedURLException on a bad address and the locator may throw
		// ServiceException; both pass straight to the caller.
		ReportService_ServiceLocator serviceLocator = new ReportService_ServiceLocator();
		repService = serviceLocator.getreportService(new URL(serviceURL));
		// The Content Manager wrapper is kept by reference and must stay usable for this wrapper's
		// lifetime, because routing and fallback headers are fetched from it on every request.
		cmServiceWrapper = cmWrapper;
	}

	/**
	 * Execute report with given parameters
	 * 
	 * @param object
	 *            Properties of the object to run.
	 * @param formats
	 *            Run formats
	 * @param withData
	 *            true if run with data
	 * @param paramNames
	 *            Array of parameter names
	 * @param paramValues
	 *            Array of parameter values
	 * @return Run results
	 * 
	 */
	public Object runReport(BaseClassWrapper object, String[] formats,
			boolean withData, String[] paramNames, String[] paramValues)
			throws CognosException {
		try {
			TracerManager.traceInfo("ReportServiceWrapper", "runReport",
					"Begin");
			TracerManager.traceDebug("ReportServiceWrapper", "runReport",
					"Parameter", paramNames);
			TracerManager.traceDebug("ReportServiceWrapper", "runReport",
					"ParameterValue", paramValues);

			AsynchReply response;

			InitErrorCode();
			// Parameters are fetched first because checkParameters needs their types, defaults and
			// member captions. This lookup itself runs requests on the shared stub.
			List<BaseParameterWrapper> listReportParameters = this
					.getReportParameters(object);

			// checkParameters overwrites member captions with unique names in the array it
			// receives, so the clone keeps the caller's paramValues unchanged. paramValues must
			// not be null here and must be at least as long as paramNames.
			String[] arrayParamValues = paramValues.clone();
			// Throws CognosException 203, 204, 206 or 216 on missing, invalid or unmatched values.
			// Only RemoteException is caught below, so these reach the caller with their own code.
			checkParameters(listReportParameters, paramNames, arrayParamValues);
			// Built from the translated array, so a member parameter is sent as its unique name,
			// not the caption the caller supplied.
			ParameterValue[] paramValueCollection = getParameterValues(
					paramNames, arrayParamValues);

			// Six options in all: no prompting, the requested output formats, no output
			// encapsulation, full data or a no-data preview depending on withData, compressed MIME
			// attachments, and the en_us output locale.
			List<Option> optionCollection = new ArrayList<Option>();
			optionCollection.add(getPrompting());
			optionCollection.add(getFormat(formats));
			optionCollection.add(getOutputEncapsulation());
			optionCollection.add(getOptionData(withData));
			optionCollection.add(getEncoding());
			optionCollection.add(getOutputLocale());

			// modelpackage of object may indicate a remote server
			SearchPathSingleObject objRequest = new SearchPathSingleObject();
			objRequest.set_value(object.getMetadataModelPackage());
			// Routing follows the metadata model package, not the report path. A null result
			// leaves the header without routing info.
			String routingServerGroup = cmServiceWrapper.determineRouting(objRequest);

			SearchPathSingleObject reportRequest = new SearchPathSingleObject();
			reportRequest.set_value(object.getSearchPath());
			// Passes false to continue the conversation, so the header is derived from the
			// response the stub received last, which here comes from the parameter lookup above.
			response = this.getReportService(false,
					routingServerGroup).run(
							reportRequest, paramValueCollection,
							optionCollection.toArray(new Option[0]));

			TracerManager.traceDebug("ReportServiceWrapper", "runReport",
					"Status = " + response.getStatus());
			// renderResponse polls until the run finishes, then returns an attachment part, a file
			// or the first output page.
			return renderResponse(response);

		} catch (RemoteException err) {
			TracerManager.traceError("ReportServiceWrapper", "runReport", err);
			// Any RemoteException, an AxisFault included, becomes code 201 without the fault's
			// message.
			throw new CognosException(201);
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper", "runReport", "End");
		}
	}

	/**
	 * Execute report specification with given parameters
	 * 
	 * @param modelSearchPath
	 *            the path of the model package.
	 * @param reportSpecification
	 *            the specification of the report
	 * @param paramNames
	 *            Array of parameter names
	 * @param paramValues
	 *            Array of parameter values
	 * @param formats
	 *            Run formats
	 * @return Run results
	 * 
	 */
	public Object runReportSpecification(String modelSearchPath,
			String reportSpecification, String[] paramNames,
			String[] paramValues, String[] formats) throws CognosException {
		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"runReportSpecification", "Begin");
			TracerManager.traceDebug("ReportServiceWrapper",
					"runReportSpecification", "Parameter", paramNames);
			TracerManager.traceDebug("ReportServiceWrapper",
					"runReportSpecification", "ParameterValue", paramValues);

			AsynchReply response;

			InitErrorCode();
			// The specification is sent to the service to discover its parameters before any value
			// is checked.
			List<BaseParameterWrapper> listReportParameters = getReportParameters(
					modelSearchPath, reportSpecification);

			// modelpackage of object may indicate a remote server
			SearchPathSingleObject objRequest = new SearchPathSingleObject();
			objRequest.set_value(modelSearchPath);
			// Routing is looked up once and reused for the run below.
			String routingServerGroup = cmServiceWrapper.determineRouting(objRequest);

			// the member checks write into the values: keep the caller's array as it is
			paramValues = paramValues == null ? null : paramValues.clone();
			// When the specification declares parameters, paramNames must be non-null, because
			// checkParameters reads both arrays for each declared parameter.
			checkParameters(listReportParameters, paramNames, paramValues);

			ParameterValue[] paramValueCollection = getParameterValues(
					paramNames, paramValues);

			List<Option> optionCollection = new ArrayList<Option>();
			optionCollection.add(getPrompting());
			optionCollection.add(getFormat(formats));
			optionCollection.add(getOutputEncapsulation());
			// Specification runs always request full data; there is no preview mode here.
			optionCollection.add(getOptionData(true));
			optionCollection.add(getEncoding());
			optionCollection.add(getOutputLocale());

			// The raw specification text is wrapped twice: first as a Specification, then as the
			// report-specification data source the service takes.
			Specification spec = new Specification(reportSpecification);
			ReportServiceReportSpecification dataSource = new ReportServiceReportSpecification();
			dataSource.setValue(spec);

			// Passes true for a new conversation, unlike runReport.
			response = this.getReportService(true, routingServerGroup)
					.runSpecification(dataSource, paramValueCollection,
							optionCollection.toArray(new Option[0]));

			TracerManager.traceDebug("ReportServiceWrapper",
					"runReportSpecification", "Status = "
							+ response.getStatus());
			return renderResponse(response);
		} catch (AxisFault err) {
			TracerManager.traceError("ReportServiceWrapper",
					"runReportSpecification", err);
			// AxisFault is caught before Exception because it is a subclass, and only this branch
			// keeps the fault's message.
			throw new CognosException(
					201,
					CognosException.getAxisFaultMessage(err));

		} catch (Exception err) {
			TracerManager.traceError("ReportServiceWrapper",
					"runReportSpecification", err);
			// Every other exception, a CognosException from checkParameters or renderResponse
			// included, is replaced by code 201 without a message. The specific parameter codes
			// therefore do not reach the caller from this method.
			throw new CognosException(201);

		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"runReportSpecification", "End");
		}
	}

	/**
	 * Get MetaData according to the metadataRequest specification
	 * 
	 * @param metadataRequest
	 *            The request for MetaData
	 * @param modelSearchPath
	 *            current model used MetaData retrieval
	 * @return Metadata according to the metadataRequest specification
	 * 
	 * @throws CognosException
	 */
	public String renderMetaDataRequest(String metadataRequest,
			String modelSearchPath) throws CognosException {
		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"renderMetaDataRequest", "Begin");
			TracerManager.traceDebug("ReportServiceWrapper",
					"renderMetaDataRequest", "MetadataReq = " + metadataRequest);
			// No parameter values are sent with a metadata request, and the same empty array is
			// reused for each wait.
			ParameterValue[] paramValue = new ParameterValue[0];
			AsynchReply response;

			InitErrorCode();

			List<Option> optionCollection = new ArrayList<Option>();
			// Only the two wait thresholds are set, both to 0. No format, locale or data options
			// are sent with metadata requests.
			optionCollection.add(getPrimaryThreshold());
			optionCollection.add(getSecondaryThreshold());

			ReportServiceMetadataSpecification spec = new ReportServiceMetadataSpecification();
			Specification sp = new Specification(metadataRequest);
			spec.setValue(sp);

			SearchPathSingleObject searchPathSingleObject = new SearchPathSingleObject();
			searchPathSingleObject.set_value(modelSearchPath);
			// Routing comes from the model path, so the request and its waits carry the server
			// group of the package.
			String routingServerGroup = cmServiceWrapper.determineRouting(searchPathSingleObject);

			// The first call opens a new conversation, and each wait in the loop below passes
			// false to continue it.
			response = this.getReportService(true, routingServerGroup)
					.runSpecification(spec, paramValue,
							optionCollection.toArray(new Option[0]));

			// The body only traces. The update clause calls wait on the primary request until the
			// status is neither working nor stillWorking.
			for (; (response.getStatus() == AsynchReplyStatusEnum.working)
					|| (response.getStatus() == AsynchReplyStatusEnum.stillWorking); response = this
					.getReportService(false, routingServerGroup).wait(
							response.getPrimaryRequest(), paramValue,
							new Option[0])) {
				TracerManager.traceDebug("ReportServiceWrapper",
						"renderMetaDataRequest", "Status = "
								+ response.getStatus());
			}

			TracerManager.traceDebug("ReportServiceWrapper",
					"renderMetaDataRequest", "Status = " + response.getStatus());
			// Only complete and conversationComplete count as results; any other final status
			// leads to code 401.
			if ((response.getStatus() == AsynchReplyStatusEnum.complete)
					|| (response.getStatus() == AsynchReplyStatusEnum.conversationComplete)) {
				// The first AsynchDetailReportMetadata detail wins. Its metadata is returned as
				// its toString text, which getMembers hands to parseMemberXML as XML.
				for (int i = 0; i < response.getDetails().length; i++) {
					if (response.getDetails()[i] instanceof AsynchDetailReportMetadata) {
						return ((AsynchDetailReportMetadata) response
								.getDetails()[i]).getMetadata().toString();
					}
				}

				TracerManager.traceError("ReportServiceWrapper",
						"renderMetaDataRequest",
						"No metadata found in response");
				throw new CognosException(401);
			} else {
				TracerManager.traceError("ReportServiceWrapper",
						"renderMetaDataRequest", "Status = "
								+ response.getStatus());
				throw new CognosException(401);
			}
		} catch (AxisFault err) {
			TracerManager.traceError("ReportServiceWrapper",
					"renderMetaDataRequest", err);
			// The 401 exceptions thrown above land in the Exception branch below and are rethrown
			// as a fresh 401. Only an AxisFault keeps its message.
			throw new CognosException(
					401,
					CognosException.getAxisFaultMessage(err));
		} catch (Exception err) {
			TracerManager.traceError("ReportServiceWrapper",
					"renderMetaDataRequest", err);
			throw new CognosException(401);

		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"renderMetaDataRequest", "End");
		}

	}

	/**
	 * Gets the parameters of a given object.
	 * 
	 * @param object
	 *            the object to get parameters for.
	 * 
	 * @return the parameters of the object.
	 * 
	 * @throws CognosException
	 *             if an error occurs.
	 */
	public List<BaseParameterWrapper> getReportParameters(BaseClassWrapper object)
			throws CognosException {
		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportParameters", "Begin");
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportParameters", "Report = "
							+ object.getSearchPath());

			// Empty values: the lookup asks for the declared parameters without supplying any.
			ParameterValue[] paramValue = new ParameterValue[0];
			String reportPath = object.getSearchPath();

			AsynchReply response;
			SearchPathSingleObject objRequest = new SearchPathSingleObject();
			objRequest.set_value(reportPath);
			
			// modelpackage of object may indicate a remote server
			SearchPathSingleObject packageRequest = new SearchPathSingleObject();
			packageRequest.set_value(object.getMetadataModelPackage());
			// Routing comes from the model package even though the request names the report
			// itself.
			String routingServerGroup = cmServiceWrapper.determineRouting(packageRequest);
			
			Option[] conv = new Option[0];

			// The first getParameters call opens a new conversation, and each wait continues it
			// until the reply leaves the working states. The body only traces.
			for (response = this.getReportService(true, routingServerGroup)
					.getParameters(objRequest, paramValue, conv); ((response
					.getStatus() == AsynchReplyStatusEnum.working) || (response
					.getStatus() == AsynchReplyStatusEnum.stillWorking)); response = this
					.getReportService(false, routingServerGroup).wait(
							response.getPrimaryRequest(), paramValue,
							new Option[0])) {
				TracerManager.traceDebug("ReportServiceWrapper",
						"getReportParameters", "Status = "
								+ response.getStatus());
			}
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportParameters", "Status = " + response.getStatus());
			BaseParameter[] details = null;
			// The loop does not stop at the first match, so if several AsynchDetailParameters
			// details are present, the last one wins.
			for (int i = 0; i < response.getDetails().length; i++) {
				if (response.getDetails()[i] instanceof AsynchDetailParameters) {
					details = ((AsynchDetailParameters) response.getDetails()[i])
							.getParameters();
				}
			}
			// The package path is passed on so member-valued parameters look up their members in
			// the same model.
			return getParameters(details, object.getMetadataModelPackage());
		} catch (AxisFault err) {
			TracerManager.traceError("ReportServiceWrapper",
					"getReportParameters", err);
			// AxisFault keeps its fault message. Other exceptions, including a CognosException
			// from getParameters, become 213 carrying their own message.
			throw new CognosException(
					213,
					CognosException.getAxisFaultMessage(err));
		} catch (Exception err) {
			TracerManager.traceError("ReportServiceWrapper",
					"getReportParameters", err);
			throw new CognosException(
					213,
					err.getMessage());
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportParameters", "End");
		}
	}

	/**
	 * Gets the parameters of a given object.
	 * 
	 * @param modelSearchPath
	 *            the path of the model to get parameters for.
	 * @param reportSpecification
	 *            the specification of the report
	 * 
	 * @return the parameters of the model.
	 * 
	 * @throws CognosException
	 *             if an error occurs.
	 */
	public List<BaseParameterWrapper> getReportParameters(String modelSearchPath,
			String reportSpecification) throws CognosException {

		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportParameters", "Begin");
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportParameters", "package = " + modelSearchPath);
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportParameters", "Spec = " + reportSpecification);

			ParameterValue[] paramValue = new ParameterValue[0];

			// Same wrapping as runReportSpecification, so the parameter set found here is the one
			// a run of the same text is checked against.
			Specification spec = new Specification(reportSpecification);
			ReportServiceReportSpecification reportSpecificationObject = new ReportServiceReportSpecification();
			reportSpecificationObject.setValue(spec);

			AsynchReply response;
			Option[] conv = new Option[0];
			
			// modelpackage of object may indicate a remote server
			SearchPathSingleObject packageRequest = new SearchPathSingleObject();
			packageRequest.set_value(modelSearchPath);
			String routingServerGroup = cmServiceWrapper.determineRouting(packageRequest);

			// getParametersSpecification opens a new conversation, then wait calls continue it
			// until the status leaves working or stillWorking. The body is empty, so no per-poll
			// trace is written.
			for (response = this.getReportService(true, routingServerGroup)
					.getParametersSpecification(reportSpecificationObject,
							paramValue, conv); ((response.getStatus() == AsynchReplyStatusEnum.working) || (response
					.getStatus() == AsynchReplyStatusEnum.stillWorking)); response = this
					.getReportService(false, routingServerGroup).wait(
							response.getPrimaryRequest(), paramValue,
							new Option[0])) {
			}
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportParameters", "Status = " + response.getStatus());
			BaseParameter[] details = null;
			for (int i = 0; i < response.getDetails().length; i++) {
				if (response.getDetails()[i] instanceof AsynchDetailParameters) {
					details = ((AsynchDetailParameters) response.getDetails()[i])
							.getParameters();
				}
			}
			// The model search path scopes member lookups and is also the routing source above.
			return getParameters(details, modelSearchPath);
		} catch (Exception err) {
			TracerManager.traceError("ReportServiceWrapper",
					"getReportParameters", err);
			// Every failure, an AxisFault included, becomes 213 without a message.
			throw new CognosException(
					213);
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportParameters", "End");
		}
	}

	/**
	 * Create a List of Parameters wrapper.
	 * 
	 * @param parameters
	 *            the list of parameters.
	 * @param modelSearchPath
	 *            the path of the model package.
	 * 
	 * @return the parameters.
	 * 
	 * @throws CognosException
	 *             if an error occurs.
	 */
	private List<BaseParameterWrapper> getParameters(
			BaseParameter[] parameters, String modelSearchPath)
			throws CognosException {
		try {
			try {
				// First pass: for each parameter whose type value is memberuniquename in any case,
				// fetch its members and store a caption-to-unique-name map under the parameter
				// name. Other parameters get no entry.
				Map<String, Map<String, String>> memberMap = new HashMap<String, Map<String, String>>();
				for (BaseParameter par : parameters) {
					// Every BaseParameter here is cast to Parameter. Its model filter item is the
					// path from which getMembers starts the member listing.
					String modelFilterFunctionPath = ((Parameter) par)
							.getModelFilterItem();

					String memberString = null;
					if (par.getType().getValue()
							.equalsIgnoreCase("memberuniquename")) {
						// Each member parameter costs one metadata request, with its own polling,
						// through renderMetaDataRequest.
						memberString = getMembers(modelSearchPath,
								modelFilterFunctionPath);

					}
					// extract member info
					if (memberString != null && memberString.length() != 0) {
						Map<String, String> mymap = parseMemberXML(memberString);
						memberMap.put(par.getName(), mymap);
					}
				}

				List<BaseParameterWrapper> baseWrapperList = new ArrayList<BaseParameterWrapper>(
						parameters.length);

				// Second pass: wrap every parameter in the order the service returned them,
				// attaching member values first. The map is keyed by name, so two parameters with
				// the same name share one map.
				for (BaseParameter par : parameters) {
					// add member info
					if (memberMap != null && memberMap.get(par.getName()) != null) {

						Map<String, String> mymap = memberMap.get(par.getName());
						// The size equals the number of distinct captions, since the map keeps one
						// entry per caption. HashMap order means the items do not follow document
						// order.
						ParmValueItem[] tempValue = new ParmValueItem[mymap
								.size()];
						int index = 0;
						for (Iterator<Map.Entry<String, String>> it = mymap.entrySet().iterator(); it
								.hasNext();) {
							Map.Entry<String, String> entry = it.next();
							String key = entry.getKey();
							String value = entry.getValue();
							SimpleParmValueItem item = new SimpleParmValueItem();
							// Display carries the caption and use carries the unique name.
							// checkParameters matches caller values against display and sends use:
							// a caller value Canada whose member has unique name U1 is sent as U1.
							item.setDisplay(key);
							item.setUse(value);
							tempValue[index++] = item;

						}
						// Replaces whatever values the service returned for this parameter.
						par.setValues(tempValue);
					}

					BaseParameterWrapper wrapper = new BaseParameterWrapper(
							par);

					baseWrapperList.add(wrapper);
				}

				return baseWrapperList;
			} catch (Exception err) {
				TracerManager.traceError("ReportServiceWrapper",
						"getReportParameters", err);
				// Any failure, including a CognosException from getMembers or parseMemberXML,
				// becomes 213 with that exception's message.
				throw new CognosException(
						213,
						err.getMessage());
			}
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportParameters", "End");
		}
	}

	/**
	 * Gets the member of a given parameter of given ModelFilterFunctionPath in
	 * given Package.
	 * 
	 * @param packagePath
	 *            the path of the Model Package.
	 * 
	 * @param modelSearchPath
	 *            the path of the ModelFilterFunction.
	 * 
	 * @return the members of the Model.
	 * 
	 * @throws CognosException
	 *             if an error occurs.
	 */
	public String getMembers(String packagePath, String modelSearchPath)
			throws CognosException {
		try {
			TracerManager.traceInfo("ReportServiceWrapper", "getMembers",
					"Begin");
			TracerManager.traceDebug("ReportServiceWrapper", "getMembers",
					"model = " + packagePath);
			TracerManager.traceDebug("ReportServiceWrapper", "getMembers",
					"path = " + modelSearchPath);

			// The package path goes into a double-quoted attribute and the model path into a
			// single-quoted one, each passed through translate2XMLString first.
			String packageSearchPath = CognosUtil
					.translate2XMLString(packagePath);

			String metaDataRequest = "<metadataRequest connection=\""
					+ packageSearchPath + "\">";
			// Depth is left empty and no_collections is 1. The properties ask for folders,
			// dimensions, hierarchies, levels and members, plus the memberUniqueName and
			// memberCaption attributes that parseMemberXML reads.
			metaDataRequest += "<Metadata Depth='' ";
			metaDataRequest += "start_atPath=";
			metaDataRequest += "'";
			metaDataRequest += CognosUtil.translate2XMLString(modelSearchPath);
			metaDataRequest += "'";
			metaDataRequest += " ";
			metaDataRequest += "no_collections='1'>";
			metaDataRequest += "<Properties>";
			metaDataRequest += "<Property name='./folder'/>";
			metaDataRequest += "<Property name='./dimension'/>";
			metaDataRequest += "<Property name='./hierarchy'/>";
			metaDataRequest += "<Property name='./level'/>";
			metaDataRequest += "<Property name='./member'/>";
			metaDataRequest += "<Property name='*/@memberUniqueName'/>";
			metaDataRequest += "<Property name='*/@memberCaption'/>";
			metaDataRequest += "</Properties>";
			metaDataRequest += "</Metadata>";
			metaDataRequest += "</metadataRequest>";
			TracerManager.traceDebug("ReportServiceWrapper", "getMembers",
					"request = " + metaDataRequest);
			// The package path is also the routing source there. A failure surfaces as the
			// CognosException from renderMetaDataRequest, code 401.
			String response = renderMetaDataRequest(metaDataRequest,
					packagePath);
			TracerManager.traceDebug("ReportServiceWrapper", "getMembers",
					"response = " + response);
			return response;
		} finally {
			TracerManager
					.traceInfo("ReportServiceWrapper", "getMembers", "End");
		}
	}

	/**
	 * parsing the member xml string
	 * 
	 * @param member
	 *            members in xml
	 */
	public Map<String, String> parseMemberXML(String member)
			throws CognosException {
		try {
			TracerManager.traceInfo("MetaData", "parseMemberXML", "Begin");
			TracerManager.traceDebug("MetaData", "parseMemberXML", "member = "
					+ member);

			// Maps caption to unique name. A repeated caption keeps the last unique name seen, and
			// a member missing either attribute contributes an empty string for it, since
			// getAttribute returns "" then.
			Map<String, String> tempMap = new HashMap<String, String>();

			Document document = CognosUtil.buildDOM(member);
			Element root = document.getDocumentElement();

			// getElementsByTagName searches all descendants of the root, so member elements at any
			// depth are collected, in document order.
			NodeList recordNodes = root.getElementsByTagName("member");

			for (int recordIdx = 0; recordIdx < recordNodes.getLength(); recordIdx++) {
				Element recordElement = (Element) recordNodes.item(recordIdx);
				String caption = recordElement.getAttribute("memberCaption");
				String uniqueName = recordElement
						.getAttribute("memberUniqueName");
				tempMap.put(caption, uniqueName);
			}

			return tempMap;
		} catch (ParserConfigurationException e) {
			TracerManager.traceError("MetaData", "parseMemberXML", e);
			// Parser setup errors, malformed XML and read errors all become code 106 with the
			// underlying message.
			throw new CognosException(
					106,
					e.getMessage());
		} catch (SAXException e) {
			TracerManager.traceError("MetaData", "parseMemberXML", e);
			throw new CognosException(
					106,
					e.getMessage());
		} catch (IOException e) {
			TracerManager.traceError("MetaData", "parseMemberXML", e);
			throw new CognosException(
					106,
					e.getMessage());
		} finally {
			TracerManager.traceInfo("MetaData", "parseMemberXML", "End");
		}

	}

	/**
	 * Cancels currently executing os.wait requests.
	 */
	public void cancelRequest() {
		TracerManager.traceInfo("ReportServiceWrapper", "cancelRequest",
				"Begin");
		// The method returns at once; the cancel runs on a separate thread so the caller does not
		// wait for a reply to appear.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				TracerManager.traceInfo("ReportServiceWrapper",
						"cancelRequest.run", "Begin");
				try {
					// Polls every 100 ms until renderResponse has stored a reply. The field is not
					// cleared after a run, so a reply from an earlier run is found at once.
					while (cancelableResponse == null) {
						Thread.sleep(100L);
					}
				} catch (InterruptedException ie) {
				}
				try {
					// Only a reply still in working or stillWorking has a request to cancel; a
					// finished reply is left alone.
					if ((cancelableResponse != null)
							&& ((cancelableResponse.getStatus() == AsynchReplyStatusEnum.working) || (cancelableResponse
									.getStatus() == AsynchReplyStatusEnum.stillWorking))) {
						// Uses the routing-free getReportService, so the header is derived from
						// whatever response the shared stub received last.
						getReportService(false).cancel(
								cancelableResponse.getPrimaryRequest());
					}
				} catch (java.rmi.RemoteException re) {
				}
				TracerManager.traceInfo("ReportServiceWrapper",
						"cancelRequest.run", "End");
			}
		});
		thread.start();
		TracerManager.traceInfo("ReportServiceWrapper", "cancelRequest", "End");
	}

	/**
	 * Searches for a secondary request of the given type in the given primary
	 * reply.
	 * 
	 * @param primaryReply
	 *            the primary reply from the os.run request.
	 * @param secondaryRequest
	 *            the type of secondary request to look for.
	 * 
	 * @return true if the given type of secondary request exists in the reply.
	 */
	private boolean hasSecondaryRequest(AsynchReply primaryReply,
			String secondaryRequest) {
		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"hasSecondaryRequest", "Begin");
			TracerManager.traceDebug("ReportServiceWrapper",
					"hasSecondaryRequest", "secondaryRequest = "
							+ secondaryRequest);

			// The names come from the follow-up requests the reply offers. compareTo equal to 0
			// means an exact, case-sensitive match.
			AsynchSecondaryRequest[] asrArray = primaryReply
					.getSecondaryRequests();
			for (int i = 0; i < asrArray.length; ++i) {
				if (asrArray[i].getName().compareTo(secondaryRequest) == 0) {
					return true;
				}
			}
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"hasSecondaryRequest", "End");
		}
		return false;
	}

	/**
	 * Renders the runReport response data.
	 * 
	 * @param response
	 *            the response from the ReportService's run operation.
	 * 
	 * @return the output from the report.
	 * 
	 * @throws CognosException
	 *             if an error occurs.
	 */
	private Object renderResponse(AsynchReply response) throws CognosException {
		try {
			TracerManager.traceInfo("ReportServiceWrapper", "renderResponse",
					"Begin");
			// Stored before polling so cancelRequest can act on the first reply, and updated on
			// every wait so it always holds the newest primary request.
			cancelableResponse = response;
			while (cancelableResponse.getStatus().equals(AsynchReplyStatusEnum.working)
					|| cancelableResponse.getStatus().equals(AsynchReplyStatusEnum.stillWorking)) {
				TracerManager.traceDebug("ReportServiceWrapper",
						"renderResponse", "Response status = "
								+ cancelableResponse.getStatus());
				// Each wait continues the conversation and sends no parameters or options.
				cancelableResponse = getReportService(false).wait(
						cancelableResponse.getPrimaryRequest(),
						new ParameterValue[0], new Option[0]);
			}
			TracerManager.traceDebug("ReportServiceWrapper", "renderResponse",
					"Response status = " + cancelableResponse.getStatus());
			// get output

			if (hasSecondaryRequest(cancelableResponse, "getOutput")) {

				// When the finished reply offers getOutput, the output is fetched with one more
				// call, and that reply replaces the stored one for the detail scan below.
				cancelableResponse = getReportService(false).getOutput(
						cancelableResponse.getPrimaryRequest(),
						new ParameterValue[0], new Option[0]);

			}

			// getAttachments returns the attachments of the stub's last response: the getOutput
			// reply if one was made, otherwise the last wait or run reply.
			Object[] attachements = ((Stub) getReportService(false))
					.getAttachments();

			// Get Attachements

			if (attachements.length > 0) {
				TracerManager.traceDebug("ReportServiceWrapper",
						"renderResponse", "Get " + attachements.length
								+ " attachements");
				// Only the first attachment is used; any further ones are ignored.
				AttachmentPart part = (AttachmentPart) attachements[0];

				// An attachment without a backing file is returned as the AttachmentPart itself;
				// one backed by a temporary file is returned as a File.
				if (part.getAttachmentFile() == null) {
					TracerManager.traceDebug("ReportServiceWrapper",
							"renderResponse", "Get AttachementParts");
					return part;
				} else {
					TracerManager.traceDebug("ReportServiceWrapper",
							"renderResponse", "Get TempFile");
					String tempFileName = part.getAttachmentFile();
					// the caller owns the file now: keep Axis from deleting it when the part is collected
					part.detachAttachmentFile();
					return new File(tempFileName);
				}

			} else {
				TracerManager.traceDebug("ReportServiceWrapper",
						"renderResponse", "No Attachements");
			}

			// Without attachments, the first AsynchDetailReportOutput detail that has pages
			// supplies the result, its first page only. The result is null when no such detail has
			// pages.
			for (int i = 0; i < cancelableResponse.getDetails().length; i++) {
				if (cancelableResponse.getDetails()[i] instanceof AsynchDetailReportOutput) {
					if (((AsynchDetailReportOutput) cancelableResponse
							.getDetails()[i]).getOutputPages().length > 0) {
						return ((AsynchDetailReportOutput) cancelableResponse
								.getDetails()[i]).getOutputPages()[0];
					}
				}
			}
			return null;
		} catch (Exception err) {
			TracerManager.traceError("ReportServiceWrapper", "renderResponse",
					err);
			// Every failure here, including a RemoteException from wait or getOutput, becomes code
			// 210 without a message.
			throw new CognosException(210);
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper", "renderResponse",
					"End");
		}
	}

	/**
	 * Compares the caller's name/value pairs against the declared parameters, replacing member
	 * captions with unique names in paramValue, and throws when anything is missing, invalid or
	 * unmatched. Caller names the report does not declare are ignored.
	 */
	private void checkParameters(List<BaseParameterWrapper> listReportParameters,
			String[] paramName, String[] paramValue) throws CognosException {
		TracerManager.traceInfo("DataGenerator", "checkParameters", "Begin");
		String strErrMessage = "";
		// Declared parameters with no default that the caller did not name at all.
		List<String> listParametersMissingWithoutDefaultValue = new ArrayList<String>();
		// Declared parameters the caller named with an empty value and that have no default.
		List<String> listParametersMissingValue = new ArrayList<String>();
		// Invalid names, values and types are collected in three parallel lists that share one
		// index.
		List<String> listParametersInvalid = new ArrayList<String>();
		List<String> listParameterValuesInvalid = new ArrayList<String>();
		List<String> listParameterTypesInvalid = new ArrayList<String>();
		// Names of member parameters whose non-empty value matched no known caption.
		List<String> memberList = new ArrayList<String>();
		for (int i = 0; i < listReportParameters.size(); i++) {
			String paramNameInFile = listReportParameters.get(i).getName();
			String paramType = listReportParameters.get(i).getType();

			// strip the leading "xsd" from the type name
			if (paramType.indexOf("xsd") == 0) {
				// Example: xsdDateTime becomes datetime, matching the datetime branch of
				// isParamValueValid. A type without the prefix keeps its case, which the
				// case-insensitive comparisons below tolerate.
				paramType = paramType.substring(3);
				paramType = paramType.toLowerCase();
			}
			// A parameter counts as defaulted when its default value array is non-empty.
			boolean bHasDefaultValue = listReportParameters.get(i)
					.getBaseParameter().getDefaultValue().length > 0;

			boolean bFound = false;
			// Every caller entry with this name is checked, so a name given twice is validated
			// twice. paramValue must be at least as long as paramName.
			for (int j = 0; j < paramName.length; j++) {
				String tempParamName = paramName[j];
				String tempParamValue = paramValue[j];
				if (paramNameInFile.equals(tempParamName)) {
					// special process for parameters of MemberPath
					if (paramType.equalsIgnoreCase("memberuniquename")) {

						// These values are the caption/unique-name items getParameters attached,
						// so the lookup relies on parameters obtained through getParameters.
						ParmValueItem[] parvalueArray = listReportParameters
								.get(i).getBaseParameter().getValues();
						boolean found = false;
						for (int k = 0; k < parvalueArray.length; k++) {
							if (((SimpleParmValueItem) parvalueArray[k])
									.getDisplay().equals(tempParamValue)) {
								// Writes into the array passed in. tempParamValue keeps the
								// caption, so the checks below still see the original text.
								paramValue[j] = ((SimpleParmValueItem) parvalueArray[k])
										.getUse();
								found = true;
								break;
							}
						}
						// An empty value is not reported as an unmatched member; it is handled as
						// a missing value below instead.
						if (found == false && tempParamValue.length() != 0)
							memberList.add(tempParamName);
					}
					bFound = true;

					// An empty value is an error only when the report has no default: "" for a
					// parameter with a default passes.
					if (tempParamValue.length() == 0) {
						if (!bHasDefaultValue)
							listParametersMissingValue.add(paramNameInFile);
					} else if (!isParamValueValid(tempParamValue, paramType)) {
						listParametersInvalid.add(tempParamName);
						listParameterValuesInvalid.add(tempParamValue);
						listParameterTypesInvalid.add(paramType);
					}
				}
			}
			// Declared, not supplied, and without a default.
			if (bFound == false && !bHasDefaultValue) {
				listParametersMissingWithoutDefaultValue.add(paramNameInFile);
			}
		}

		String strMissParamInfo = "";
		if ((listParametersMissingWithoutDefaultValue.size() > 0)
				|| (listParametersMissingValue.size() > 0)) {
			// Example: C not sent and A sent empty, neither with a default, give "Missed
			// Parameters:(C,A)". Names never sent come before names sent empty.
			strMissParamInfo = "Missed Parameters:(";
			for (int i = 0; i < listParametersMissingWithoutDefaultValue.size(); i++) {
				strMissParamInfo += listParametersMissingWithoutDefaultValue
						.get(i);
				if (i < (listParametersMissingWithoutDefaultValue.size() - 1))
					strMissParamInfo += ",";
			}
			for (int i = 0; i < listParametersMissingValue.size(); i++) {
				// The comma before the first empty-value name appears only when the first list
				// printed something.
				if (i == 0 && listParametersMissingWithoutDefaultValue.size() > 0)
					strMissParamInfo += ",";
				strMissParamInfo += listParametersMissingValue.get(i);
				if (i < (listParametersMissingValue.size() - 1))
					strMissParamInfo += ",";
			}
			strMissParamInfo += ")";
		}

		String strInvalidParamInfo = "";
		if (listParametersInvalid.size() > 0) {
			// Example: A of type int sent as abc gives "Invalid Parameters:(A,int)". The bad
			// values are collected but not printed.
			strInvalidParamInfo = "Invalid Parameters:";
			for (int i = 0; i < listParametersInvalid.size(); i++) {
				strInvalidParamInfo += "(";
				strInvalidParamInfo += listParametersInvalid.get(i);
				strInvalidParamInfo += ",";
				strInvalidParamInfo += listParameterTypesInvalid.get(i);
				strInvalidParamInfo += ")";
				if (i < (listParametersInvalid.size() - 1))
					strInvalidParamInfo += ",";
			}
		}

		String strMemberPathInfo = "";
		// Member names are joined on their own and reported only when nothing else failed.
		if (memberList.size() > 0) {
			for (int i = 0; i < memberList.size(); i++) {
				strMemberPathInfo += memberList.get(i);
				if (i < (memberList.size() - 1))
					strMemberPathInfo += ",";
			}
		}

		// Both parts are concatenated without a separator, e.g. "Missed Parameters:(C)Invalid
		// Parameters:(A,int)".
		strErrMessage += strMissParamInfo;
		strErrMessage += strInvalidParamInfo;
		// Precedence: missing and invalid together give 206, missing alone 203, invalid alone 204,
		// and only then unmatched member captions give 216 with the bare name list.
		if (listParametersMissingWithoutDefaultValue.size()
				+ listParametersMissingValue.size() > 0
				&& listParametersInvalid.size() > 0) {

			throw new CognosException(
					206,
					strErrMessage);
		} else if (listParametersMissingWithoutDefaultValue.size()
				+ listParametersMissingValue.size() > 0) {
			throw new CognosException(
					203,
					strErrMessage);
		} else if (listParametersInvalid.size() > 0) {
			throw new CognosException(
					204,
					strErrMessage);
		} else if (memberList.size() > 0) {
			throw new CognosException(
					216,
					strMemberPathInfo);
		}

	}
	  
	/**
	 * Indicate whether parameter value is valid. The parameter value will be
	 * converted successfully if it is valid.
	 * 
	 * @param strOneParamValue
	 *            the parameter value that may be valid
	 * @param strOneParamType
	 *            the type of the parameter
	 * 
	 * @return true if the parameter value is valid, false otherwise.
	 */
	private boolean isParamValueValid(String strOneParamValue,
			String strOneParamType) {
		// Each branch only tries the conversion and discards the result; a thrown exception means
		// invalid. string, and any type not listed, is always valid.
		try {
			if (strOneParamType.equalsIgnoreCase("float")) {
				Float.valueOf(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("string")) {
			} else if (strOneParamType.equalsIgnoreCase("date")) {
				// SimpleDateFormat is lenient by default and parse(String) stops after the
				// pattern. So 2011-02-30 rolls over into March, and text trailing a valid date is
				// accepted.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				dateFormat.parse(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("datetime")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				dateFormat.parse(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("time")) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
				dateFormat.parse(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("decimal")) {
				// decimal is checked with Float, so a value passes whenever it parses as a float.
				Float.valueOf(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("double")) {
				Double.valueOf(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("int")) {
				// Integer, Long and Short reject values outside their range: 40000 passes for int
				// but fails for short.
				Integer.valueOf(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("duration")) {
				// The Duration parser from Castor decides which duration text is accepted.
				Duration.parseDuration(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("long")) {
				Long.valueOf(strOneParamValue);
			} else if (strOneParamType.equalsIgnoreCase("short")) {
				Short.valueOf(strOneParamValue);
			}
		} catch (Exception err) {
			TracerManager.traceError("DataGenerator", "isParamValueValid", err);
			// The failure is traced and returned as false rather than rethrown, so checkParameters
			// collects every bad value before throwing.
			return false;
		}

		return true;
	}

	/**
	 * Builds one ParameterValue per caller name, in caller order, each holding a single
	 * SimpleParmValueItem whose use is the value; display is left unset. A null paramName yields
	 * an empty array; otherwise paramValue must be at least as long, and a repeated name gives two
	 * entries.
	 */
	private ParameterValue[] getParameterValues(String[] paramName,
			String[] paramValue) {
		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getParameterValues", "Begin");

			List<ParameterValue> paramValueCollection = new ArrayList<ParameterValue>();
			if (paramName != null) {
				for (int i = 0; i < paramName.length; i++) {
						ParmValueItem[] parValueArray = new ParmValueItem[1];
					String parVal = paramValue[i];
					SimpleParmValueItem simplePrmValue = new SimpleParmValueItem();
					simplePrmValue.setUse(parVal);
					parValueArray[0] = simplePrmValue;

					ParameterValue v = new ParameterValue();
					v.setName(paramName[i]);
					v.setValue(parValueArray);

					paramValueCollection.add(v);
				}
			} else
				TracerManager.traceInfo("ReportServiceWrapper",
						"getParameterValues", "No Parameters");

			return paramValueCollection.toArray(new ParameterValue[0]);
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getParameterValues", "End");
		}

	}

	/**
	 * The format array is passed as given; each string names an output format requested from the
	 * run.
	 */
	private Option getFormat(String[] formats) {
		RunOptionStringArray format = new RunOptionStringArray();
		format.setName(RunOptionEnum.outputFormat);
		format.setValue(formats);
		return format;
	}

	/**
	 * Sets the prompt run option to false, so values come only from the parameter array sent with
	 * the run.
	 */
	private Option getPrompting() {
		RunOptionBoolean retPrompt = new RunOptionBoolean();
		retPrompt.setName(RunOptionEnum.prompt);
		retPrompt.setValue(false);
		return retPrompt;
	}

	/**
	 * withData true requests runWithAllData; false requests previewWithNoData.
	 */
	private Option getOptionData(boolean withData) {
		RunOptionData retData = new RunOptionData();
		retData.setName(RunOptionEnum.data);
		if (withData)
			retData.setValue(DataEnum.runWithAllData);
		else
			retData.setValue(DataEnum.previewWithNoData);
		return retData;
	}

	/**
	 * Requests MIMECompressed attachment encoding. renderResponse reads SOAP attachments from the
	 * stub after the run.
	 */
	private Option getEncoding() {
		RunOptionEncoding encoding = new RunOptionEncoding();
		encoding.setName(RunOptionEnum.attachmentEncoding);
		encoding.setValue(EncodingEnum.MIMECompressed);
		return encoding;
	}

	/**
	 * Output encapsulation is set to none.
	 */
	private Option getOutputEncapsulation() {
		RunOptionOutputEncapsulation encapsulation = new RunOptionOutputEncapsulation();
		encapsulation.setName(RunOptionEnum.outputEncapsulation);
		encapsulation.setValue(OutputEncapsulationEnum.none);
		return encapsulation;
	}

	/**
	 * Used only by renderMetaDataRequest, together with the secondary threshold below; both are 0.
	 */
	private Option getPrimaryThreshold() {
		AsynchOptionInt threshold = new AsynchOptionInt();
		threshold.setName(AsynchOptionEnum.primaryWaitThreshold);
		threshold.setValue(0);
		return threshold;
	}

	private Option getSecondaryThreshold() {
		AsynchOptionInt threshold = new AsynchOptionInt();
		threshold.setName(AsynchOptionEnum.secondaryWaitThreshold);
		threshold.setValue(0);
		return threshold;
	}

	/**
	 * The output locale is fixed to en_us whatever the caller's settings.
	 */
	private Option getOutputLocale() {
		RunOptionLanguageArray locale = new RunOptionLanguageArray();
		locale.setName(RunOptionEnum.outputLocale);
		String[] localeValue = { "en_us" };
		locale.setValue(localeValue);
		return locale;
	}

	/**
	 * Prepares the shared stub for the next call and returns it. The header is derived, through
	 * getHeaderObject with newConversation, from the biBusHeader of the stub's previous response,
	 * so the order of calls on the stub decides what each call carries.
	 */
	private ReportService_PortType getReportService(boolean newConversation,
			String routing) {
		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportService", "Begin");
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportService", "NewConversation = " + newConversation);
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportService", "routing = " + routing);
			
			BiBusHeader biBusHeader = null;
			RoutingInfo routingInfo = null;
			
			biBusHeader = getHeaderObject(((Stub) repService)
					.getResponseHeader("http://developer.cognos.com/schemas/bibus/3/",
							"biBusHeader"), newConversation);

			// A null routing adds nothing, leaving whatever the derived header already holds.
			if(routing != null){
				// set routing information
				routingInfo = new RoutingInfo(); 
				routingInfo.setRoutingServerGroup(routing);
			} 

			if (biBusHeader == null) {
				// Without a header from the report stub, one is derived from the Content Manager
				// stub, fetched with getCMService(true), always passing true for a new
				// conversation.
				BiBusHeader tempHeader = getHeaderObject(((Stub) cmServiceWrapper.getCMService(true))
						.getResponseHeader("http://developer.cognos.com/schemas/bibus/3/",
								"biBusHeader"), true);
				if(routingInfo != null)
					tempHeader.setRouting(routingInfo);
				((Stub) repService).setHeader("http://developer.cognos.com/schemas/bibus/3/",
						"biBusHeader", tempHeader);
			} else {
				// Routing is added, then every header on the stub is cleared and the rebuilt one
				// set.
				if(routingInfo != null)
					biBusHeader.setRouting(routingInfo);
				((Stub) repService).clearHeaders();
				((Stub) repService).setHeader("http://developer.cognos.com/schemas/bibus/3/",
						"biBusHeader", biBusHeader);
			}
			return repService;
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportService", "End");
		}
	}

	/**
	 * Same as the routing version but sets no routing of its own. renderResponse and cancelRequest
	 * use it for waits, getOutput and cancel.
	 */
	private ReportService_PortType getReportService(boolean newConversation) {
		try {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportService", "Begin");
			TracerManager.traceDebug("ReportServiceWrapper",
					"getReportService", "NewConversation = " + newConversation);
			BiBusHeader biBusHeader = null;
			biBusHeader = getHeaderObject(((Stub) repService)
					.getResponseHeader("http://developer.cognos.com/schemas/bibus/3/",
							"biBusHeader"), newConversation);

			if (biBusHeader == null) {
				BiBusHeader tempHeader = getHeaderObject(((Stub) cmServiceWrapper.getCMService(true))
						.getResponseHeader("http://developer.cognos.com/schemas/bibus/3/",
								"biBusHeader"), true);
				((Stub) repService).setHeader("http://developer.cognos.com/schemas/bibus/3/",
						"biBusHeader", tempHeader);
			} else {
				((Stub) repService).clearHeaders();
				((Stub) repService).setHeader("http://developer.cognos.com/schemas/bibus/3/",
						"biBusHeader", biBusHeader);
			}
			return repService;
		} finally {
			TracerManager.traceInfo("ReportServiceWrapper",
					"getReportService", "End");
		}
	}

	/**
	 * Called at the start of runReport, runReportSpecification and renderMetaDataRequest.
	 */
	private void InitErrorCode() {
		errorCode = 0;
	}

	/**
	 * Returns the code left by the most recent call, 0 after InitErrorCode.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
