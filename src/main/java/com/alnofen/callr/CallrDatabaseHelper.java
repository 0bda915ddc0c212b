/*
 * Keeps two local SQLite tables for calendar sync: ANDROIDCALENDAR, a copy of the provider's
 * calendar list, and CALLRSYNC, which holds one sync flag per calendar id. populateCalendar
 * replaces the copy with CalendarFetch.fetchCalendarList, then reconciles CALLRSYNC, or builds it
 * from visibility when it is empty. The settings code reads the joined tables and changes single
 * flags by display name. Each static method opens its own helper and stores the handle in the
 * shared static database field.
 */
package com.alnofen.callr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.Preference;
import android.util.Log;

import com.alnofen.callr.model.Acalendar;

import java.util.ArrayList;
import java.util.List;

public class CallrDatabaseHelper extends SQLiteOpenHelper
{

	private static final String DATABASE_NAME = "Callr";

	/**
	 * Raising this makes onUpgrade run, which drops both tables and rebuilds them empty, so stored
	 * sync choices are lost.
	 */
	private static final int DATABASE_VERSION = 13;

	private Context context;
	
	private static SQLiteDatabase database = null;
	
	private static List<Acalendar> androidcalendarlist;
    
	public CallrDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		CreateCalendarTable(db);
		CreateCallrSyncTable(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS ANDROIDCALENDAR");
		db.execSQL("DROP TABLE IF EXISTS CALLRSYNC");
		onCreate(db);
	}
	
	protected void CreateCalendarTable(SQLiteDatabase db)
	{
		String query = "";
		
		
		// The provider's calendar _ID values are used as the primary key; visibility and colour
		// are stored as text, as read from the provider.
		query = "CREATE TABLE ANDROIDCALENDAR (_ID INTEGER PRIMARY KEY,"
				+ "ACCOUNT_NAME VARCHAR(255),"
				+ "CALENDAR_DISPLAY_NAME VARCHAR(255),"
				+ "OWNER_ACCOUNT VARCHAR(255),"
				+ "VISIBLE VARCHAR(255),"
				+ "CALENDAR_COLOR VARCHAR(255));";
		
		// A failed CREATE is logged and not rethrown, so onCreate still goes on to build the sync
		// table.
		try
		{
			db.execSQL(query);
		}
		catch(Exception ae)
		{
			Log.d("Creat Catabase", ae.getMessage());
		}
	}
	
	protected void CreateCallrSyncTable(SQLiteDatabase db)
	{
		
		String query = "";
		
		// SQLite stores the BOOLEAN column as an integer, so putting a Boolean in ContentValues
		// writes 1 or 0, matching the CALLRSYNC = 1 checks in the joins.
		query = "CREATE TABLE CALLRSYNC (_ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "CALENDAR_ID INTEGER, "
				+ "CALLRSYNC BOOLEAN );";
		
		try
		{
			db.execSQL(query);
		}
		catch(Exception ae)
		{
			Log.d("Creat Catabase", ae.getMessage());
		}
	}
	
	//store the calendars of the phone in the database
    public static void populateCalendar(Context context)
    {
		androidcalendarlist = CalendarFetch.fetchCalendarList(context);
		database = (new CallrDatabaseHelper(context)).getWritableDatabase();
		
		// One ContentValues is reused; each pass overwrites all six keys, so every insert carries
		// only the current calendar's values.
		ContentValues contentValues = new ContentValues();
		
		if (androidcalendarlist != null)
		{
			
			// The whole table is cleared before reinsertion, so calendars removed from the device
			// also disappear from the copy.
			database.delete("ANDROIDCALENDAR", null, null);
			
			for (Acalendar acalendar : androidcalendarlist) {
				
				contentValues.put("_ID", acalendar.getId());
				contentValues.put("ACCOUNT_NAME", acalendar.getAccount_name());
				contentValues.put("CALENDAR_DISPLAY_NAME", acalendar.getCalendar_display_name());
				contentValues.put("OWNER_ACCOUNT", acalendar.getOwner_account());
				contentValues.put("VISIBLE", acalendar.getVisible());
				contentValues.put("CALENDAR_COLOR", acalendar.getCalendar_color());
				
				try
				{
					// ACCOUNT_NAME is the null column hack, which insert uses only when the values
					// are empty.
					database.insert("ANDROIDCALENDAR", "ACCOUNT_NAME", contentValues);
				}
				catch(Exception e)
				{
					e.getMessage();
				}
			}
			//update database
			updateCallrSync(context, androidcalendarlist);
		}
	}
    
    
  //fill the sync table from the stored calendars
    public static Boolean populateCallrSync(Context context)
    {
    	// Returns true only when ANDROIDCALENDAR had rows; an empty copy leaves CALLRSYNC
    	// untouched and returns false.
    	Boolean return_val = false;
    	
    	Cursor cur = getAllCalendars(context);
    	database = (new CallrDatabaseHelper(context)).getWritableDatabase();
		
		ContentValues contentValues = new ContentValues();
    	
    	int size = cur.getCount(); 
		
		//Rebuild the sync table, syncing only the visible calendars
		if (size > 0) {
			database.delete("CALLRSYNC", null, null);

			int _ID = 0;
			Boolean CALLRSYNC = false;
			
			while (cur.moveToNext())
			{
				_ID = cur.getInt(cur.getColumnIndex("_ID"));
				// The default flag follows provider visibility: VISIBLE "1" gives true, and
				// anything else, such as "0", gives false.
				CALLRSYNC = cur.getString(cur.getColumnIndex("VISIBLE")).equals("1") ? true
						: false;
				contentValues.put("CALENDAR_ID", _ID);
				contentValues.put("CALLRSYNC", CALLRSYNC);
				
				try
				{
					database.insert("CALLRSYNC", null, contentValues);
				}
				catch(Exception e)
				{
					e.getMessage();
				}
				
			}
			return_val = true;
		}
		cur.close();
		
		return return_val;
		
	}

