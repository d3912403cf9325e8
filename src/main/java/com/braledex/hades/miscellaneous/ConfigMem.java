/*
 * Shared in-memory store for monitor settings: e-mail and SMTP details, an SMS flag, user,
 * password and URL with a last-modified time, plus a map of Instance objects keyed by string.
 * Writers call storeConfig and storeSvrAddr, and readers use the getters; every instance method is
 * synchronized on the object, so no single getter runs in the middle of storeConfig.
 */
package com.braledex.hades.miscellaneous;

import com.braledex.hades.objects.Instance;

import java.util.HashMap;

public class ConfigMem {

	private boolean bemail;
	private String smtp;
	private String smtpport;
	private String subject;
	private String sender;
	private String smtpuser;
	private String smtppass;
	private boolean bsms;
	private String user;
	private String pass;
	private String url;
	private long lastModDate;
	private HashMap<String, Instance> hmSvrs;

	private static ConfigMem INSTANCE;

	public synchronized void storeConfig(String bemail, String smtp,
			String smtpport, String subject, String sender, String smtpuser,
			String smtppass, String bsms, String user, String pass, String url,
			long lastModDate) {
		// Boolean.valueOf yields true only for "true" in any letter case; null or other text such
		// as "yes" gives false, and bsms below follows the same rule.
		this.bemail = Boolean.valueOf(bemail);
		this.smtp = smtp;
		this.smtpport = smtpport;
		this.subject = subject;
		this.sender = sender;
		this.smtpuser = smtpuser;
		this.smtppass = smtppass;
		this.bsms = Boolean.valueOf(bsms);
		this.user = user;
		this.pass = pass;
		this.url = url;
		this.lastModDate = lastModDate;
	}

	public synchronized void storeSvrAddr(HashMap<String, Instance> hmSvrs) {
		// The map reference itself is kept, so later edits to it by the caller are visible through
		// getServerAddress.
		this.hmSvrs = hmSvrs;
	}

	public synchronized boolean isEmailAvaible() {
		return this.bemail;
	}

	public synchronized String getSmtp() {
		return this.smtp;
	}

	public synchronized String getSmtpport() {
		return this.smtpport;
	}

	public synchronized String getSubject() {
		return this.subject;
	}

	public synchronized String getSender() {
		return this.sender;
	}

	public synchronized String getSmtpuser() {
		return this.smtpuser;
	}

	public synchronized String getSmtppass() {
		return this.smtppass;
	}

	public synchronized boolean isSMSAvailable() {
		return this.bsms;
	}

	public synchronized String getUser() {
		return this.user;
	}

	public synchronized String getPass() {
		return this.pass;
	}

	public synchronized String getUrl() {
		return this.url;
	}

	public synchronized long getLastModDate() {
		return this.lastModDate;
	}

	public synchronized HashMap<String, Instance> getServerAddress() {
		return hmSvrs;
	}

	public synchronized static ConfigMem getINSTANCE() {
		return INSTANCE;
	}

	/**
	 * Lets callers swap or clear the shared instance; after setting null, getInstance builds a
	 * fresh, empty one.
	 */
	public synchronized static void setINSTANCE(ConfigMem iNSTANCE) {
		INSTANCE = iNSTANCE;
	}

	public synchronized final static ConfigMem getInstance() {
		// Lazy creation: fields keep their defaults (false, null, 0) until storeConfig and
		// storeSvrAddr run.
		if (INSTANCE == null)
			INSTANCE = new ConfigMem();
		return INSTANCE;
	}
}
