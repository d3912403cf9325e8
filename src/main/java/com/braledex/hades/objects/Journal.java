/*
 * Carries one journal entry keyed by its entry time: sent, accept, refund, success and complete
 * markers, the refNo and cifNo numbers, ec and corrDel, all as strings. Unlike the other record
 * types it has a setter for each field, so an instance can be built and then changed in place.
 */
package com.braledex.hades.objects;

public class Journal {

	private String entryTime ;
	private String sent ;
	private String accept ;
	private String refund ;
	private String success ;
	private String refNo ;
	private String cifNo ;
	private String ec ;
	private String complete ;
	private String corrDel ;

	/**
	 * Arguments map one to one onto the fields in declaration order, with no parsing, trimming or
	 * null checks, so each getter returns exactly what was passed or last set.
	 */
	public Journal(String entryTime, String sent, String accept, String refund, String success, String refNo,
			String cifNo, String ec, String complete, String corrDel) {
		super();
		this.entryTime = entryTime;
		this.sent = sent;
		this.accept = accept;
		this.refund = refund;
		this.success = success;
		this.refNo = refNo;
		this.cifNo = cifNo;
		this.ec = ec;
		this.complete = complete;
		this.corrDel = corrDel;
	}

	public String getEntryTime() {
		return entryTime;
	}

	/**
	 * Each setter replaces its field outright; nothing keeps the fields consistent with one
	 * another.
	 */
	public void setEntryTime(String entryTime) {
		this.entryTime = entryTime;
	}

	public String getSent() {
		return sent;
	}

	public void setSent(String sent) {
		this.sent = sent;
	}

	public String getAccept() {
		return accept;
	}

	public void setAccept(String accept) {
		this.accept = accept;
	}

	public String getRefund() {
		return refund;
	}

	public void setRefund(String refund) {
		this.refund = refund;
	}

	public String getSuccess() {
		return success;
	}

	public void setSuccess(String success) {
		this.success = success;
	}

	public String getRefNo() {
		return refNo;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public String getCifNo() {
		return cifNo;
	}

	public void setCifNo(String cifNo) {
		this.cifNo = cifNo;
	}

	public String getEc() {
		return ec;
	}

	public void setEc(String ec) {
		this.ec = ec;
	}

	public String getComplete() {
		return complete;
	}

	public void setComplete(String complete) {
		this.complete = complete;
	}

	public String getCorrDel() {
		return corrDel;
	}

	public void setCorrDel(String corrDel) {
		this.corrDel = corrDel;
	}
	
}
