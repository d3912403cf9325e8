package com.braledex.hades.services.threads;

/**
 * Interface for the children in a parent class
 */
public interface ThreadChildImpl {

    public String getParentName();

    /**
     * ThreadChild returns true once shutdown has been called.
     */
    public boolean isShutdown();

    public void shutdown();
}
