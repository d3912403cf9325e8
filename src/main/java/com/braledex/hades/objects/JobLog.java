/*
 * Carries one job log message together with the job it came from, as seen at an entry date and
 * time: the job's name, user, number and subsystem, and the message's date, time, id, severity,
 * sending program, module, procedure and library, reply status, the msgL1 text and a processed
 * marker. Every value is held as the string given, with getters only.
 */
package com.braledex.hades.objects;

public class JobLog {

	private String entryDate ;
	private String entryTime;
	private String name;
	private String user;
	private String number;
	private String subsystem;
	private String msgDate;
	private String msgTime;
	private String msgId;
	private String severity;
	private String program;
	private String module;
	private String procedure;
	private String msgLib;
	private String replyStatus;
	private String msgL1;
	private String processed ;

	/**
	 * Argument order is entryDate, entryTime, subsystem, name, user, number, which puts subsystem
	 * earlier than in the field order and in Job's constructor, where it follows number; swapped
	 * arguments still compile because all are strings.
	 */
	public JobLog(String entryDate, String entryTime, String subsystem, String name, String user, String number,
			  String msgDate, String msgTime, String msgId, String severity, String program, String module,
			  String procedure, String msgLib, String replyStatus, String msgL1, String processed) {
		super();
		this.entryDate = entryDate;
		this.entryTime = entryTime;
		this.name = name;
		this.user = user;
		this.number = number;
		this.subsystem = subsystem;
		this.msgDate = msgDate;
		this.msgTime = msgTime;
		this.msgId = msgId;
		this.severity = severity;
		this.program = program;
		this.module = module;
		this.procedure = procedure;
		this.msgLib = msgLib;
		this.replyStatus = replyStatus;
		this.msgL1 = msgL1;
		this.processed = processed ;
	}

	public String getEntryDate() {
		return entryDate;
	}

	public String getEntryTime() {
		return entryTime;
	}

	public String getName() {
		return name;
	}

	public String getUser() {
		return user;
	}

	public String getNumber() {
		return number;
	}

	public String getSubsystem() {
		return subsystem;
	}

	public String getMsgDate() {
		return msgDate;
	}

	public String getMsgTime() {
		return msgTime;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getSeverity() {
		return severity;
	}

	public String getProgram() {
		return program;
	}

	public String getModule() {
		return module;
	}

	public String getProcedure() {
		return procedure;
	}

	public String getMsgLib() {
		return msgLib;
	}

	public String getReplyStatus() {
		return replyStatus;
	}

	public String getMsgL1() {
		return msgL1;
	}

	public String getProcessed() {
		return processed;
	}

}
