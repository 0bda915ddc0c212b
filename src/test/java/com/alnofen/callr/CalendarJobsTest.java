/*
 * Tests the calendar side of the app. The phone's calendars and events come from
 * CalendarProviderStub, filled with pipe-separated rows. CallrDatabaseHelper copies the calendars
 * into CALLRSYNC with one sync flag each, and the settings screen edits those flags. The push
 * sends the ticked calendars' events to the server. The main screen's list, swipe, edit, mute and
 * snooze controls then act on the events the server returns. Helpers read flags as "id=flag"
 * strings and server events as JSON, and the time and parsing helpers are checked last with fixed
 * inputs.
 */
package com.alnofen.callr;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnofen.callr.model.CallrEvent;
import com.alnofen.callr.parsers.CallrEventJSONParser;
import com.alnofen.callr.stubs.CalendarProviderStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalendarJobsTest extends CallrTestBase {

	/** Work and the second calendar are visible, Holidays hidden; event 5 lies past 14 days, 6 before today. */
	private static final String PHONE_DATA = "calendar|1|me@example.com|Work|me@example.com|1|-16776961\n"
			+ "calendar|2|me@example.com|me@example.com|me@example.com|1|-65536\n"
			+ "calendar|3|holidays@example.com|Holidays|holidays@example.com|0|-16711936\n"
			+ "event|1|1|0|10:00|30|Team call|Dial 555-201-3344 code 123456|\n"
			+ "event|2|1|1|09:30|4|Quick sync||Bridge 555-201-9999 pin 777111\n"
			+ "event|3|2|13|23:00|60|Late||\n"
			+ "event|4|3|1|00:00|1440|Holiday||\n"
			+ "event|5|1|15|10:00|30|Too far||\n"
			+ "event|6|1|-1|10:00|30|Yesterday||\n";

	/**
	 * Adds rows to the stub provider; the sync test calls it again with single events to add them
	 * to what is there.
	 */
	private static void fillPhone(String data) throws Exception {
		CalendarProviderStub.fill(app().getContentResolver(), new StringReader(data));
	}

	/**
	 * Each call opens the app's database through a new helper.
	 */
	private static SQLiteDatabase db() {
		return new CallrDatabaseHelper(app()).getWritableDatabase();
	}

	private static List<String> syncFlags() {
		List<String> flags = new ArrayList<String>();
		// Ordered by calendar id so the result compares directly with the expected "id=flag"
		// lists.
		Cursor cursor = db().rawQuery("SELECT CALENDAR_ID, CALLRSYNC FROM CALLRSYNC ORDER BY CALENDAR_ID", null);
		while (cursor.moveToNext()) {
			flags.add(cursor.getString(0) + "=" + cursor.getInt(1));
		}
		cursor.close();
		return flags;
	}

	private static JsonArray serverEvents() throws Exception {
		return api("GET", "/events?services_token=" + token(), null).getAsJsonArray();
	}

	private static List<String> titles(JsonArray events) {
		List<String> titles = new ArrayList<String>();
		for (JsonElement event : events) {
			titles.add(event.getAsJsonObject().get("title").getAsString());
		}
		return titles;
	}

	/**
	 * Returns null when no server event has that title.
	 */
	private static JsonObject serverEvent(String title) throws Exception {
		for (JsonElement event : serverEvents()) {
			if (event.getAsJsonObject().get("title").getAsString().equals(title)) {
				return event.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Kept so the mute test can stop and restart the same main screen.
	 */
	private ActivityController<MainActivity> mainController;

	/** A signed-in user whose phone holds PHONE_DATA, on the main screen once its events are listed. */
	private MainActivity mainScreen() throws Exception {
		signedInUser();
		fillPhone(PHONE_DATA);
		CallrDatabaseHelper.populateCalendar(app());
		// Calendars are copied before the screen starts, so its push finds them ticked.
		mainController = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mainController.get();
		// Three rows are awaited: Team call, Quick sync and Late, the events of calendars 1 and 2
		// inside the window.
		await(() -> list(main).getAdapter() != null && list(main).getAdapter().getCount() == 3);
		return main;
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.eventslist);
	}

	private static View row(MainActivity main, String title) {
		return row(main, title, null);
	}

	/** The event's row, bound into a row handed back for reuse, or a new one. */
	private static View row(MainActivity main, String title, View reused) {
		ListView list = list(main);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((CallrEvent) list.getAdapter().getItem(i)).getTitle().equals(title)) {
				// Passing a reused row lets tests check that the adapter clears anything a
				// previous event left on it.
				return list.getAdapter().getView(i, reused, list);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void calendarCopyFromTheSplashSyncsVisibleCalendarsAndKeepsTheUsersChoices() throws Exception {
		fillPhone(PHONE_DATA);
		start(SplashActivity.class, null);
		// The splash copies the phone's calendars, and each flag follows the calendar's
		// visibility, so hidden Holidays starts at 0.
		await(() -> syncFlags().size() == 3);
		assertEquals(Arrays.asList("1=1", "2=1", "3=0"), syncFlags());
		Cursor copy = CallrDatabaseHelper.getAllCalendars(app());
		assertEquals(3, copy.getCount());
		copy.close();

		db().execSQL("UPDATE CALLRSYNC SET CALLRSYNC = 0 WHERE CALENDAR_ID = 2");
		// Copying again keeps a choice the user made, here calendar 2 switched off.
		CallrDatabaseHelper.populateCalendar(app());
		assertEquals(Arrays.asList("1=1", "2=0", "3=0"), syncFlags());

		// The phone now hides Work: its choice is forced off.
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		fillPhone(PHONE_DATA.replace("Work|me@example.com|1", "Work|me@example.com|0"));
		CallrDatabaseHelper.populateCalendar(app());
		assertEquals(Arrays.asList("1=0", "2=0", "3=0"), syncFlags());

		// Holidays leaves the phone and a new visible calendar comes: one row goes, the other comes.
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		fillPhone(PHONE_DATA.replace("3|holidays@example.com|Holidays|holidays@example.com|0", "4|me@example.com|New|me@example.com|1"));
		CallrDatabaseHelper.populateCalendar(app());
		assertEquals(Arrays.asList("1=0", "2=0", "4=1"), syncFlags());
	}

	@Test
	public void settingsShowACheckboxACalendarAndWriteTheChoice() throws Exception {
		fillPhone(PHONE_DATA);
		CallrDatabaseHelper.populateCalendar(app());
		SettingsActivity settings = start(SettingsActivity.class, null);
		PreferenceGroup calendars = (PreferenceGroup) settings.getPreferenceScreen().getPreference(0);
		assertEquals(3, calendars.getPreferenceCount());
		CheckBoxPreference work = (CheckBoxPreference) calendars.getPreference(0);
		CheckBoxPreference second = (CheckBoxPreference) calendars.getPreference(1);
		CheckBoxPreference holidays = (CheckBoxPreference) calendars.getPreference(2);
		assertEquals("Work", work.getTitle());
		assertEquals("me@example.com", work.getSummary());
		// The second calendar's title is the same as its account, and it gets no summary.
		assertNull(second.getSummary());
		assertTrue(work.isChecked() && work.isEnabled());
		// A calendar hidden on the phone shows unticked and cannot be ticked.
		assertFalse(holidays.isChecked() || holidays.isEnabled());

		// List positions run one ahead of the checkbox index: position 2 toggles the second
		// calendar and position 1 toggles Work.
		settings.getListView().performItemClick(null, 2, 0);
		assertFalse(second.isChecked());
		await(() -> syncFlags().get(1).equals("2=0"));
		// Two quick changes, both made before either write runs, are both written.
		List<Runnable> writes = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(writes::add);
		settings.getListView().performItemClick(null, 1, 0);
		settings.getListView().performItemClick(null, 2, 0);
		for (Runnable write : writes) {
			write.run();
		}
		// Work went from 1 to 0 and the second calendar from 0 to 1, which gives 1=0 and 2=1.
		assertEquals(Arrays.asList("1=0", "2=1", "3=0"), syncFlags());

		// Clicking iv in the action bar's custom view starts the main screen with
		// FLAG_ACTIVITY_CLEAR_TOP, and the home item starts it too.
		settings.getActionBar().getCustomView().findViewById(R.id.iv).performClick();
		Intent done = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), done.getComponent().getClassName());
		assertTrue((done.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pushSendsTheTickedCalendarsEventsOfTheNext14DaysInUtc() throws Exception {
		signedInUser();
		fillPhone(PHONE_DATA);
		CallrDatabaseHelper.populateCalendar(app());
		db().execSQL("UPDATE CALLRSYNC SET CALLRSYNC = 0 WHERE CALENDAR_ID = 2");
		start(MainActivity.class, null);
		await(() -> serverEvents().size() > 0);
		// With calendar 2 unticked only Work's events in the window are sent: Team call today and
		// Quick sync a day later. Late is on calendar 2, Holiday is on hidden Holidays, and events
		// 5 and 6 lie outside the 14 days.
		assertEquals(Arrays.asList("Team call", "Quick sync"), titles(serverEvents()));

		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		// The expected start is today at 10:00 local, written in UTC with a literal +00:00 suffix.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject teamCall = serverEvent("Team call");
		assertEquals(iso.format(start.getTime()), teamCall.get("start").getAsString());
		assertEquals("Dial 555-201-3344 code 123456", teamCall.get("description").getAsString());
		// The location reached the server too: the phone and pin were read from it.
		assertEquals("555-201-9999", serverEvent("Quick sync").get("phone").getAsString());
	}

	@Test
	public void fetchKeepsTheWindowFromTodayFor14DaysAndLeavesOutCalendarsWithoutEvents() throws Exception {
		// Calendar 4 is visible but has no events, and event 7 starts half an hour after midnight
		// fourteen days on.
		fillPhone(PHONE_DATA + "calendar|4|me@example.com|Empty|me@example.com|1|0\n"
				+ "event|7|1|14|00:30|30|Day fifteen||\n");
		CallrDatabaseHelper.populateCalendar(app());
		List<String> ids = new ArrayList<String>();
		int events = 0;
		for (com.alnofen.callr.model.CallrCalendar calendar : CalendarFetch.fetchCalendar(app())) {
			ids.add(calendar.getId());
			events += calendar.getEvents().size();
		}
		// Only events 1, 2 and 3 count: Holiday's calendar is unticked, 5 and 7 lie past the
		// window and 6 before it, and Empty is left out because no events were set on it.
		assertEquals(Arrays.asList("1", "2"), ids);
		assertEquals(3, events);
	}

	@Test
	public void syncMenuAndObserverPushNewEvents() throws Exception {
		MainActivity main = mainScreen();
		// Starting the main screen started the observer service.
		assertEquals(CalendarObserverService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		fillPhone("event|8|1|2|08:00|30|Added later||\n");
		// Menu item 2 is Sync, and the newly added event reaches the server.
		shadowOf(main).clickMenuItem(2);
		await(() -> titles(serverEvents()).contains("Added later"));

		// A service created on its own also pushes an event added after it starts.
		Robolectric.buildService(CalendarObserverService.class).create();
		fillPhone("event|9|2|3|08:00|30|Seen by the observer||\n");
		await(() -> titles(serverEvents()).contains("Seen by the observer"));
	}

	@Test
	public void eventsListShowsEachEventMutedRowsPaleAndSnoozeOnlyWhenSnoozed() throws Exception {
		MainActivity main = mainScreen();
		View teamCall = row(main, "Team call");
		String start = serverEvent("Team call").get("start").getAsString();
		// The expected date and time come from the server's UTC start through the adapter's own
		// converters, so the check holds in any default time zone.
		assertEquals(CallrEventAdapter.isoToLocalDate(start), text(teamCall, R.id.txtEventDate));
		assertEquals(CallrEventAdapter.isoToLocalTime(start), text(teamCall, R.id.txtEventTime));
		assertEquals("555-201-3344", text(teamCall, R.id.txtPhone));
		// The six-digit code shows as two groups of three.
		assertEquals("123 456", text(teamCall, R.id.txtCode));
		// The event is not snoozed, so the right column stays hidden.
		assertEquals(View.GONE, teamCall.findViewById(R.id.right_column).getVisibility());

		// A swipe to the left slides the row's front aside by the width of its three buttons.
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup shown = (ViewGroup) list(main).getChildAt(0);
		// The finger moves 200 pixels left, from x 300 to x 100.
		list(main).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
		list(main).dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 12, 0));
		assertEquals(-shown.findViewById(R.id.buttonGroup).getWidth(), shown.getChildAt(1).getTranslationX(), 0);
		assertTrue(shown.findViewById(R.id.buttonGroup).getWidth() > 0);

		int id = serverEvent("Team call").get("id").getAsInt();
		// Mute and a 5-minute snooze are set on the server and fetched by a sync. The row then
		// shows "5 m", a pale title and a disabled snooze button.
		api("PUT", "/events/" + id + "?services_token=" + token(), "{\"muted\":true,\"snooze\":5,\"code\":\"123456\"}");
		shadowOf(main).clickMenuItem(2);
		await(() -> ((CallrEvent) list(main).getAdapter().getItem(0)).isMuted());
		teamCall = row(main, "Team call");
		assertEquals(View.VISIBLE, teamCall.findViewById(R.id.right_column).getVisibility());
		assertEquals("5 m", text(teamCall, R.id.txtSnoozeTime));
		assertEquals(android.graphics.Color.rgb(245, 213, 229), ((TextView) teamCall.findViewById(R.id.txtEventTitle)).getCurrentTextColor());
		assertFalse(teamCall.findViewById(R.id.btnSnooze).isEnabled());

		// A reused row shows the state of the event it now holds.
		assertEquals(View.VISIBLE, row(main, "Team call", row(main, "Quick sync")).findViewById(R.id.right_column).getVisibility());
		// Each call binds one event into the other's row, so every state the adapter sets for a
		// muted event must also be cleared for an unmuted one.
		View quickSync = row(main, "Quick sync", row(main, "Team call"));
		assertTrue(quickSync.findViewById(R.id.btnSnooze).isEnabled());
		assertEquals(1f, quickSync.findViewById(R.id.btnSnooze).getAlpha(), 0);
		assertEquals(android.graphics.Color.BLACK, ((TextView) quickSync.findViewById(R.id.txtEventTitle)).getCurrentTextColor());
	}

	@Test
	public void editSendsPhoneAndCodeAndTheListShowsThem() throws Exception {
		MainActivity main = mainScreen();
		row(main, "Team call").findViewById(R.id.btnEdit).performClick();
		AlertDialog edit = awaitDialog("Team call");
		EditText phone = (EditText) edit.findViewById(R.id.editPhone);
		EditText code = (EditText) edit.findViewById(R.id.editCode);
		assertEquals("555-201-3344", phone.getText().toString());
		assertEquals("123 456", code.getText().toString());
		assertEquals("Dial 555-201-3344 code 123456", ((TextView) edit.findViewById(R.id.txtDescription)).getText().toString());
		phone.setText("555-700-8000");
		code.setText("999888");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		await(() -> "999888".equals(serverEvent("Team call").get("code").getAsString()));
		assertEquals("555-700-8000", serverEvent("Team call").get("phone").getAsString());
		await(() -> "999 888".equals(text(row(main, "Team call"), R.id.txtCode)));
		assertEquals("555-700-8000", text(row(main, "Team call"), R.id.txtPhone));
	}

	@Test
	public void muteToggleMutesAndUnmutesOnTheServer() throws Exception {
		MainActivity main = mainScreen();
		// Back from the calendars, the main screen takes SyncManager's shared context again.
		mainController.pause().stop();
		// Settings is started while the main screen is stopped; restarting the main screen then
		// makes a new SyncManager.
		start(SettingsActivity.class, null);
		mainController.restart().start().resume();
		Object shown = list(main).getAdapter();
		row(main, "Team call").findViewById(R.id.tbMute).performClick();
		await(() -> serverEvent("Team call").get("muted").getAsBoolean());
		// After the server confirms the mute, the list is rebuilt with a new adapter.
		await(() -> list(main).getAdapter() != shown);
		assertFalse(row(main, "Team call").findViewById(R.id.btnSnooze).isEnabled());
		row(main, "Team call").findViewById(R.id.tbMute).performClick();
		await(() -> !serverEvent("Team call").get("muted").getAsBoolean());
	}

	private static List<String> snoozeOptions(AlertDialog dialog) {
		RadioGroup group = (RadioGroup) dialog.findViewById(R.id.snoozeGroup);
		List<String> options = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			options.add(((RadioButton) group.getChildAt(i)).getText().toString());
		}
		return options;
	}

	private static AlertDialog snooze(MainActivity main, String title) throws Exception {
		row(main, title).findViewById(R.id.btnSnooze).performClick();
		return awaitDialog("Snooze for...");
	}

	@Test
	public void snoozeOffersPresetsShorterThanTheEventCustomMinutesAndUnsnooze() throws Exception {
		MainActivity main = mainScreen();
		// Quick sync lasts 4 minutes, so only the 1- and 3-minute presets show; Team call lasts 30
		// and also gets 5 and 10.
		AlertDialog quick = snooze(main, "Quick sync");
		assertEquals(Arrays.asList("1 Minute", "3 Minutes", "Custom Minutes"), snoozeOptions(quick));
		// Pressing OK with nothing chosen leaves Quick sync unsnoozed, as checked below.
		press(quick, AlertDialog.BUTTON_POSITIVE);

		AlertDialog dialog = snooze(main, "Team call");
		assertEquals(Arrays.asList("1 Minute", "3 Minutes", "5 Minutes", "10 Minutes", "Custom Minutes"), snoozeOptions(dialog));
		((RadioGroup) dialog.findViewById(R.id.snoozeGroup)).check(10);
		// The radio ids used in this test are the minutes, with 0 for Custom Minutes and 100 for
		// Unsnooze, so check(10) above asks for 10 minutes.
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		await(() -> serverEvent("Team call").get("snooze").getAsInt() == 10);
		assertEquals(0, serverEvent("Quick sync").get("snooze").getAsInt());

		dialog = snooze(main, "Team call");
		assertTrue(snoozeOptions(dialog).contains("Unsnooze"));
		((RadioGroup) dialog.findViewById(R.id.snoozeGroup)).check(0);
		SeekBar minutes = (SeekBar) dialog.findViewById(R.id.seekBar);
		assertEquals(View.VISIBLE, minutes.getVisibility());
		// The expected max is 29, one less than Team call's 30 minutes.
		assertEquals(29, minutes.getMax());
		// A SeekBar clamps progress to its max, so 45 becomes 29, and 29 minutes is sent.
		minutes.setProgress(45);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		await(() -> serverEvent("Team call").get("snooze").getAsInt() == 29);

		dialog = snooze(main, "Team call");
		((RadioGroup) dialog.findViewById(R.id.snoozeGroup)).check(100);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		await(() -> serverEvent("Team call").get("snooze").getAsInt() == 0);
	}

	@Test
	public void publicCallsFetchFromTheServer() throws Exception {
		signedInUser();
		final int phone = api("POST", "/phones?services_token=" + token(), "{\"number\":\"5550001111\"}").getAsJsonObject().get("id").getAsInt();
		final SyncManager syncManager = new SyncManager(start(LoginActivity.class, null));
		syncManager.getDashboard();
		// The test polls until getDashboard returns a non-null value after the first call.
		await(() -> syncManager.getDashboard() != null);
		SyncManager.getUserPhone(phone);
		// getUserPhone is checked only by the request it sends.
		await(() -> server.calls.contains("GET /v1.0/phones/" + phone));

		String feed = HttpManager.getData(server.url() + "/v1.0/phones?services_token=" + token());
		// getData returns the body with a newline after its last line, and null when the server
		// refuses the token.
		assertTrue(feed.contains("5550001111") && feed.endsWith("\n"));
		assertNull(HttpManager.getData(server.url() + "/v1.0/phones?services_token=unknown"));

		HttpServer basic = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers 200 only for one fixed Authorization header and 401 otherwise, with "ok" as the
		// body either way.
		basic.createContext("/", exchange -> {
			boolean right = "Basic YTpi".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(right ? 200 : 401, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		basic.start();
		try {
			String url = "http://127.0.0.1:" + basic.getAddress().getPort() + "/";
			// With a user and password getData sends Basic credentials; a and b give the accepted
			// header, while a and c are refused and give null.
			assertEquals("ok\n", HttpManager.getData(url, "a", "b"));
			assertNull(HttpManager.getData(url, "a", "c"));
		} finally {
			basic.stop(0);
		}
	}

	@Test
	public void parseFeedReadsEventsAndRefusesMalformedFeeds() throws Exception {
		mainScreen();
		List<CallrEvent> events = CallrEventJSONParser.parseFeed(HttpManager.getData(server.url() + "/v1.0/events?services_token=" + token()));
		assertEquals("Team call", events.get(0).getTitle());
		assertEquals("555-201-3344", events.get(0).getPhone());
		assertEquals(3, events.size());
		// An empty array gives an empty list, while broken JSON and an event missing keys both
		// give null rather than a partial list.
		assertTrue(CallrEventJSONParser.parseFeed("[]").isEmpty());
		assertNull(CallrEventJSONParser.parseFeed("[{"));
		assertNull(CallrEventJSONParser.parseFeed("[{\"id\":1,\"title\":\"no other keys\"}]"));
	}

	@Test
	public void timeHelpersConvertBetweenUtcTextAndLocalTime() throws Exception {
		// 90061000 ms is one day, one hour, one minute and one second, and the fields print
		// without zero padding.
		assertEquals("1970-1-1 0:0:0", CalendarFetch.convertTimeWithTimeZone(0L));
		assertEquals("1970-1-2 1:1:1", CalendarFetch.convertTimeWithTimeZone(90061000L));

		long tenUtc = 1398938400000L; // 2014-05-01T10:00:00Z
		// The same instant written with Z, +02:00 and -05:00 parses to one value.
		assertEquals(tenUtc, CallrEventAdapter.dateParse("2014-05-01T10:00:00Z").getTime());
		assertEquals(tenUtc, CallrEventAdapter.dateParse("2014-05-01T12:00:00+02:00").getTime());
		assertEquals(tenUtc, CallrEventAdapter.dateParse("2014-05-01T05:00:00-05:00").getTime());

		TimeZone saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			// In GMT+2, 23:00 at +00:00 is 1:00 AM on the next day.
			assertEquals("May 02", CallrEventAdapter.isoToLocalDate("2014-05-01T23:00:00+00:00"));
			assertEquals("1:00AM", CallrEventAdapter.isoToLocalTime("2014-05-01T23:00:00+00:00").toUpperCase());
			assertEquals(tenUtc, CallrEventAdapter.isoToLocal("2014-05-01T12:00:00+02:00").getTime());
			// Offsets west of UTC, and of ten hours or more
			assertEquals("May 01", CallrEventAdapter.isoToLocalDate("2014-04-30T23:00:00-11:00"));
			// 20:00 at +10:00 is 10:00 UTC, which is 12:00 in GMT+2.
			assertEquals("12:00PM", CallrEventAdapter.isoToLocalTime("2014-05-01T20:00:00+10:00").toUpperCase());
			assertEquals(tenUtc, CallrEventAdapter.isoToLocal("2014-05-01T05:00:00-05:00").getTime());
		} finally {
			// The default zone is put back so tests that run later see the usual zone.
			TimeZone.setDefault(saved);
		}
	}
}
