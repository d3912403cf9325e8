/*
 * Holds one error's message, exception, reference and thread name as given, without checks.
 * ErrorLogger builds it at the call site, so the thread name is that of the logging thread, and
 * its toText reads the fields back.
 */
package com.braledex.hades.miscellaneous;

/**
 * One logged error with the name of the thread that logged it.
 */
public class ErrorObject {

	private String message;
	private Exception exception;
	private String reference;
	private String threadName;

	public ErrorObject(String message, Exception exception, String reference, String threadName) {
		super();
		this.message = message;
		this.exception = exception;
		this.reference = reference;
		this.threadName = threadName;
	}

	public String getMessage() {
		return message;
	}

	public Exception getException() {
		return exception;
	}

	public String getReference() {
		return reference;
	}

	public String getThreadName() {
		return threadName;
	}
}
