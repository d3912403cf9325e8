/*
 * Carries one program stack entry from a job, as seen at an entry date and time: the message date
 * and time, the job's subsystem, name, user and number, the program name and library, the
 * statement id, procedure, a count and a processed marker. Every value, count included, is held as
 * the string given, with getters only.
 */
package com.braledex.hades.objects;

public class StackMessage {

	private String dateEntry ;
	private String timeEntry ;
	private String msgDate ;
	private String msgTime ;
	private String subsystem ;
	private String jobName ;
	private String jobUser ;
	private String jobNumber ;
	private String pgmName ;
	private String pgmLib ;
	private String stmtId ;
	private String count ;
	private String procedure ;
	private String processed ;
	
	/**
	 * Procedure comes before count in the argument list, though count is declared first among the
	 * fields; both are strings, so swapped arguments compile without error.
	 */
	public StackMessage (String dateEntry, String timeEntry, String msgDate, String msgTime, String subsystem,
			String jobName, String jobUser, String jobNumber, String pgmName, String pgmLib, String stmtId,
			String procedure, String count, String processed) {
		this.dateEntry 	= dateEntry ;
		this.timeEntry 	= timeEntry ;
		this.msgDate 	= msgDate ;
		this.msgTime	= msgTime ;
		this.subsystem 	= subsystem ;
		this.jobName	= jobName ;
		this.jobUser	= jobUser ;
		this.jobNumber	= jobNumber ;
		this.pgmName	= pgmName ;
		this.pgmLib		= pgmLib ;
		this.stmtId		= stmtId ;
		this.procedure	= procedure ; 
		this.count		= count ;
		this.processed	= processed ;
	}

	public String getDateEntry() {
		return dateEntry;
	}

	public String getTimeEntry() {
		return timeEntry;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public String getSubsystem() {
		return subsystem;
	}

	public String getJobName() {
		return jobName;
	}

	public String getJobUser() {
		return jobUser;
	}

	public String getJobNumber() {
		return jobNumber;
	}

	public String getPgmName() {
		return pgmName;
	}

	public String getPgmLib() {
		return pgmLib;
	}

	public String getStmtId() {
		return stmtId;
	}

	public String getProcedure() {
		return procedure;
	}

	public String getProcessed() {
		return processed;
	}

	public String getCount() {
		return count;
	}
	
}
