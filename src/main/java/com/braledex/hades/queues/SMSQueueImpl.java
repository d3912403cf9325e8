/*
 * Declares String queue operations matching StringQueueImpl: enqueue, timed dequeue, flush
 * draining all items, name and current count.
 */
package com.braledex.hades.queues;

public interface SMSQueueImpl {
	
	public abstract void 		         enqueue ( String data ) 				throws Exception;
	public abstract String 	     dequeue ( int timeout ) 							throws Exception;
	public abstract java.util.ArrayList<String>  flush () 									throws Exception;
	public abstract String 				 getName ();
	public abstract int					 getCount();
	
}
