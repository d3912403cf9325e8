/*
 * Carries one read-only snapshot of a queue in a library, taken at an entry date and time: its
 * message count, its allowed limit and a processed marker. Both counts arrive as text and are
 * parsed to int once, in the constructor.
 */
package com.braledex.hades.objects;

public class DataQueue {

	private String entryDate ;
	private String entryTime ;
	private String libName ;
	private String dtaQName ;
	private int numOfMsg ;
	private int allwLimit ;
	private String processed ;
	private String hist ;
	
	public DataQueue (String entryDate, String entryTime, String libName, String dtaQName, String numOfMsg,
			String allwLimit, String processed) {
		this.entryDate 	= entryDate ;
		this.entryTime 	= entryTime ;
		this.libName 	= libName ;
		this.dtaQName 	= dtaQName ;
		// Neither count is trimmed before parsing, so text such as " 5", or a null, throws
		// NumberFormatException here.
		this.numOfMsg 	= Integer.valueOf(numOfMsg) ;
		this.allwLimit 	= Integer.valueOf(allwLimit) ;
		this.processed	= processed ;
	}

	public String getEntryDate() {
		return entryDate;
	}

	public String getEntryTime() {
		return entryTime;
	}

	public String getLibName() {
		return libName;
	}

	public String getDtaQName() {
		return dtaQName;
	}

	public int getNumOfMsg() {
		return numOfMsg;
	}

	public int getAllwLimit() {
		return allwLimit;
	}

	public String getProcessed() {
		return processed;
	}

	public String getHist() {
		return hist;
	}
	
}
