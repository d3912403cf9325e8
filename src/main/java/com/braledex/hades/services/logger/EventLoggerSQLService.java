/*
 * Stores queued event strings in a database table from a dedicated worker thread. The run loop
 * waits for one event, adds whatever else is queued behind it, and hands the list to logSQL.
 * logSQL reuses the cached connection in conn, prepares one six-column insert, and cuts each
 * string into a short tag and a message of at most 1024 characters. Every row in a call gets the
 * same time. When isEnd is set, the loop exits, the connection is closed and the parent is shut
 * down.
 */
package com.braledex.hades.services.logger;

import com.braledex.hades.connectivity.jdbc.JDBCConnectionTableImpl;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.miscellaneous.Reference;
import com.braledex.hades.queues.StringQueueImpl;
import com.braledex.hades.services.threads.ThreadChild;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventLoggerSQLService extends ThreadChild {
	
	private StringQueueImpl				queue				= null;
	private JDBCConnectionTableImpl		jdbc				= null;
	private Connection 					conn				= null;
	/**
	 * Compared with the current time in logSQL to decide whether the cached connection is dropped
	 * before use.
	 */
	private long						lastActivity		= 0;
	
	/**
	 * The formats turn one instant into integer columns: at 09:30:00.007, HHmmss gives 93000 after
	 * parseInt and SSS gives 7.
	 */
	private static SimpleDateFormat 	DATE_FORMAT_1		= new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat 	TIME_FORMAT_1		= new SimpleDateFormat("HHmmss");
	private static SimpleDateFormat 	TIME_FORMAT_2		= new SimpleDateFormat("SSS");
	
	
	public EventLoggerSQLService(ThreadParentImpl parent, String name, String parent_name, 
			StringQueueImpl queue, JDBCConnectionTableImpl jdbc
	) {
		super(parent, name, parent_name);

		this.queue	= queue;
		this.jdbc	= jdbc;
	}
	
	
	public void run() {
		try {
			setPriority(Constants.PRIORITY_LOGGER_SQL);
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		EventLogger.debug("Thread started: ["+Long.toString(Thread.currentThread().getId())+"] "+this.getFullName()+".");
		
		ArrayList<String>	sd		= null;
		String 			ev	= null;
		
		while(!this.isEnd) {
			try {
				// The bounded wait lets the loop notice isEnd even when no event arrives.
				ev = this.queue.dequeue(Constants.TIMEOUT_DEQUEUE);
				
				if(ev != null) {
					sd = this.queue.flush();
					if(sd != null && sd.size() > 0) {
						// The waited-for event goes first, so rows keep queue order.
						sd.add(0, ev);
					} else {
						sd = new ArrayList<String>();
						sd.add(ev);
					}
					
					logSQL(sd);
				}
			} catch(Exception ex) {
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}

		if(conn != null) try { conn.close(); } catch(Exception ex) { }
		
		shutdownParent();
	}
	

	/**
	 * Takes the <code>ArrayList</code> of events and flushes them to SQL database.
	 * <p>
	 * @param sdata				The <code>ArrayList</code> of events to store on SQL storage.
	 * @throws Exception
	 */
	private final void logSQL(ArrayList<String> sdata) throws Exception {
		// With one now per call, every row of the batch gets identical time columns.
		long 				now 		    = System.currentTimeMillis();
		long 				diff 			= now - this.lastActivity;
		
		/* close connection after 2 minutes */
		if(conn != null && diff >= 120 * 1000L) {
			try { conn.close(); } catch(Exception ex) { }
			conn = null;
		}
		
		// The connection is fetched only when none is held or the idle check above has just closed
		// it.
		if(conn == null)
			conn = this.jdbc.getConnection("default");
		
		PreparedStatement 	stmt		= null;
		
		try {
			stmt		= conn.prepareStatement("insert into ev values(?, ?, ?, ?, ?, ?)");
			
			/* flush */
			String		 		data		= null;
			
			
			for(int i = 0; i < sdata.size(); i++) {
				// Each string carries a fixed prefix: for "[WARN ] disk low", characters 1 to 5
				// give "WARN " (trimmed to "WARN") and the text from index 7 gives "disk low".
				// Strings shorter than 7 characters throw here, and the catch below skips
				// executeBatch for the whole call.
				data = sdata.get(i).substring(7).trim();
				if(data.length() > 1024) {
					/* limit to 1024 characters */
					data = data.substring(0, 1024);
				}
				
				stmt.setInt(1,		Integer.parseInt(DATE_FORMAT_1.format(new Date(now))));
				stmt.setInt(2,		Integer.parseInt(TIME_FORMAT_1.format(new Date(now))));
				stmt.setInt(3,		Integer.parseInt(TIME_FORMAT_2.format(new Date(now))));
				stmt.setString(4,	sdata.get(i).substring(1, 6).trim());
				// Trimming again removes any trailing space the 1024 cut left, so the stored text
				// never exceeds 1024 characters.
				stmt.setString(5,	data.trim());
				stmt.setString(6,	Reference.getInstance().getInstanceName());
				
				stmt.addBatch();
				
			} /* for i */
			
			// All rows are sent together, after every row has been bound.
			stmt.executeBatch();
			
		} catch(Exception ex) {
			// The error is logged but not thrown again, and the events of this call are not put
			// back on the queue.
			ErrorLogger.log(ex.getMessage(), ex, null);
		} finally {
			if(stmt != null) {
				try { stmt.close(); } catch(Exception ex) { }
				stmt = null;
			}
		}
	}
	
}
