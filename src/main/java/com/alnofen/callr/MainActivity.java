/*
 * Main screen that starts the calendar observer service, pushes the phone's events and asks for
 * the user and phones, then waits for SyncManager to call its public methods. After a push
 * SyncManager calls requestData; getEvents and then updateDisplay list the events. The prepare
 * methods run once callrUser and callrUserPhones are filled. The options menu opens the calendar
 * settings or runs a sync.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnofen.callr.model.CallrEvent;
import com.alnofen.callr.model.CallrUser;
import com.alnofen.callr.model.Phone;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the user's email, calls left and numbers at the top, and the events list below.
 * SyncManager fills callrUser and callrUserPhones and calls back into the public methods.
 */
public class MainActivity extends Activity {

	/**
	 * Menu ids passed to menu.add and matched in onOptionsItemSelected; the tests click item 2 to
	 * sync.
	 */
	private static final int MENU_CALENDARS = 1;
	private static final int MENU_SYNC = 2;

	CallrUser callrUser;
	/**
	 * Starts empty rather than null, so preparing the number list or the add button before any
	 * phone arrives gives empty text and a visible button.
	 */
	List<Phone> callrUserPhones = new ArrayList<Phone>();
	private List<CallrEvent> callrEvents;
	private SyncManager syncManager;
	private SwipeListView eventsList;
	private TextView userEmail;
	private TextView callsLeft;
	private TextView userPhones;
	private Button addPhoneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		syncManager = new SyncManager(this);

		eventsList = (SwipeListView) findViewById(R.id.eventslist);
		userEmail = (TextView) findViewById(R.id.txtUserEmail);
		callsLeft = (TextView) findViewById(R.id.txtCallsLeft);
		userPhones = (TextView) findViewById(R.id.txtUserPhones);
		addPhoneButton = (Button) findViewById(R.id.add_phone_button);

		// Sent on each creation of the screen; starting a service that is already running does not
		// create a second instance.
		startService(new Intent(this, CalendarObserverService.class));

		// The push's success asks for the events through requestData.
		syncManager.postEvents(true);
		syncManager.getUser();
		syncManager.getUserPhones();
	}

	/**
	 * Back from the profile or the settings, the shared SyncManager context points at this screen
	 * again, since event updates refresh through it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		syncManager = new SyncManager(this);
	}

	public void requestData() {
		SyncManager.getEvents();
	}

	public void getEvents() {
		// Takes the list SyncManager holds statically; updateDisplay must run after this, or the
		// adapter gets a null or an older list.
		callrEvents = SyncManager.getCallrEventsList();
	}

	public void updateDisplay() {
		// Each call builds a new adapter, which replaces the old one and its rows; the mute test
		// waits for the adapter object to change as its sign of a refresh.
		eventsList.setAdapter(new CallrEventAdapter(this, R.layout.item_event, callrEvents));
	}

	/**
	 * callrUser must be set first, as getEmail is called on it directly; the click listener reads
	 * the field only when tapped, so a later user object reaches the profile.
	 */
	public void prepareUserProfile() {
		userEmail.setText(callrUser.getEmail());
		callsLeft.setText("Calls left: " + callrUser.getCalls());
		findViewById(R.id.user_profile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent profileIntent = new Intent(MainActivity.this, ProfileActivity.class);
				profileIntent.putExtra("CallrUser", callrUser);
				// Copied into an ArrayList so the extra goes in as a Serializable, which ArrayList
				// and Phone both are.
				profileIntent.putExtra("UserPhones", new ArrayList<Phone>(callrUserPhones));
				startActivity(profileIntent);
			}
		});
	}

	public void preparePhoneNumberList() {
		List<String> numbers = new ArrayList<String>();
		for (Phone phone : callrUserPhones) {
			numbers.add(phone.getNumber());
		}
		// Numbers go one per line; an empty list gives empty text.
		userPhones.setText(TextUtils.join("\n", numbers));
	}

	/**
	 * The button shows only while the user has no phone.
	 */
	public void preparePhoneAddButton() {
		addPhoneButton.setVisibility(callrUserPhones.isEmpty() ? View.VISIBLE : View.GONE);
		addPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, PhoneAddActivity.class));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_CALENDARS, Menu.NONE, "Calendars");
		menu.add(Menu.NONE, MENU_SYNC, Menu.NONE, "Sync");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CALENDARS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case MENU_SYNC:
			SyncManager.syncCallr();
			return true;
		}
		// Ids not matched above, such as the home button, get the default handling.
		return super.onOptionsItemSelected(item);
	}
}
