/*
 * Reads calendars and event instances from the Android calendar provider for syncing.
 * fetchCalendarList copies every row of the provider's calendar table into Acalendar objects,
 * which CallrDatabaseHelper.populateCalendar stores in the local ANDROIDCALENDAR table.
 * fetchCalendar then joins that table with CALLRSYNC. For each calendar flagged for sync, it
 * queries the provider's instances from local midnight today to fourteen days later and turns each
 * instance into an Aevent with UTC text times. The cursor, URIs, selection and database handle
 * live in static fields that each call overwrites, and fetchCalendar only sees calendars stored by
 * an earlier populate.
 */
package com.alnofen.callr;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import com.alnofen.callr.model.Acalendar;
import com.alnofen.callr.model.Aevent;
import com.alnofen.callr.model.CallrCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class CalendarFetch
{
	
	private static SharedPreferences preferences;
	private static List<Acalendar> acalendars;
	
	/**
	 * Two index sets share numbers: ID, ACCOUNT_NAME, DISPLAY_NAME, OWNER_ACCOUNT, VISIBLE and
	 * CALENDAR_COLOR address CALENDAR_PROJECTION, while the INSTANCE ones address
	 * INSTANCE_PROJECTION. Reordering either array means renumbering its set to match.
	 */
	private static final int PROJECTION_ID_INDEX = 0;
	private static final int PROJECTION_INSTANCE_EVENT_ID_INDEX = 0;
	private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int PROJECTION_INSTANCE_ID_INDEX = 1;
	private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
	private static final int PROJECTION_INSTANCE_TITLE = 2;
	private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
	private static final int PROJECTION_INSTANCE_CALENDAR_ID_INDEX = 3;
	private static final int PROJECTION_VISIBLE_INDEX = 4;
	private static final int PROJECTION_INSTANCE_BEGIN_INDEX = 4;
	private static final int PROJECTION_INSTANCE_END_INDEX = 5;
	private static final int PROJECTION_CALENDAR_COLOR = 5;
	private static final int PROJECTION_INSTANCE_DESCRIPTION = 6;
	private static final int PROJECTION_INSTANCE_LOCATION = 7;
	
	public static final String[] CALENDAR_PROJECTION = new String[] {
			CalendarContract.Calendars._ID, 							// 0
			CalendarContract.Calendars.ACCOUNT_NAME, 					// 1
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, 			// 2
			CalendarContract.Calendars.OWNER_ACCOUNT, 					// 3
			CalendarContract.Calendars.VISIBLE, 						// 4
			CalendarContract.Calendars.CALENDAR_COLOR					// 5
	};
	
	public static final String[] INSTANCE_PROJECTION = new String[] {
		CalendarContract.Instances.EVENT_ID,      	// 0
		CalendarContract.Instances._ID,      		// 1
        CalendarContract.Instances.TITLE,         	// 2
        CalendarContract.Instances.CALENDAR_ID,		// 3
        CalendarContract.Instances.BEGIN,           // 4
        CalendarContract.Instances.END,         	// 5
        CalendarContract.Instances.DESCRIPTION,		// 6
        CalendarContract.Instances.EVENT_LOCATION	// 7
	};

	private static String selection;
    private static String[] selectionArgs;
    
	private static Cursor cur;

	private static Uri uri;

	private static Uri euri;

	private static SQLiteDatabase database = null;
	
	//Fetch the list of calendar on the android phone
	public static List<Acalendar> fetchCalendarList(final Context context)
	{ 
		
		ContentResolver cr = context.getContentResolver();
		acalendars = new ArrayList<Acalendar>();
		
		
		// Froyo and later reach the provider under the com.android.calendar authority and older
		// releases under calendar; the same choice is made for the instances URI and in
		// CalendarObserverService.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			uri = Uri.parse("content://com.android.calendar/calendars");
		else
			uri = Uri.parse("content://calendar/calendars");
		
		// No selection or sort order is given, so every calendar the provider exposes is returned,
		// including hidden ones with VISIBLE 0.
		cur = cr.query(uri, CALENDAR_PROJECTION, null, null, null);
		
		
		if (cur.getCount() > 0) 
		{
			
			String id = null, calendar_display_name = null, account_name = null, owner_account = null, visible = null, color = null;
			
			while (cur.moveToNext())
			{
				Acalendar acalendar = new Acalendar();
				id = cur.getString(PROJECTION_ID_INDEX);
				calendar_display_name = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
				account_name = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
				owner_account = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
				// VISIBLE is kept as text such as "1" or "0"; CallrDatabaseHelper compares it with
				// "1" to decide the default sync flag.
				visible = cur.getString(PROJECTION_VISIBLE_INDEX);
				color = cur.getString(PROJECTION_CALENDAR_COLOR);
				
				acalendar.setId(id);
				acalendar.setCalendar_display_name(calendar_display_name);
				acalendar.setAccount_name(account_name);
				acalendar.setOwner_account(owner_account);
				acalendar.setVisible(visible);
				acalendar.setCalendar_color(color);
				acalendars.add(acalendar);
				
			}
		}
		cur.close();
		
		// Returns the list that is also held in the static acalendars field; a provider with no
		// calendars gives an empty list.
		return acalendars;
	}
	
	//Fetch events from the calendar 
	public static List<CallrCalendar> fetchCalendar(Context context)
	{  
		
		// The window starts at 00:00:00 today in the default time zone and ends fourteen days
		// later at the same hour. For example, a call at 15:30 on day D covers D 00:00 up to D+14
		// 00:00.
		Calendar beginTime = Calendar.getInstance();
		beginTime.set(Calendar.HOUR_OF_DAY, 0);
		beginTime.set(Calendar.MINUTE, 0);
		beginTime.set(Calendar.SECOND, 0);
		Calendar endTime = (Calendar) beginTime.clone();
		endTime.add(Calendar.DATE, 14);
		
		ContentResolver cr = context.getContentResolver();
		
		preferences = context.getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE);
		
		String query = "";

		database = (new CallrDatabaseHelper(context)).getReadableDatabase();		

		String query_1 = "SELECT * FROM ANDROIDCALENDAR t1";
		String query_2 = " INNER JOIN CALLRSYNC t2";
		String query_3 = " ON t1._ID = t2.CALENDAR_ID";
		String query_4 = " AND t2.CALLRSYNC = 1";

		// The AND sits in the join condition, so only calendars with both a stored row and a
		// CALLRSYNC value of 1 come back; calendars switched off or missing from CALLRSYNC are
		// skipped.
		query = query_1 + query_2 + query_3 + query_4;

		Cursor mCursor = database.rawQuery(query, null);
		
		mCursor.getCount();
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			euri = Uri.parse("content://com.android.calendar/instances/when");
		else
			euri = Uri.parse("content://calendar/instances/when");
		
		// appendId adds the begin and end milliseconds as path segments after instances/when. This
		// asks the instances table for every occurrence overlapping that range, with recurring
		// events expanded.
		Uri.Builder eventsUriBuilder = euri.buildUpon();
		ContentUris.appendId(eventsUriBuilder, beginTime.getTimeInMillis());
		ContentUris.appendId(eventsUriBuilder, endTime.getTimeInMillis());
		euri = eventsUriBuilder.build();
		
		
		
		List<CallrCalendar> androidcalendarlist = new ArrayList<CallrCalendar>();
		
		//Fetch the events of each synced calendar
		//Create an array of events each with its own calendar id
		if (mCursor.getCount() > 0) 
		{
			
			while (mCursor.moveToNext())
			{ 	
				CallrCalendar callrCalendar = new CallrCalendar();
				// SELECT * returns _ID from both tables, so the calendar id is read from
				// CALLRSYNC.CALENDAR_ID, which the join makes equal to the provider id.
				callrCalendar.setId( mCursor.getString( mCursor.getColumnIndex("CALENDAR_ID") ) ); 
				callrCalendar.setTitle( mCursor.getString( mCursor.getColumnIndex("CALENDAR_DISPLAY_NAME") ) );
				
		    	selection = "(calendar_id = ?)";
		    	callrCalendar.getId();
				// Bound as the argument of the calendar_id filter, so each provider query returns
				// only this calendar's instances.
				selectionArgs = new String[]{ callrCalendar.getId() };
		    	
	    		// There is one provider query per synced calendar, and cur is closed at the end of
	    		// each pass.
	    		cur = cr.query(euri, INSTANCE_PROJECTION, selection, selectionArgs, null);  
	    		
	    		List<Aevent> aevents = new ArrayList<Aevent>();
	    		
	    		if (cur.getCount() > 0) 
	    		{    			
	    			String id = null, title = null, description = null, start = null, end = null, location = null;
	    			
	    			cur.getCount();
	    			
	    			while (cur.moveToNext()) 
	        			{  
        						Aevent aevent = new Aevent(); 
        						// The event id carries the instance _ID rather than EVENT_ID, so
        						// each occurrence of a recurring event gets its own id.
        						id = cur.getString(PROJECTION_INSTANCE_ID_INDEX); 
        						title = cur.getString(PROJECTION_INSTANCE_TITLE); 
        						description = cur.getString(PROJECTION_INSTANCE_DESCRIPTION);
        					 	// BEGIN and END are epoch milliseconds read as text, parsed to
        					 	// long and formatted in UTC by convertTimeWithTimeZone.
        					 	start = convertTimeWithTimeZone(Long.parseLong(cur.getString(PROJECTION_INSTANCE_BEGIN_INDEX)));
        					 	end = convertTimeWithTimeZone(Long.parseLong(cur.getString(PROJECTION_INSTANCE_END_INDEX)));
        					 	location = cur.getString(PROJECTION_INSTANCE_LOCATION);
        					 	
        					 	// A null description or location becomes an empty string before it
        					 	// is set on the event.
        					 	description = description == null ? "" : description;
        					 	location = location == null ? "" : location;
        					 	
        					 	aevent.setId(id);
        					 	aevent.setTitle(title);
        					 	aevent.setDescription(description);
        					 	aevent.setStart(start);
        					 	aevent.setEnd(end);
        					 	aevent.setLocation(location);
        					 	
        					 	aevents.add(aevent);
        				} 
	    			
	    			
	    			// Events are set only when the instance query returned rows. Whether a
	    			// calendar with no instances in the window is added below therefore depends on
	    			// what getEvents returns without a setEvents call.
	    			callrCalendar.setEvents(aevents);
	    		}
	    		
	    		if( callrCalendar.getEvents() != null ) {
					androidcalendarlist.add(callrCalendar);
	    		}
	    		cur.close();
			}
		}
		// The join cursor and the local database are both closed before returning; each provider
		// cursor was already closed in its own pass.
		mCursor.close();
		database.close();
		
		return androidcalendarlist; 
	}

	/**
	 * Formats epoch milliseconds in UTC as year-month-day hour:minute:second without zero padding,
	 * adding 1 to the zero-based month. For example, 3907000 gives "1970-1-1 1:5:7".
	 */
	public static String convertTimeWithTimeZone(Long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(time);
		
		 String date = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH)+ " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
		 return date;
	}

}
