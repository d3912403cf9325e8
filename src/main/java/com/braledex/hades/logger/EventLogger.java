package com.braledex.hades.logger;

import com.braledex.hades.queues.StringQueueImpl;

/**
 * Static entry point for events. Each event is a string with its level in characters 1 to 5 and
 * its text from index 7, e.g. "[INFO ] Server started". Until a queue is set, events go to the
 * console.
 */
public class EventLogger {

	private static volatile StringQueueImpl queue = null;

	public static void setMessageQueue(StringQueueImpl q) {
		queue = q;
	}

	public static void info(String msg) {
		log("INFO", msg);
	}

	public static void debug(String msg) {
		log("DEBUG", msg);
	}

	public static void warn(String msg) {
		log("WARN", msg);
	}

	private static void log(String level, String msg) {
		String event = "[" + String.format("%-5s", level) + "] " + msg;
		StringQueueImpl q = queue;
		try {
			if (q != null) {
				q.enqueue(event);
				return;
			}
		} catch (Exception ex) {
			// A full queue falls back to the console.
		}
		System.out.println(event);
	}
}
