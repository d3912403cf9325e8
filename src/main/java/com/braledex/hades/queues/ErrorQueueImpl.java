/*
 * Declares the operations ErrorQueue provides for a named FIFO of ErrorObject items: add, take one
 * with a millisecond timeout, drain all at once, and report name and current size.
 */
package com.braledex.hades.queues;

import com.braledex.hades.miscellaneous.ErrorObject;

public interface ErrorQueueImpl {
	
	public abstract void 		         enqueue ( ErrorObject data ) 				throws Exception;
	public abstract ErrorObject 	     dequeue ( int timeout ) 							throws Exception;
	public abstract java.util.ArrayList<ErrorObject>  flush () 									throws Exception;
	public abstract String 				 getName ();
	public abstract int					 getCount();
	
}
