/*
 * Converts a JSON array text into a list of CallrEvent objects, copying eight required keys from
 * each element.
 */
package com.alnofen.callr.parsers;

import com.alnofen.callr.model.CallrEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallrEventJSONParser {

	public static List<CallrEvent> parseFeed(String content) {

		try {

			JSONArray callrarray = new JSONArray(content);
			List<CallrEvent>callrlist = new ArrayList<CallrEvent>();
			
			for (int i = 0; i < callrarray.length(); i++) {
				JSONObject callrobject = callrarray.getJSONObject(i);

				CallrEvent callrevent = new CallrEvent();
				// Each getter throws JSONException when its key is absent or its value can't be
				// converted, which ends the whole parse.
				callrevent.setId(callrobject.getInt("id"));
				callrevent.setTitle(callrobject.getString("title"));
				callrevent.setStart(callrobject.getString("start"));
				callrevent.setEnd(callrobject.getString("end"));
				callrevent.setPhone(callrobject.getString("phone"));
				callrevent.setCode(callrobject.getString("code"));
				callrevent.setMuted(callrobject.getBoolean("muted"));
				callrevent.setCalendar(callrobject.getString("calendar"));
				
				callrlist.add(callrevent);
			}

			return callrlist;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

}
