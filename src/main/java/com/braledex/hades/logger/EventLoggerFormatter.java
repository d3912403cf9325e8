/*
 * Formats java.util.logging records as local time to milliseconds, then the message and the
 * platform line separator. format is synchronized because the shared SimpleDateFormat is not
 * thread-safe.
 */
package com.braledex.hades.logger;

import java.text.SimpleDateFormat;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class EventLoggerFormatter extends Formatter {

	private String sep;
	private SimpleDateFormat time;

	public EventLoggerFormatter() {
		super();
		sep = System.getProperty("line.separator");
		time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
	}

	@Override
	public synchronized String format(LogRecord record) {
		// The record's time goes before the event, which already carries its level.
		return new StringBuilder(time.format(record.getMillis())).append(record.getMessage()).append(sep).toString();
	}
}
