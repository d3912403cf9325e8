/*
 * Value holder for one logged message: timestamp, server and thread names, entry type, log
 * reference, message id and two raw byte payloads, read back through getters only.
 */
package com.braledex.hades.miscellaneous;

public class CommsFASTObject {

	private long tstm;
	private String server_name;
	private String thread_name;
	private String entry_type;
	private String log_ref;
	private String msgid;

	private byte[] raw_data_1;
	private byte[] raw_data_2;

	/**
	 * The byte arrays are stored as passed and the getters return those same arrays, so later
	 * changes by the caller show through; nothing is validated, so nulls pass straight to the
	 * getters.
	 */
	public CommsFASTObject(long tstm, String server_name, String thread_name,
			String entry_type, String log_ref, String msgid, byte[] raw_data_1,
			byte[] raw_data_2) {
		super();
		this.tstm = tstm;
		this.server_name = server_name;
		this.thread_name = thread_name;
		this.entry_type = entry_type;
		this.log_ref = log_ref;
		this.msgid = msgid;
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

	public final String getMessageID() {
		return msgid;
	}

	public final byte[] getRawData1() {
		return raw_data_1;
	}

	public final byte[] getRawData2() {
		return raw_data_2;
	}
}
