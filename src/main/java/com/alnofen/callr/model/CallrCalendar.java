package com.alnofen.callr.model;

import java.util.List;

/**
 * events stays null until set, so CalendarFetch can leave out calendars it set no events on.
 */
public class CallrCalendar {
	private String id;
	private String title;
	private List<Aevent> events;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public List<Aevent> getEvents() {
		return events;
	}
	public void setEvents(List<Aevent> events) {
		this.events = events;
	}

}
