/*
 * Pairs a calendar id with a nullable sync flag; both are stored and returned through plain
 * accessors without validation.
 */
package com.alnofen.callr.model;

public class CallrSync {
	private String calendar_id;
	private Boolean callr_sync;
	public String getCalendar_id() {
		return calendar_id;
	}
	public void setCalendar_id(String calendar_id) {
		this.calendar_id = calendar_id;
	}
	public Boolean getCallr_sync() {
		return callr_sync;
	}
	public void setCallr_sync(Boolean callr_sync) {
		this.callr_sync = callr_sync;
	}

}
