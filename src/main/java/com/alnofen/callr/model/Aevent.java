/*
 * An event inside a CallrCalendar's list: id, title, description, start, end and location as
 * strings, written through setters only, so nothing in this class reads them back.
 */
package com.alnofen.callr.model;

public class Aevent {
	private String id;
	private String title;
	private String description;
	private String start;
	private String end;
	private String location;
	public void setId(String id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public void setEnd(String end) {
		this.end = end;
	}
	public void setLocation(String location) {
		this.location = location;
	}

}
