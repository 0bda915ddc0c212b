/*
 * A user's phone number with call, text and verified flags. It is Serializable so MainActivity can
 * put a list of them into the profile Intent. id and verified can only be read here.
 */
package com.alnofen.callr.model;

import java.io.Serializable;

public class Phone implements Serializable {
	private int id;
	private String number;
	private boolean call;
	private boolean text;
	private boolean verified;
	public int getId() {
		return id;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public boolean getCall() {
		return call;
	}
	public void setCall(boolean call) {
		this.call = call;
	}
	public boolean getText() {
		return text;
	}
	public void setText(boolean text) {
		this.text = text;
	}
	public boolean getVerified() {
		return verified;
	}

}
