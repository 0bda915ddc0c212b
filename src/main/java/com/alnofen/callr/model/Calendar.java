/*
 * Pairs a Google and an Outlook part, both marked for Gson exposure.
 */
package com.alnofen.callr.model;

import com.google.gson.annotations.Expose;

public class Calendar {
	@Expose
	private Google google;

	@Expose
	private Outlook outlook;

}
