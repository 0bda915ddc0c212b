/*
 * Holds sign-up data (email, password, promo code and time zone), written through setters only,
 * with no getters in this class.
 */
package com.alnofen.callr.model;

public class Account {
	private String email;
	private String password;
	private String promo_code;
	private String timezone;
	public void setEmail(String email) {
		this.email = email;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPromo_code(String promo_code) {
		this.promo_code = promo_code;
	}
	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
