package com.obvezo.cognos.helper;

import com.obvezo.cognos.common.CognosException;
import com.obvezo.cognos.common.TracerManager;
import com.obvezo.cognos.servicewrapper.ContentManagerServiceWrapper;
import com.obvezo.cognos.servicewrapper.Logon;
import com.obvezo.cognos.servicewrapper.ReportServiceWrapper;

import java.net.MalformedURLException;

import javax.xml.rpc.ServiceException;

/**
 * The entry point of the library: a connection to the server's dispatch URL, logged on through a
 * {@link Logon}, with the service wrappers and the report helper, and the last error.
 */
public class CognosConnection {
	private String dispatchURL;
	private Logon logon;
	private ContentManagerServiceWrapper cmServiceWrapper;
	private ReportServiceWrapper reportServiceWrapper;
	private ReportHelper reportHelper;
	private volatile int errorCode = 0;
	private volatile String errorDetail = null;

	public CognosConnection(String dispatchURL, Logon logon) {
		this.dispatchURL = dispatchURL;
		this.logon = logon;
	}

	/**
	 * Creates the service wrappers and logs on.
	 * 
	 * @return the error code, 0 on success
	 */
	public int connect() {
		try {
			TracerManager.traceInfo("CognosConnection", "connect", "Begin");
			setErrorInfo(0);
			cmServiceWrapper = ContentManagerServiceWrapper.createServiceWrapper(dispatchURL);
			reportServiceWrapper = ReportServiceWrapper.createServiceWrapper(dispatchURL, cmServiceWrapper);
			reportHelper = new ReportHelper(this);
			setErrorInfo(logon.logon(cmServiceWrapper));
		} catch (CognosException e) {
			TracerManager.traceError("CognosConnection", "connect", e);
			setErrorInfo(e.getErrorCode(), e.getMessage());
		} catch (MalformedURLException e) {
			TracerManager.traceError("CognosConnection", "connect", e);
			setErrorInfo(8, e.getMessage());
		} catch (ServiceException e) {
			TracerManager.traceError("CognosConnection", "connect", e);
			setErrorInfo(9, e.getMessage());
		} finally {
			TracerManager.traceInfo("CognosConnection", "connect", "End");
		}
		return errorCode;
	}

	public void logoff() {
		logon.logoff();
	}

	public Logon getLogon() {
		return logon;
	}

	public ContentManagerServiceWrapper getCMServiceWrapper() {
		return cmServiceWrapper;
	}

	public ReportServiceWrapper getReportServiceWrapper() {
		return reportServiceWrapper;
	}

	public ReportHelper getReportHelper() {
		return reportHelper;
	}

	public void setErrorInfo(int code) {
		setErrorInfo(code, null);
	}

	public void setErrorInfo(int code, String detail) {
		errorCode = code;
		errorDetail = detail;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The text of the error code, then the detail when there is one; empty when there is no error.
	 */
	public String getErrorMessage() {
		if (errorCode == 0)
			return "";
		String text = CognosException.getErrorText(errorCode);
		String detail = errorDetail;
		if (detail == null || detail.length() == 0 || detail.equals(text))
			return text;
		return text + " " + detail;
	}

	public void cancelDataGeneration() {
		getReportServiceWrapper().cancelRequest();
	}
}
