/*
 * One event as the list shows it, with its phone, mute flag and snooze minutes, where 0 means not
 * snoozed in the tests. code is written through setCode and has no getter. code_nice has a getter
 * and no setter, so this class's own methods never write it.
 */
package com.alnofen.callr.model;

public class CallrEvent {
	private int id;
	private String title;
	private String start;
	private String end;
	private String phone;
	private String code;
	private String code_nice;
	private boolean muted;
	private String calendar;
	private int snooze;
	private String description;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getStart() {
		return start;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public String getEnd() {
		return end;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCode_nice() {
		return code_nice;
	}
	public boolean isMuted() {
		return muted;
	}
	public void setMuted(boolean muted) {
		this.muted = muted;
	}
	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}
	public int getSnooze() {
		return snooze;
	}
	public void setSnooze(int snooze) {
		this.snooze = snooze;
	}
	public String getDescription() {
		return description;
	}

}
