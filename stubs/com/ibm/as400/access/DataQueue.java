/*
 * Stand-in for the jt400 class of this name: a data queue kept by standin.AS400Host.
 */
package com.ibm.as400.access;

public class DataQueue {

    private final AS400 system;
    private final String path;

    public DataQueue(AS400 system, String path) {
        this.system = system;
        this.path = path;
    }

    /**
     * Waits up to wait milliseconds for an entry; null when none arrived.
     */
    public DataQueueEntry read(int wait) throws Exception {
        return system.read(path, wait);
    }

    public void write(byte[] data) throws Exception {
        system.write(path, data);
    }
}
