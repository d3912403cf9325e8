/*
 * Carries the address and port of an instance under the given sbs, fixed at construction with no
 * setters. The short constructor fills only the connection fields and leaves date, time, desc and
 * processed null; the long one also records the entry's date, time and description.
 */
package com.braledex.hades.objects;

public class Instance {

	private String sbs ;
	private String instance ;
	private String ip ;
	private int port ;
	private String date ;
	private String time ;
	private String desc ;
	private String processed ;

	public Instance(String sbs, String instance, String ip, String port) {
		this.sbs = sbs;
		this.instance = instance;
		this.ip = ip;
		// Trimming first lets padded text like " 8080 " parse to 8080; non-numeric text throws
		// NumberFormatException and a null port throws NullPointerException.
		this.port = Integer.valueOf(port.trim());
	}

	public Instance(String date, String time, String sbs, String instance, 
			String ip, String port, String desc, String processed) {
		this.date = date;
		this.time = time;
		this.sbs = sbs;
		this.instance = instance;
		this.ip = ip;
		this.port = Integer.valueOf(port.trim());
		this.desc = desc;
		this.processed = processed ;
	}

	public String getSbs() {
		return sbs;
	}

	public String getInstance() {
		return instance;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
	
	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getDesc() {
		return desc;
	}

	public String getProcessed() {
		return processed;
	}
 
	
}
