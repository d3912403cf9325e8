/*
 * Carries one job as seen at an entry date and time: name, user, number, subsystem, status and a
 * processed marker, all held as the strings given and exposed only through getters.
 */
package com.braledex.hades.objects;

public class Job {
	
	private String dateEntry;
	private String timeEntry;
	private String name;
	private String user;
	private String number;
	private String subsystem;
	private String status;
	private String processed;

	/**
	 * No parsing or checks happen here, so null or padded values reach the getters unchanged, and
	 * the job number stays text.
	 */
	public Job(String dateEntry, String timeEntry, String name, String user, String number, String subsystem,
			String status, String processed) {
		super();
		this.dateEntry = dateEntry;
		this.timeEntry = timeEntry;
		this.name = name;
		this.user = user;
		this.number = number;
		this.subsystem = subsystem;
		this.status = status;
		this.processed = processed;
	}

	public String getDateEntry() {
		return dateEntry;
	}

	public String getTimeEntry() {
		return timeEntry;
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
		
	public String getStatus() {
		return status;
	}

	public String getProcessed() {
		return processed;
	}
}
