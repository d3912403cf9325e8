package com.braledex.hades.services.threads;

/**
 * Interface for the parents of the children
 *
 */
public interface ThreadParentImpl {

    public String getFullName();

    /**
     * ThreadChild calls this form when its id is zero or more.
     */
    public void callbackShutdown(int id);

    public void callbackShutdown();

    public void shutdownServer();
}
