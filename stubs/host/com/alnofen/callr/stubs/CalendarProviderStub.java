/*
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which Robolectric
 * lacks. It keeps calendars and events in memory and serves the two queries the app makes: the
 * calendars, and instances/when/<begin>/<end> for one calendar_id, where each event is one instance,
 * listed when it overlaps that window. It takes inserts into calendars and events, and every change
 * is told to the observers of the calendars URI. fill() loads the start command's data file.
 */
package com.alnofen.callr.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarProviderStub extends ContentProvider {

	public static final String AUTHORITY = "com.android.calendar";

	private final List<ContentValues> calendars = new ArrayList<ContentValues>();
	private final List<ContentValues> events = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The selection text and sortOrder are ignored here: only selectionArgs[0] is matched against
	 * calendar_id. The Android calendar provider instead applies the selection as a SQL filter and
	 * orders the rows by sortOrder.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		MatrixCursor cursor = new MatrixCursor(projection);
		if (segments.get(0).equals("calendars")) {
			for (ContentValues calendar : calendars) {
				addRow(cursor, calendar);
			}
		} else if (segments.get(0).equals("instances")) {
			long begin = Long.parseLong(segments.get(2));
			long end = Long.parseLong(segments.get(3));
			for (ContentValues event : events) {
				if (event.getAsLong(CalendarContract.Events.DTSTART) < end
						&& event.getAsLong(CalendarContract.Events.DTEND) > begin
						&& (selectionArgs == null || selectionArgs[0].equals(event.getAsString(CalendarContract.Events.CALENDAR_ID)))) {
					ContentValues instance = new ContentValues(event);
					instance.put(CalendarContract.Instances.EVENT_ID, event.getAsLong(CalendarContract.Events._ID));
					instance.put(CalendarContract.Instances.BEGIN, event.getAsLong(CalendarContract.Events.DTSTART));
					instance.put(CalendarContract.Instances.END, event.getAsLong(CalendarContract.Events.DTEND));
					addRow(cursor, instance);
				}
			}
		}
		return cursor;
	}

	private static void addRow(MatrixCursor cursor, ContentValues values) {
		Object[] row = new Object[cursor.getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			row[i] = values.get(cursor.getColumnName(i));
		}
		cursor.addRow(row);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<ContentValues> table = uri.getPathSegments().get(0).equals("calendars") ? calendars : events;
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(CalendarContract.Calendars._ID)) {
			row.put(CalendarContract.Calendars._ID, table.size() + 1);
		}
		table.add(row);
		getContext().getContentResolver().notifyChange(CalendarContract.Calendars.CONTENT_URI, null);
		return ContentUris.withAppendedId(uri, row.getAsLong(CalendarContract.Calendars._ID));
	}

	/**
	 * Changes no row and reports 0, whereas the Android calendar provider writes the values to
	 * matching rows and returns their count.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Removes nothing and reports 0, unlike the Android calendar provider, which deletes the
	 * matching rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Gives null for every URI, whereas the Android calendar provider returns a MIME type for its
	 * calendar and event URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts the data file's rows, one a line ('#' starts a comment):
	 * calendar|id|account|display name|owner|visible (1 or 0)|colour
	 * event|id|calendar id|days from today|start HH:mm (local)|minutes|title|description|location
	 */
	public static void fill(ContentResolver resolver, Reader data) throws IOException {
		BufferedReader reader = new BufferedReader(data);
		for (String line; (line = reader.readLine()) != null; ) {
			String[] f = line.split("\\|", -1);
			ContentValues values = new ContentValues();
			if (f[0].equals("calendar")) {
				values.put(CalendarContract.Calendars._ID, Long.parseLong(f[1]));
				values.put(CalendarContract.Calendars.ACCOUNT_NAME, f[2]);
				values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, f[3]);
				values.put(CalendarContract.Calendars.OWNER_ACCOUNT, f[4]);
				values.put(CalendarContract.Calendars.VISIBLE, Integer.parseInt(f[5]));
				values.put(CalendarContract.Calendars.CALENDAR_COLOR, Integer.parseInt(f[6]));
				resolver.insert(CalendarContract.Calendars.CONTENT_URI, values);
			} else if (f[0].equals("event")) {
				Calendar start = Calendar.getInstance();
				start.add(Calendar.DATE, Integer.parseInt(f[3]));
				start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(f[4].substring(0, 2)));
				start.set(Calendar.MINUTE, Integer.parseInt(f[4].substring(3)));
				start.set(Calendar.SECOND, 0);
				start.set(Calendar.MILLISECOND, 0);
				values.put(CalendarContract.Events._ID, Long.parseLong(f[1]));
				values.put(CalendarContract.Events.CALENDAR_ID, Long.parseLong(f[2]));
				values.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
				values.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + Long.parseLong(f[5]) * 60000);
				values.put(CalendarContract.Events.TITLE, f[6]);
				values.put(CalendarContract.Events.DESCRIPTION, f[7]);
				values.put(CalendarContract.Events.EVENT_LOCATION, f[8]);
				resolver.insert(CalendarContract.Events.CONTENT_URI, values);
			}
		}
	}
}
