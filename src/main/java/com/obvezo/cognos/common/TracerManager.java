package com.obvezo.cognos.common;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Traces the library's work through java.util.logging: entry and exit (Begin/End) at FINER,
 * debug text at FINE, data at FINEST and errors at SEVERE.
 */
public class TracerManager {
	private static final Logger LOGGER = Logger.getLogger("com.obvezo.cognos");

	public static void traceInfo(String cls, String method, String text) {
		LOGGER.logp(Level.FINER, cls, method, text);
	}

	public static void traceDebug(String cls, String method, String text) {
		LOGGER.logp(Level.FINE, cls, method, text);
	}

	public static void traceDebug(String cls, String method, String label, String[] values) {
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.logp(Level.FINE, cls, method, label + " = " + Arrays.toString(values));
		}
	}

	public static void traceData(String cls, String method, String text) {
		LOGGER.logp(Level.FINEST, cls, method, text);
	}

	public static void traceError(String cls, String method, String text) {
		LOGGER.logp(Level.SEVERE, cls, method, text);
	}

	public static void traceError(String cls, String method, Throwable error) {
		LOGGER.logp(Level.SEVERE, cls, method, String.valueOf(error), error);
	}
}
