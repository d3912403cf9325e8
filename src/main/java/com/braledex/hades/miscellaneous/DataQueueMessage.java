/*
 * Pairs a sender-info string with a raw data byte array, both stored as given and returned
 * unchanged.
 */
package com.braledex.hades.miscellaneous;

public class DataQueueMessage {

	private String senderinfo;

	private byte[] data;

	public DataQueueMessage(String senderinfo, byte[] data) {
		super();
		this.senderinfo = senderinfo;
		this.data = data;
	}

	public final String getSenderInfo() {
		return senderinfo;
	}

	public final byte[] getData() {
		return data;
	}
}