  //update the sync table
	private static void updateCallrSync(Context context, List<Acalendar> androidcalendarlist)
	{
		// Reconciles existing sync rows with the current calendar list: rows of calendars gone from
		// the device are deleted and new calendars get one. Seeds the table when it is empty.
		database = (new CallrDatabaseHelper(context)).getWritableDatabase();
		
		Cursor cur = getAllCalendarsToSync(context);
		
		int size = cur.getCount();
		
        ContentValues existCV = new ContentValues();
        ContentValues newCV = new ContentValues();
		
        //go through the stored sync rows
		if (size > 0)
		{
			// Ids of the rows already stored, used below to find calendars that have no sync row
			// yet.
			List<String> synced = new ArrayList<String>();
			
			while (cur.moveToNext())
			{
				String calendar_id = cur.getString(cur.getColumnIndex("CALENDAR_ID"));
				synced.add(calendar_id);
				// The stored flag is read back as an integer, where 1 means synced.
				boolean callr_sync = cur.getInt(cur.getColumnIndex("CALLRSYNC")) == 1;
				
				if (existsInList(androidcalendarlist, calendar_id))
				{
					Acalendar calendar = findCalendar(androidcalendarlist, calendar_id);
					// A visible calendar keeps the user's stored flag and a hidden one is forced
					// to false. For example, a calendar with flag 1 that becomes hidden is updated
					// to 0.
					if(calendar.getVisible().equals("1"))
						existCV.put("CALLRSYNC", callr_sync);
					else
						existCV.put("CALLRSYNC", false);
					database.update("CALLRSYNC", existCV, "CALENDAR_ID = ?", new String[]{ calendar_id });
				}
				else
				{
					database.delete("CALLRSYNC", "CALENDAR_ID = ?", new String[]{ calendar_id });
				}
			}
			
			// A calendar new on the device is synced while visible, as when the table is seeded.
			for (Acalendar acalendar : androidcalendarlist) {
				// Ids are compared as strings: the provider id text against CALENDAR_ID read with
				// getString, for example "5" and "5".
				if (!synced.contains(acalendar.getId()))
				{
					newCV.put("CALENDAR_ID", acalendar.getId());
					newCV.put("CALLRSYNC", acalendar.getVisible().equals("1"));
					database.insert("CALLRSYNC", null, newCV);
				}
			}
		}
		else
		{
			// An empty sync table is built from scratch from the stored calendar copy.
			populateCallrSync(context);
		}
		cur.close();
	}
	
  //check whether a calendar id is in the list
	private static boolean existsInList(List<Acalendar> androidcalendarlist, String calendar_id)
	{
		// Linear scan that stops at the first calendar whose id equals calendar_id; an empty list
		// gives false.
		boolean found = false;
		
		for (Acalendar acalendar : androidcalendarlist) {
			if (acalendar.getId().equals(calendar_id))
			{
				found = true;
				break;
			}
		}

		return found;
	}
	
