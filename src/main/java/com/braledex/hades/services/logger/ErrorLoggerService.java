/*
 * Runs as a worker thread that takes errors off an input queue, writes the text of each one to a
 * size-rotated log file (and to stdout when console is set), and then hands the same object to an
 * output queue. The constructor builds the file handler and a logger dedicated to this thread's
 * name. run() takes one error, blocking up to the dequeue timeout, then flushes whatever else is
 * queued so a burst is handled in one pass. When isEnd is set, the loop ends, the file handlers
 * are closed and the parent is notified.
 */
package com.braledex.hades.services.logger;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.ErrorLoggerFormatter;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.miscellaneous.ErrorObject;
import com.braledex.hades.miscellaneous.Reference;
import com.braledex.hades.queues.ErrorQueueImpl;
import com.braledex.hades.services.threads.ThreadChild;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that writes queued errors, with their stack traces, to a rotating log file, optionally to
 * stdout, and passes each one on to the output queue.
 */
public class ErrorLoggerService extends ThreadChild {

	/**
	 * Source of errors; dequeue() returns null when its timeout passes, so the loop gets to
	 * re-check isEnd.
	 */
	private ErrorQueueImpl		input			= null;
	/**
	 * Every error written to the log is also enqueued here, after it has been written.
	 */
	private ErrorQueueImpl		output			= null;

	private boolean				console			= false;

	private Logger				logger			= null;


	public ErrorLoggerService(ThreadParentImpl parent, String name, String parent_name,
			ErrorQueueImpl input, ErrorQueueImpl output, String path, boolean console,
			int size, int maxs, boolean append
	) throws Exception {
		super(parent, name, parent_name);

		this.input			= input;
		this.output			= output;
		this.console		= console;

		// One directory per instance name under path; path must end with a separator, because the
		// two are joined without one.
		String log_path	= path+"logs/"+Reference.getInstance().getInstanceName();

		if(!FileTools.isDirectoryExists(log_path)) {
			FileTools.makeDirectory(log_path);
		}

		// %g is the rotation generation number; each file is capped at size bytes and at most maxs
		// files are kept.
		FileHandler fh = new FileHandler(log_path + "/ER.%g.log", size, maxs, append);
		fh.setFormatter(new ErrorLoggerFormatter());
		fh.setEncoding("UTF-8");

		// Logger.getLogger returns one shared logger per name, so services given the same name add
		// handlers to the same logger.
		logger = Logger.getLogger(name);
		logger.setLevel(Level.INFO);
		// Keeps records out of the root logger's handlers, so they reach only the file handler.
		logger.setUseParentHandlers(false);
		logger.addHandler(fh);
	}


	public void run() {
		try {
			setPriority(Constants.PRIORITY_LOGGER_TXT);
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}

		EventLogger.debug("Thread started: ["+Long.toString(Thread.currentThread().getId())+"] "+this.getFullName()+".");

		while(!this.isEnd) {
			try {
				ErrorObject error = this.input.dequeue(Constants.TIMEOUT_DEQUEUE);

				if(error != null) {
					// The dequeued error goes first, then the flushed ones, in queue order.
					ArrayList<ErrorObject> errors = new ArrayList<ErrorObject>();
					errors.add(error);
					ArrayList<ErrorObject> rest = this.input.flush();
					if(rest != null)
						errors.addAll(rest);

					for(ErrorObject eo : errors) {
						String text = ErrorLogger.toText(eo);
						logger.severe(text);
						if(this.console)
							System.out.println(text);
						this.output.enqueue(eo);
					}
				}
			} catch(Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}

		// The log file is closed and released when the thread ends.
		for(Handler h : logger.getHandlers()) { logger.removeHandler(h); h.close(); }
		
		shutdownParent();
	}
}
