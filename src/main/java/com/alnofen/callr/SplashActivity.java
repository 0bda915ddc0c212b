/*
 * Shows the splash layout and starts a background task that fills calendar data through
 * CallrDatabaseHelper.populateCalendar. After 2000 ms it opens LoginActivity if no services_token
 * is stored and MainActivity otherwise, then finishes. The timer does not wait for the calendar
 * task to end.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

public class SplashActivity extends Activity {
	CallrDatabaseHelper callrDatabaseHelper;
	SharedPreferences preferences;
	/**
	 * This handler is created with the activity on the main thread, so the delayed runnable also
	 * runs there.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = this.getSharedPreferences("com.alnofen.com",Context.MODE_PRIVATE);
		setContentView(R.layout.activity_splash);
		new PopulateCalendar().execute();

		// Go to login or main screen depending on whether a services token is stored
		handler.postDelayed(new Runnable(){

			@Override
			public void run() {
				// A missing key defaults to "", so it is handled the same as an empty stored
				// token.
				String services_token = preferences.getString("services_token", "");
				if (services_token.isEmpty()) {
					Intent mainIntent = new Intent(SplashActivity.this,LoginActivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();
				} else {
					Intent mainIntent = new Intent(SplashActivity.this,MainActivity.class);
					SplashActivity.this.startActivity(mainIntent);
					SplashActivity.this.finish();
				}
			}}, 2000);
	}

	/** Closing the splash (Back) before its 2 s are up cancels the move to the next screen. */
	@Override
	protected void onDestroy() {
		// Passing null removes every pending callback and message on this handler, including the
		// delayed navigation.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	class PopulateCalendar extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			populateCalendar();
			return null;
		}
	}
	private void populateCalendar(){
		CallrDatabaseHelper.populateCalendar(this);
	}
}
