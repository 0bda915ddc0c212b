/*
 * Describes one labeled profile entry with a numeric id, storing whatever values its setters
 * receive.
 */
package com.alnofen.callr.model;

import java.io.Serializable;

public class ProfileItem implements Serializable{
	private String label;
	private String profile_item;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private int id;
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getProfile_item() {
		return profile_item;
	}
	public void setProfile_item(String profile_item) {
		this.profile_item = profile_item;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

}
