/*
 * The uid, timestamp and hmac of a one-time login, written through setters only.
 */
package com.alnofen.callr.model;

public class OneTimeLogin {
	private String uid;
	private String timestamp;
	private String hmac;
	public void setUid(String uid) {
		this.uid = uid;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setHmac(String hmac) {
		this.hmac = hmac;
	}

}
