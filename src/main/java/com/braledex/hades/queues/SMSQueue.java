/*
 * Buffers String items between threads in a FIFO capped at 16384 entries, tagged with a name. It
 * implements StringQueueImpl and behaves the same as StringQueue: enqueue retries while full,
 * dequeue waits with a timeout, and flush drains everything.
 */
package com.braledex.hades.queues;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SMSQueue implements StringQueueImpl {
	
	private String 							name;
	private LinkedBlockingQueue<String> 	que;
	
	public SMSQueue ( String name ) {
		this.name = name;
		que = new LinkedBlockingQueue<String> (16384);
	}
	
	public void enqueue ( String data ) throws Exception {
		boolean		success;
		int			retry;
		
		success = false;
		retry   = 0;

		/* Block entry if queue is full. Retry maximum 10 times. */
		while ( !(success=que.offer(data)) && retry < 10 ) {
			// Up to 11 offers with a one second sleep between them, so a full queue fails after
			// about 10 seconds; after an interrupt the remaining sleeps end at once.
			try {Thread.sleep(1000);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
			retry++;
		}
		/* Every thing ok? */
		if ( !success ) {
			throw new Exception("Enqueue not successful: " + que.size() + " " + name);
		}
	}
	
	public String dequeue ( int timeout ) throws Exception {
		try {
			// Null means nothing arrived within timeout milliseconds or the wait was interrupted.
			return que.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	public java.util.ArrayList<String> flush () throws Exception {
		int 	rc;
		java.util.ArrayList<String>	data;
		
		/* Put entire queue's content into new list. */
		data = new java.util.ArrayList<String> ();
		// An empty queue gives null here, not an empty list, so callers must check for null.
		rc   = que.drainTo(data);
		/* Any data? */
		if ( rc <= 0 ) {
			/* No data. */
			data = null;
		}
		
		return data;
	}
	
	public String getName () {
		return name;
	}
	
	public int getCount() {
		return que.size();
	}

}
