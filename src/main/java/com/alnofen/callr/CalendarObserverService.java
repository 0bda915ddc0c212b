/*
 * Background service that watches the calendar provider and sends the device's events to the
 * remote API whenever they change. onCreate fills the static context, handler, preferences and
 * Retrofit client, then registers an observer on the calendars URI. Each change posts a job to the
 * main looper that refreshes the local calendar tables and then posts the synced events with the
 * stored services token. The observer is removed in onDestroy.
 */
package com.alnofen.callr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.alnofen.callr.model.CallrCalendar;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CalendarObserverService extends Service 
{

	private static Context context;

	private static Handler handler;

	private static SharedPreferences preferences;

	private static RestAdapter restAdapter;

	/**
	 * The base URL comes from the callr.endpoint system property and falls back to the built-in
	 * default when that property is unset.
	 */
	public static final String ENDPOINT = System.getProperty("callr.endpoint", "https://api.sample-service.example");

	private static CallrAPI callrAPI;

	private Uri uri;

	/**
	 * Built without a Handler, so onChange runs on whichever thread delivers the notification;
	 * startSync hands the work to the main looper.
	 */
	private final ContentObserver calendarObserver = new ContentObserver(null)
	{
        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            Log.i("Calendar Changed: ", "Detected changes in calendar: "+selfChange);
            startSync();
        }
	};
    
	//popuplate database and push it to the server    
	private void startSync()
    {
    	handler.post(new Runnable()
		{
    		@Override
    		public void run()
    		{
    			CallrDatabaseHelper.populateCalendar(getApplicationContext());
    	    	// Populating first means fetchCalendar's join sees the calendars and sync flags
    	    	// that were just refreshed.
    	    	pushEvents();
    		}
		});
    }
    
	@Override
	public void onCreate()
	{
    	context = this;
 
		handler = new Handler(getMainLooper());
		
    	preferences = context.getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE);
		
		restAdapter = new RestAdapter.Builder()
		.setEndpoint(ENDPOINT)
		.setLogLevel(RestAdapter.LogLevel.NONE)
		.build();
		
		callrAPI = restAdapter.create(CallrAPI.class);
    	
        super.onCreate();
        
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
			uri = Uri.parse("content://com.android.calendar/calendars");
		else
			uri = Uri.parse("content://calendar/calendars");
        
        // notifyForDescendants is true, so changes under child URIs of the calendars URI also
        // trigger onChange.
        getContentResolver().registerContentObserver(uri, true, calendarObserver);
	}
    
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
    	getContentResolver().unregisterContentObserver(calendarObserver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the observer again.
        return START_STICKY;
    }
    
    //get calendar events
    public static List<CallrCalendar> fetchCals(Context context)
	{
    	return CalendarFetch.fetchCalendar(context);
	}

	//push events to the api database
	public static void pushEvents()
    {
		// Relies on the static context, preferences and callrAPI set in onCreate, so the service
		// must have been created before this is called.
		List<CallrCalendar> cal = fetchCals(context);
		
		// The token defaults to an empty string when none is stored; Retrofit runs the request
		// asynchronously and reports the result through the callback.
		callrAPI.postEvents(preferences.getString("services_token", ""), cal, new Callback<ArrayList<Boolean>>()
		{
			@Override
			public void success(ArrayList<Boolean> response, Response PRes)
			{
				response.get(0).booleanValue();
				
				return;
			}
			
			@Override
			public void failure(RetrofitError err)
			{
				err.getMessage();
				
				return;
			}
		});
    }
	
}
