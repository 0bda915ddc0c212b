/*
 * Holds a write-only password: a setter exists but no getter.
 */
package com.alnofen.callr.model;

public class CallrUserPassword {
	private String password;
	public void setPassword(String password) {
		this.password = password;
	}

}
