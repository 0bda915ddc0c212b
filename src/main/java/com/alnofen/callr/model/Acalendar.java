/*
 * Holds one calendar's descriptive fields as strings, a nullable sync flag and its list of events,
 * all set and read through plain accessors with no checks in between.
 */
package com.alnofen.callr.model;

import java.util.List;

public class Acalendar {


    private String calendar_display_name;
    private String owner_account;
    private String visible;
    private String calendar_color;
    private String id;
    private String account_name;
    /**
     * Boxed, so it stays null until set; code that unboxes the result of getCallrsync without a
     * null check will throw NullPointerException.
     */
    private Boolean callrsync;
    /**
     * The setter keeps the caller's list reference and the getter hands back that same reference,
     * so changes made through either side are seen by both.
     */
    private List<Aevent> events;

    public Boolean getCallrsync() {
        return callrsync;
    }

    public void setCallrsync(Boolean callrsync) {
        this.callrsync = callrsync;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount_name() {
        return account_name;
    }

    public void setAccount_name(String account_name) {
        this.account_name = account_name;
    }

    public String getCalendar_display_name() {
        return calendar_display_name;
    }

    public void setCalendar_display_name(String calendar_display_name) {
        this.calendar_display_name = calendar_display_name;
    }

    public String getOwner_account() {
        return owner_account;
    }

    public void setOwner_account(String owner_account) {
        this.owner_account = owner_account;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getCalendar_color() {
        return calendar_color;
    }

    public void setCalendar_color(String calendar_color) {
        this.calendar_color = calendar_color;
    }

    public List<Aevent> getEvents() {
        return events;
    }

    public void setEvents(List<Aevent> events) {
        this.events = events;
    }
}
