/*
 * Builds a settings screen in code. It adds one checkbox per calendar row returned by
 * CallrDatabaseHelper.getAllCalendarsForSettings. Calendars whose VISIBLE column is not 1 appear
 * disabled and unchecked. Toggling an enabled box hands the preference and its new value to an
 * UpdateCallrSyncStatus task, which writes the change through
 * CallrDatabaseHelper.updateCallrSyncStatus off the main thread. The custom action-bar button and
 * the home item both return to MainActivity with CLEAR_TOP.
 */
package com.alnofen.callr;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

	private Cursor calcr;
	/**
	 * The change listener sets these two fields. Each new UpdateCallrSyncStatus copies them when
	 * it is constructed.
	 */
	private Preference chkPreference;
	private boolean newChkValue;
	SharedPreferences preferences;
	private SyncManager syncManager;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		PreferenceScreen root = getPreferenceManager()
				.createPreferenceScreen(this);
		syncManager = new SyncManager(this);

		PreferenceCategory inlinePrefCat = new PreferenceCategory(this);
		inlinePrefCat.setTitle("Select Calendars to Sync");
		root.addPreference(inlinePrefCat);
		preferences = this.getSharedPreferences(
				"com.alnofen.com", Context.MODE_PRIVATE);
		calcr = CallrDatabaseHelper.getAllCalendarsForSettings(this);

		// An empty cursor leaves the category with only its title.
		if (calcr.getCount() > 0) {
			while (calcr.moveToNext()) {

				CheckBoxPreference checkBoxPref = new CheckBoxPreference(this);
				// This initial disabled state is replaced below by the row's VISIBLE flag.
				checkBoxPref.setEnabled(false);
				checkBoxPref.setTitle(calcr.getString(calcr
						.getColumnIndex("CALENDAR_DISPLAY_NAME")));
				// The account is shown as a summary only when it differs from the display name.
				// For example, display "Work" under account "Personal" gets a summary, while a
				// calendar named after its account gets none.
				if (!(calcr.getString(
						calcr.getColumnIndex("CALENDAR_DISPLAY_NAME")))
						.equals((calcr.getString(calcr
								.getColumnIndex("ACCOUNT_NAME"))))) {
					checkBoxPref.setSummary((calcr.getString(calcr
							.getColumnIndex("ACCOUNT_NAME"))));
				}
				boolean visible;
				boolean callrSyncStatus;
				// The flag columns are integers where 1 means true and any other value means
				// false.
				if (calcr.getInt(calcr.getColumnIndex("VISIBLE")) == 1) {
					visible = true;
				} else {
					visible = false;
				}

				if (calcr.getInt(calcr.getColumnIndex("CALLRSYNC")) == 1) {
					callrSyncStatus = true;
				} else {
					callrSyncStatus = false;
				}

				checkBoxPref.setEnabled(visible);
				// Hidden calendars keep the default unchecked state whatever their CALLRSYNC value
				// is.
				if (visible) {
					checkBoxPref.setChecked(callrSyncStatus);
				}

				checkBoxPref
						.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
							@Override
							public boolean onPreferenceChange(
									Preference preference, Object newValue) {
								// The background task takes these fields when it is made, so
								// each change writes its own preference and value.
								chkPreference = preference;
								newChkValue = (Boolean) newValue;
								new UpdateCallrSyncStatus().execute();
								// Returning true lets the checkbox keep the new checked state.
								return true;
							}
						});

				inlinePrefCat.addPreference(checkBoxPref);

			}
		}
		calcr.close();
		// The screen is attached after the loop, so every checkbox is already in place.
		setPreferenceScreen(root);
		prepareDone();
		// Enabling the home button sends its taps to onOptionsItemSelected as android.R.id.home.
		SettingsActivity.this.getActionBar().setHomeButtonEnabled(true);

	}

	private void prepareDone() {
		ActionBar actionBar = this.getActionBar();

		LayoutInflater li = LayoutInflater.from(this);

		View customNav = li.inflate(R.layout.img, null);
		Button iv = (Button) customNav.findViewById(R.id.iv);
		iv.setClickable(true);

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SettingsActivity.this,
						MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});

		actionBar.setCustomView(customNav);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	class UpdateCallrSyncStatus extends AsyncTask<Void, Void, Void> {
		/**
		 * These initializers run on the UI thread when the task is created, so a quick second
		 * toggle cannot overwrite the values this task will write.
		 */
		private final Preference preference = chkPreference;
		private final boolean newValue = newChkValue;

		@Override
		protected Void doInBackground(Void... params) {
			updateSyncStatus(preference, newValue);
			return null;
		}
	}

	/**
	 * The value is cast to Boolean before it is written, and the method returns true in every
	 * case.
	 */
	private boolean updateSyncStatus(Preference preference, Object newValue) {
		CallrDatabaseHelper.updateCallrSyncStatus(this, preference,
				(Boolean) newValue);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			startActivity(new Intent(this, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			return true;
		}
		// Any other item falls back to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
