/*
 * Stand-in for the jt400 class of this name: one entry read from a data queue.
 */
package com.ibm.as400.access;

public class DataQueueEntry {

    private final byte[] data;
    private final String senderInformation;

    DataQueueEntry(byte[] data, String senderInformation) {
        this.data = data;
        this.senderInformation = senderInformation;
    }

    public byte[] getData() {
        return data;
    }

    public String getSenderInformation() {
        return senderInformation;
    }
}
