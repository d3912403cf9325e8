package com.braledex.hades.services.threads;

import com.braledex.hades.logger.EventLogger;

/**
 * Super class for all single threads
 *
 */
public abstract class ThreadChild extends Thread implements ThreadChildImpl {

    protected ThreadParentImpl ti;
    protected String parent_name;
    protected int id;
    protected volatile boolean isEnd = false;

    /**
     * Intializes the Thread
     *
     * @param ti parent class
     * @param name name of the Thread
     * @param parent_name parent name
     */
    public ThreadChild(ThreadParentImpl ti, String name, String parent_name) {
        // An id of -1 marks a child without an id, so shutdownParent uses the no-argument
        // callback.
        this(ti, name, parent_name, -1);
    }

    /**
     * Intializes the thread
     *
     * @param ti parent class
     * @param name name of the Thread
     * @param parent_name parent name
     * @param id Thread id
     */
    public ThreadChild(ThreadParentImpl ti, String name, String parent_name, int id) {
        super(name);
        this.ti = ti;
        this.parent_name = parent_name;
        this.id = id;
    }

    @Override
    public synchronized boolean isShutdown() {
        return isEnd;
    }

    @Override
    public synchronized void shutdown() {
        // The guard makes repeated calls no-ops, so the thread is interrupted only on the first
        // request.
        if (!isEnd) {
            isEnd = true;
            interrupt();
        }
    }

    @Override
    public String getParentName() {
        return parent_name;
    }

    public String getFullName() {
        // Uses the calling thread's name, which matches this thread only when called from its own
        // run.
        return parent_name + " > " + Thread.currentThread().getName();
    }

    public void shutdownParent() {
        shutdownParent(true);
    }

    public void shutdownParent(boolean log) {
        if (log) {
            EventLogger.info("Thread ended: " + Thread.currentThread().getName());
        }
        // A null parent gets no callback.
        if (ti != null) {
            if (id >= 0) {
                ti.callbackShutdown(id);
            } else {
                ti.callbackShutdown();
            }
        }
    }
}
