/*
 * Java logging formatter that writes each record as its message text alone, then a newline.
 */
package com.braledex.hades.logger;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class ErrorLoggerFormatter extends Formatter {

	private String sep;

	public ErrorLoggerFormatter() {
		super();
		sep = System.getProperty("line.separator");
	}

	@Override
	public String format(LogRecord record) {
		// getMessage is raw, so a null message becomes "null" and {0}-style parameters stay
		// unfilled.
		return new StringBuilder(String.valueOf(record.getMessage())).append(sep).toString();
	}
}
