/*
 * Writes event strings to rotating UTF-8 log files, optionally echoes them to standard output, and
 * passes each one on to a second queue. The constructor creates the log directory and attaches a
 * file handler to a logger. run then drains the input queue: it takes one event with a timeout,
 * takes the rest with flush, and handles the waited-for event before the flushed ones. When isEnd
 * is set, the handlers are removed and closed, then the parent is shut down.
 */
package com.braledex.hades.services.logger;

import com.braledex.crossroads.phoenix.common.FileTools;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.logger.EventLoggerFormatter;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.miscellaneous.Reference;
import com.braledex.hades.queues.StringQueueImpl;
import com.braledex.hades.services.threads.ThreadChild;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventLoggerService extends ThreadChild {
	
	private StringQueueImpl		input			= null;
	/**
	 * Each event written to the file is also enqueued here, in the same order.
	 */
	private StringQueueImpl		output			= null;
	
	private String				path			= null;
	private boolean				console			= false;
	
	private Logger				logger			= null;
	
	
	public EventLoggerService(ThreadParentImpl parent, String name, String parent_name,
			StringQueueImpl input, StringQueueImpl output, String path, boolean console,
			int size, int maxs, boolean append
	) throws Exception {
		super(parent, name, parent_name);

		this.input			= input;
		this.output			= output;
		this.path			= path;
		this.console		= console;
		
		// path is concatenated directly, so it must end with a separator: "/opt/app/" and instance
		// "node1" give "/opt/app/logs/node1".
		String 		log_path	= this.path+"logs/"+Reference.getInstance().getInstanceName();
		
		if(!FileTools.isDirectoryExists(log_path)) {
			FileTools.makeDirectory(log_path);
		}
		
		// %g is the generation number: files rotate after size bytes, and up to maxs files
		// EV.0.log, EV.1.log, and so on are kept.
		FileHandler fh = new FileHandler(log_path + "/EV.%g.log", size, maxs, append);
		fh.setFormatter(new EventLoggerFormatter());
		fh.setEncoding("UTF-8");
		
		// Logger.getLogger returns the same logger for the same name, so the handler is attached
		// to whatever logger already has this name.
		logger = Logger.getLogger(name);
		logger.setLevel(Level.INFO);
		// Turning off parent handlers keeps events out of the root logger's console output, so
		// echoing is controlled only by console.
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
		
		ArrayList<String> evs = null;
		String event		  = null;
		
		while(!this.isEnd) {
			try {
				// The timeout lets the loop recheck isEnd while the queue is empty.
				event = this.input.dequeue(Constants.TIMEOUT_DEQUEUE);
				
				if(event != null) {
					evs = this.input.flush();
					if(evs != null && evs.size()>0) {
						logger.info(event);
						if(this.console)
							System.out.println(event);
						// Enqueuing happens after the file write, so an event is forwarded only if
						// logger.info returned normally.
						this.output.enqueue(event);
						
						for(String ev : evs) {
							logger.info(ev);
							if(this.console)
								System.out.println(ev);
							this.output.enqueue(ev);
						}
					} else {
						logger.info(event);
						if(this.console)
							System.out.println(event);
						this.output.enqueue(event);
					}
				}
			} catch(Exception ex) {
				// A failure is logged and the loop continues; any flushed events not yet handled
				// are not retried.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
	
		// The log file is closed and released when the thread ends.
		for(Handler h : logger.getHandlers()) { logger.removeHandler(h); h.close(); }
		
		// Runs only after the loop ends and the handlers are closed.
		shutdownParent();
	}
}