	private static Acalendar findCalendar(List<Acalendar> androidcalendarlist, String calendar_id)
	{
		// Returns the first calendar with a matching id, or null if none; updateCallrSync calls it
		// only after existsInList has found the id.
		Acalendar acalendar = null;
		
		for (Acalendar cal : androidcalendarlist) {
			if (cal.getId().equals(calendar_id))
			{
				acalendar = cal;
				break;
			}
		}
		
		return acalendar;
	}
	
	//Returns a list of all calendars in the android database
	public static Cursor getAllCalendars(Context context)
	{
		// Returns an open cursor over every stored calendar, and the caller must close it.
		database = (new CallrDatabaseHelper(context)).getWritableDatabase();
		
		String[] projection = new String[] { "_ID","ACCOUNT_NAME", "CALENDAR_DISPLAY_NAME", "OWNER_ACCOUNT", "VISIBLE", "CALENDAR_COLOR" };
		
		Cursor cur = database.query("ANDROIDCALENDAR", projection, null, null, null, null, null);
		
		return cur;
	}
	
	public static Acalendar getCalendar(Context context, String calendarDisplayName)
	{
		database = (new CallrDatabaseHelper(context)).getWritableDatabase();
		
		String[] projection = new String[] { "_ID","ACCOUNT_NAME", "CALENDAR_DISPLAY_NAME", "OWNER_ACCOUNT", "VISIBLE", "CALENDAR_COLOR" };
		
		String selection = "(CALENDAR_DISPLAY_NAME  = ?)";
		String[] selectionArgs = new String[]{ calendarDisplayName };
		
		Acalendar acalendar = new Acalendar();
		
		
		// The table does not require unique display names, so only the first matching row in query
		// order is returned; no match gives null.
		Cursor cur = database.query("ANDROIDCALENDAR", projection, selection, selectionArgs, null, null, null);
		
		if(cur.getCount() > 0 && cur.moveToNext())
		{
			acalendar.setId(cur.getString(cur.getColumnIndex("_ID")));
			acalendar.setAccount_name(cur.getString(cur.getColumnIndex("ACCOUNT_NAME")));
			acalendar.setCalendar_display_name(cur.getString(cur.getColumnIndex("CALENDAR_DISPLAY_NAME")));
			acalendar.setOwner_account(cur.getString(cur.getColumnIndex("OWNER_ACCOUNT")));
			acalendar.setVisible(cur.getString(cur.getColumnIndex("VISIBLE")));
			acalendar.setCalendar_color(cur.getString(cur.getColumnIndex("CALENDAR_COLOR")));
			cur.close();
		}
		else
		{
			cur.close();
			acalendar = null;
		}
		
		return acalendar;
	}
	
	//Returns a list of all calendars in the Callr database
	public static Cursor getAllCalendarsToSync(Context context)
	{
		database = (new CallrDatabaseHelper(context)).getWritableDatabase();
		
		String[] projection = new String[] { "_ID","CALENDAR_ID", "CALLRSYNC" };
		
		// Open cursor over every sync row, whatever its flag; the caller closes it.
		Cursor cur = database.query("CALLRSYNC", projection, null, null, null, null, null);
		
		return cur;
	}

	//calendars joined with their sync status, for the settings
	public static Cursor getAllCalendarsForSettings(Context context)
	{
		database = (new CallrDatabaseHelper(context)).getReadableDatabase();		

		// Unlike fetchCalendar's join, this has no CALLRSYNC = 1 condition, so calendars with the
		// flag off are also listed for the settings.
		String query_1 = "SELECT * FROM ANDROIDCALENDAR t1";
		String query_2 = " INNER JOIN CALLRSYNC t2";
		String query_3 = " ON t1._ID = t2.CALENDAR_ID";
		String query = query_1 + query_2 + query_3;
		
		Cursor mCursor = database.rawQuery(query, null);
		
		return mCursor;
		
	}

	//set the sync status of the calendar named by the preference title
	public static void updateCallrSyncStatus(Context context, Preference preference, boolean newValue)
	{
		database = (new CallrDatabaseHelper(context)).getWritableDatabase();
		
		// The preference title must be the calendar's display name, since the calendar id is
		// looked up from it through getCalendar.
		String calendar_display_name = preference.getTitle().toString();
		Acalendar acalendar = getCalendar(context, calendar_display_name);

		String calendar_id = acalendar.getId();
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put("CALLRSYNC", newValue);
				
		// Only the row for this calendar id changes; later populateCalendar runs keep this flag
		// while the calendar stays visible.
		database.update("CALLRSYNC", contentValues, "CALENDAR_ID = ?", new String[]{ calendar_id });
	}
	
	
}
