/*
 * Stores queued error records in a database table from a dedicated worker thread. The run loop
 * waits for one error, then takes everything else already queued and passes the combined list to
 * logSQL. logSQL keeps one connection in the conn field across calls, prepares a single insert and
 * adds one batch row per error. Every row in a call shares the same timestamp. When isEnd is set,
 * the loop exits, the connection is closed and shutdownParent is called.
 */
package com.braledex.hades.services.logger;

import com.braledex.crossroads.phoenix.common.StringTools;
import com.braledex.hades.connectivity.jdbc.JDBCConnectionTableImpl;
import com.braledex.hades.logger.ErrorLogger;
import com.braledex.hades.logger.EventLogger;
import com.braledex.hades.miscellaneous.Constants;
import com.braledex.hades.miscellaneous.ErrorObject;
import com.braledex.hades.miscellaneous.Reference;
import com.braledex.hades.queues.ErrorQueueImpl;
import com.braledex.hades.services.threads.ThreadChild;
import com.braledex.hades.services.threads.ThreadParentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ErrorLoggerSQLService extends ThreadChild{

	private ErrorQueueImpl				queue				= null;

	private JDBCConnectionTableImpl		jdbc				= null;
	private Connection 					conn				= null;
	/**
	 * Compared with the current time in logSQL to decide whether the cached connection is closed
	 * before use.
	 */
	private long						lastActivity		= 0;
	
	/**
	 * These formats split one instant into integer columns: for 14:05:09.042, HHmmss gives 140509
	 * and SSS gives "042", which parseInt stores as 42.
	 */
	private static SimpleDateFormat DATE_FORMAT_1		= new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat TIME_FORMAT_1		= new SimpleDateFormat("HHmmss");
	private static SimpleDateFormat TIME_FORMAT_2		= new SimpleDateFormat("SSS");
	
	
	public ErrorLoggerSQLService(ThreadParentImpl parent, String name, String parent_name, 
			ErrorQueueImpl queue, JDBCConnectionTableImpl jdbc
	) {
		super(parent, name, parent_name);
		
		this.queue  = queue;
		this.jdbc	= jdbc;
	}
	
	
	public void run() {
		try {
			setPriority(Constants.PRIORITY_LOGGER_SQL);
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
		}
		
		EventLogger.debug("Thread started: ["+Long.toString(Thread.currentThread().getId())+"] "+this.getFullName()+".");

		ArrayList<ErrorObject>	errors		= null;
		ErrorObject 			ev			= null;
		
		while(!this.isEnd) {
			try {
				// Waits at most TIMEOUT_DEQUEUE, so the loop returns to its isEnd check regularly
				// even when no error comes in.
				ev = this.queue.dequeue(Constants.TIMEOUT_DEQUEUE);
				
				if(ev != null) {
					errors = this.queue.flush();
					if(errors != null && errors.size() > 0) {
						// Putting the waited-for item at index 0 keeps it ahead of the flushed
						// ones, preserving queue order.
						errors.add(0, ev);
					} else {
						// flush can give null or an empty list; a one-item list is built so logSQL
						// always gets at least one row.
						errors = new ArrayList<ErrorObject>();
						errors.add(ev);
					}
					
					logSQL(errors);
				}
			} catch(Exception ex) {
				// A failed round is only logged, so the thread keeps running; the errors it held
				// are not put back on the queue.
				ErrorLogger.log(ex.getMessage(), ex, null);
			}
		}
		
		if(conn != null) try { conn.close(); } catch(Exception ex) { }
		
		shutdownParent();
	}
	
	
	private final void logSQL(ArrayList<ErrorObject> errors) throws Exception {
		long 				now 		    = System.currentTimeMillis();
		long 				diff 			= now - this.lastActivity;
		
		/* close connection after 2 minutes */
		if(conn != null && diff >= 120 * 1000L) {
			// A failure while closing is ignored because the handle is dropped and replaced right
			// after.
			try { conn.close(); } catch(Exception ex) { }
			conn = null;
		}
		
		// A missing or just-closed connection is taken from the jdbc table under the name
		// "default".
		if(conn == null)
			conn = this.jdbc.getConnection("default");
		
		PreparedStatement 	stmt		= null;
		InputStreamReader	reader		= null;
		
		try {
			// The eight placeholders are filled by position, so their order must match the column
			// order of table er.
			stmt		= conn.prepareStatement("insert into er values(?, ?, ?, ?, ?, ?, ?, ?)");
			
			/* flush */
			String		 		msg			= null;
			String		 		st			= null;
			String		 		ref			= null;
			Exception			ef			= null;
			ByteArrayOutputStream	baos	= null;
			
			
			for(int i = 0; i < errors.size(); i++) {
				msg			= errors.get(i).getMessage();
				if(msg == null)
					msg = "";
				
				st = null;
				ef = null;
				ef = errors.get(i).getException();
				// The stack trace is printed into a 4 KB growing buffer and turned into text; with
				// no exception the column gets an empty string.
				if(ef != null) {
					baos	= null;
					baos	= new ByteArrayOutputStream(4096);
					errors.get(i).getException().printStackTrace(new PrintStream(baos));
					st		= StringTools.toString(baos.toByteArray());
				}
				if(st == null)
					st = "";
				
				ref			= errors.get(i).getReference();
				if(ref == null)
					ref = "";
				
				// All three time columns come from the single now value, so every row of one batch
				// carries the same time.
				stmt.setInt(1,		Integer.parseInt(DATE_FORMAT_1.format(new Date(now))));
				stmt.setInt(2,		Integer.parseInt(TIME_FORMAT_1.format(new Date(now))));
				stmt.setInt(3,		Integer.parseInt(TIME_FORMAT_2.format(new Date(now))));
				// A null thread name throws here, and the catch below then skips executeBatch for
				// the whole call.
				stmt.setString(4,	errors.get(i).getThreadName().trim());
				
				reader = new InputStreamReader(new ByteArrayInputStream(StringTools.toByteArray(msg)));
				stmt.setCharacterStream(5, reader);
				
				reader = new InputStreamReader(new ByteArrayInputStream(StringTools.toByteArray(st)));
				stmt.setCharacterStream(6, reader);
				stmt.setString(7, ref);
				stmt.setString(8, Reference.getInstance().getInstanceName());
				
				stmt.addBatch();
				
			} /* for i */
			
			// The rows go to the database in one batch, only after every row has been bound.
			stmt.executeBatch();
			
		} catch(Exception ex) {
			ErrorLogger.log(ex.getMessage(), ex, null);
			
		} finally {
			// The statement is closed on both success and failure.
			if(reader != null) {
				try { reader.close(); } catch(Exception ex) { }
				reader = null;
			}
			
			if(stmt != null) {
				try { stmt.close(); } catch(Exception ex) { }
				stmt = null;
			}
		}
	}
}
