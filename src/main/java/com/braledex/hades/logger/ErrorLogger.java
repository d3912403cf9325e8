package com.braledex.hades.logger;

import com.braledex.hades.miscellaneous.ErrorObject;
import com.braledex.hades.queues.ErrorQueueImpl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

/**
 * Static entry point for errors. Until a queue is set, errors go to the console.
 */
public class ErrorLogger {

	private static volatile ErrorQueueImpl queue = null;

	public static void setMessageQueue(ErrorQueueImpl q) {
		queue = q;
	}

	public static void log(String message, Exception ex, String reference) {
		ErrorObject eo = new ErrorObject(message, ex, reference, Thread.currentThread().getName());
		ErrorQueueImpl q = queue;
		try {
			if (q != null) {
				q.enqueue(eo);
				return;
			}
		} catch (Exception e) {
			// A full queue falls back to the console.
		}
		System.err.println(toText(eo));
	}

	/**
	 * Time, thread, message and reference on one line, then the stack trace if there is one.
	 */
	public static String toText(ErrorObject eo) {
		StringWriter sw = new StringWriter();
		sw.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis()))
				.append(" [").append(eo.getThreadName()).append("] ").append(String.valueOf(eo.getMessage()));
		if (eo.getReference() != null) sw.append(" (").append(eo.getReference()).append(")");
		if (eo.getException() != null) {
			sw.append(System.lineSeparator());
			eo.getException().printStackTrace(new PrintWriter(sw));
		}
		return sw.toString().trim();
	}
}
