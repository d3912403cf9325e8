/*
 * Declares the operations StringQueue and SMSQueue share for a named FIFO of String items: add,
 * take one with a millisecond timeout, drain all at once, and report size.
 */
package com.braledex.hades.queues;

public interface StringQueueImpl {
	
	public abstract void 		         enqueue ( String data ) 				throws Exception;
	public abstract String 	     dequeue ( int timeout ) 							throws Exception;
	public abstract java.util.ArrayList<String>  flush () 									throws Exception;
	public abstract String 				 getName ();
	public abstract int					 getCount();
	
}
