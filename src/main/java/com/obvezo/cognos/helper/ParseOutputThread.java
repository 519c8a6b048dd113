/*
 * A daemon producer thread that decompresses a report's CSV output and splits it on the row
 * breaker from the settings. It drops the first row and any empty rows, and queues the rest in
 * batches of up to 500 rows. The consumer calls hasMoreData, which blocks until a batch is queued
 * or reading has ended, and then calls getData to take the oldest batch. Both of these methods
 * lock the thread object, which the producer also locks when it queues a batch and notifies.
 */
package com.obvezo.cognos.helper;

import com.obvezo.cognos.common.TracerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Reads a report's gzip'd CSV output in the background and hands its rows, the title row and
 * empty rows left out, to a {@link DataGenerator} in batches.
 */
public class ParseOutputThread extends Thread {
	private static final String ENCODING = "RSVP.CSV.ENCODING";
	private static final int BATCH_SIZE = 500;

	private DataGenerator generator;
	private InputStream input;
	private Map<String, String> settings;
	private LinkedList<List<String>> batches = new LinkedList<List<String>>();
	private List<String> batch = new ArrayList<String>();
	private boolean titleRead = false;
	private boolean finished = false;

	public ParseOutputThread(DataGenerator generator, InputStream input, Map<String, String> settings) {
		this.generator = generator;
		this.input = input;
		this.settings = settings;
		setDaemon(true);
	}

	@Override
	public void run() {
		TracerManager.traceInfo("ParseOutputThread", "run", "Begin");
		String encoding = settings.get(ENCODING);
		String rowBreaker = ReportHelper.getRowBreaker(settings);
		try {
			Reader reader = new InputStreamReader(new GZIPInputStream(input),
					encoding != null && encoding.length() > 0 ? encoding : "UNICODE");
			try {
				StringBuilder pending = new StringBuilder();
				char[] buffer = new char[8192];
				int count;
				while ((count = reader.read(buffer)) > 0) {
					pending.append(buffer, 0, count);
					int start = 0;
					int end;
					// A row can straddle two reads, and a breaker can too. The unmatched tail
					// stays in pending, and the next read is appended to it before the search runs
					// again.
					while ((end = pending.indexOf(rowBreaker, start)) >= 0) {
						addRow(pending.substring(start, end));
						start = end + rowBreaker.length();
					}
					pending.delete(0, start);
				}
				// Text after the last breaker becomes the final row; if it is empty, addRow skips
				// it.
				addRow(pending.toString());
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A read failure is recorded as error 205 on the connection. The finally block still
			// marks the reading finished, so a waiting consumer wakes up.
			generator.getConnection().setErrorInfo(205, e.getMessage());
			TracerManager.traceError("ParseOutputThread", "run", e);
		} finally {
			synchronized (this) {
				// A partly filled last batch is queued only here, after reading stops.
				if (batch.size() > 0)
					batches.add(batch);
				finished = true;
				notifyAll();
			}
			TracerManager.traceInfo("ParseOutputThread", "run", "End");
		}
	}

	private void addRow(String row) {
		if (!titleRead) {
			titleRead = true;
		} else if (row.length() > 0) {
			batch.add(row);
			if (batch.size() == BATCH_SIZE) {
				synchronized (this) {
					batches.add(batch);
					notifyAll();
				}
				// A new list is started because the full one now belongs to the queue.
				batch = new ArrayList<String>();
			}
		}
	}

	/**
	 * Waits until a batch is ready or the output has been read to its end.
	 * 
	 * @return true when a batch is ready
	 */
	public synchronized boolean hasMoreData() throws InterruptedException {
		while (batches.isEmpty() && !finished)
			wait();
		return !batches.isEmpty();
	}

	/**
	 * @return the next batch of rows
	 */
	public synchronized List<String> getData() {
		return batches.removeFirst();
	}
}
