/*
 * Buffers ErrorObject items between threads in a FIFO capped at 16384 entries and tagged with a
 * name for error messages. Producers call enqueue, which retries while the queue is full;
 * consumers take one item with a timeout or drain everything at once with flush.
 */
package com.braledex.hades.queues;

import com.braledex.hades.miscellaneous.ErrorObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ErrorQueue implements ErrorQueueImpl {
	
	private String 							name;
	private LinkedBlockingQueue<ErrorObject> 	que;
	
	public ErrorQueue ( String name ) {
		this.name = name;
		que = new LinkedBlockingQueue<ErrorObject> (16384);
	}
	
	public void enqueue ( ErrorObject data ) throws Exception {
		boolean		success;
		int			retry;
		
		success = false;
		retry   = 0;

		/* Block entry if queue is full. Retry maximum 10 times. */
		while ( !(success=que.offer(data)) && retry < 10 ) {
			// Up to 11 offers are made with a one second sleep between them, so a queue that stays
			// full fails after about 10 seconds; once interrupted, the flag is set again, so later
			// sleeps throw at once and the remaining retries run without waiting.
			try {Thread.sleep(1000);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
			retry++;
		}
		/* Every thing ok? */
		if ( !success ) {
			throw new Exception("Enqueue not successful: " + que.size() + " " + name);
		}
	}
	
	public ErrorObject dequeue ( int timeout ) throws Exception {
		try {
			// Returns null both when nothing arrives within timeout milliseconds and when the wait
			// is interrupted.
			return que.poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
	
	public java.util.ArrayList<ErrorObject> flush () throws Exception {
		int 	rc;
		java.util.ArrayList<ErrorObject>	data;
		
		/* Put entire queue's content into new list. */
		data = new java.util.ArrayList<ErrorObject> ();
		// drainTo moves every item present in FIFO order; an empty queue yields null rather than
		// an empty list, so callers must check for null.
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
