/*
 * Holds one email address, readable and writable through its accessors.
 */
package com.alnofen.callr.model;

public class Email {
	private String email;
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

}
