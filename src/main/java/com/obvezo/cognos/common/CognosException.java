package com.obvezo.cognos.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.axis.AxisFault;

/**
 * An error of the library: its code, whose text comes from ErrorMessages.properties. The message
 * is the detail when there is one, else the code's text.
 */
public class CognosException extends Exception {
	private static final long serialVersionUID = 1L;
	private static final Properties MESSAGES = new Properties();

	static {
		InputStream in = CognosException.class.getResourceAsStream("/com/obvezo/cognos/ErrorMessages.properties");
		try {
			MESSAGES.load(in);
			in.close();
		} catch (IOException e) {
			TracerManager.traceError("CognosException", "<clinit>", e);
		}
	}

	private final int errorCode;

	public CognosException(int code) {
		this(code, null);
	}

	public CognosException(int code, String detail) {
		super(detail != null ? detail : getErrorText(code));
		this.errorCode = code;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The text of an error code; empty for a code without one.
	 */
	public static String getErrorText(int code) {
		return MESSAGES.getProperty(String.valueOf(code), "");
	}

	public static String getAxisFaultMessage(AxisFault fault) {
		return new CognosAxisFault(fault).toString();
	}
}
