/*
 * Value holder for one host-side log entry, carrying the same timestamp, names, entry type and log
 * reference as CommsFASTObject, plus the rrno, tlbid, tlbseq, trcd and sender fields and two raw
 * byte payloads, all set once in the constructor and read through getters.
 */
package com.braledex.hades.miscellaneous;

public class CommsHostObject {

	private long tstm;
	private String server_name;
	private String thread_name;
	private String entry_type;
	private String log_ref;
	private String rrno;
	private String tlbid;
	/**
	 * Stored as a primitive int, so unlike the other identifiers it can never be null.
	 */
	private int tlbseq;
	private String trcd;
	private String sender;

	private byte[] raw_data_1;
	private byte[] raw_data_2;

	/**
	 * Arrays are kept by reference, as in CommsFASTObject, and no argument is checked, so null
	 * strings reach the getters unchanged.
	 */
	public CommsHostObject(long tstm, String server_name, String thread_name,
			String entry_type, String log_ref, String rrno, String tlbid,
			int tlbseq, String trcd, String sender, byte[] raw_data_1,
			byte[] raw_data_2) {
		super();
		this.tstm = tstm;
		this.server_name = server_name;
		this.thread_name = thread_name;
		this.entry_type = entry_type;
		this.log_ref = log_ref;
		this.rrno = rrno;
		this.tlbid = tlbid;
		this.tlbseq = tlbseq;
		this.trcd = trcd;
		this.sender = sender;
		this.raw_data_1 = raw_data_1;
		this.raw_data_2 = raw_data_2;
	}

	public final long getTimestamp() {
		return tstm;
	}

	public final String getServerName() {
		return server_name;
	}

	public final String getThreadName() {
		return thread_name;
	}

	public final String getEntryType() {
		return entry_type;
	}

	public final String getLogReference() {
		return log_ref;
	}

	public final String getRetrievalReference() {
		return rrno;
	}

	public final String getTellerID() {
		return tlbid;
	}

	public final int getTellerSequence() {
		return tlbseq;
	}

	public final String getTransactionCode() {
		return trcd;
	}

	public final String getSenderInfo() {
		return sender;
	}

	public final byte[] getRawData1() {
		return raw_data_1;
	}

	public final byte[] getRawData2() {
		return raw_data_2;
	}
}
