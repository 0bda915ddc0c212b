/*
 * Drives ProfileActivity end to end against the in-process API server: each test signs up a user,
 * optionally adds a verified and an unverified phone through the API, opens the main screen, waits
 * for its loads and follows the profile click into ProfileActivity. Actions go through list rows
 * bound straight from the adapters and through dialogs found by title. Results are checked on both
 * sides, in the rows and toasts the activity shows and in what the server now holds, read back
 * with api calls that bypass the app.
 */
package com.alnofen.callr;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends CallrTestBase {

	/**
	 * Posts with the session of the signed-in user, so the phone belongs to that account; gives
	 * the id the server assigned, which the verify call needs.
	 */
	private static int addPhone(String number) throws Exception {
		return api("POST", "/phones?services_token=" + token(), "{\"number\":\"" + number + "\"}").getAsJsonObject().get("id").getAsInt();
	}

	/**
	 * Matches the stored number exactly; null means the account has no such phone, which the
	 * delete checks rely on.
	 */
	private static JsonObject serverPhone(String number) throws Exception {
		for (JsonElement phone : api("GET", "/phones?services_token=" + token(), null).getAsJsonArray()) {
			if (phone.getAsJsonObject().get("number").getAsString().equals(number)) {
				return phone.getAsJsonObject();
			}
		}
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static View row(ProfileActivity profile, int listId, int position) {
		return row(profile, listId, position, null);
	}

	/** The item's row, bound into a row handed back for reuse, or a new one. */
	private static View row(ProfileActivity profile, int listId, int position, View reused) {
		ListView list = (ListView) profile.findViewById(listId);
		return list.getAdapter().getView(position, reused, list);
	}

	/** Confirms a delete while the stand-in holds its answer: the phone list is told of it at once. */
	private static void confirmDelete(ProfileActivity profile, int button) throws Exception {
		AlertDialog confirm = awaitDialog("Delete phone number");
		synchronized (server) {
			press(confirm, button);
			ListView list = (ListView) profile.findViewById(R.id.list_user_phone);
			assertEquals(list.getAdapter().getCount(), list.getCount());
		}
	}

	/** The row of the phone list whose text starts with the number, or null. */
	private static View phoneRow(ProfileActivity profile, String number) {
		ListView list = (ListView) profile.findViewById(R.id.list_user_phone);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(profile, R.id.list_user_phone, i);
			if (text(row, R.id.phone).startsWith(number)) {
				return row;
			}
		}
		return null;
	}

	/** A signed-in user, with a verified and an unverified phone or none, on the profile opened from the main screen. */
	private static ProfileActivity openProfile(boolean phones) throws Exception {
		signedInUser();
		if (phones) {
			api("POST", "/phones/" + addPhone("5550001111") + "/verify?services_token=" + token(), null);
			addPhone("5550002222");
		}
		MainActivity main = start(MainActivity.class, null);
		View header = main.findViewById(R.id.user_profile);
		// The phones have arrived: two listed, or none and the "Add phone" button shown.
		await(() -> (phones ? main.callrUserPhones.size() == 2 : main.findViewById(R.id.add_phone_button).getVisibility() == View.VISIBLE)
				&& !text(header, R.id.txtUserEmail).isEmpty()
				&& ((ListView) main.findViewById(R.id.eventslist)).getAdapter() != null);
		main.findViewById(R.id.user_profile).performClick();
		// Under Robolectric the profile click only records an intent, so the activity is built
		// from it here.
		return start(ProfileActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void profileShowsTheUsersDetailsCallsAndPhones() throws Exception {
		ProfileActivity profile = openProfile(true);
		// A new account starts with 30 calls, the monthly amount the server sets at registration.
		assertEquals("30", text(profile.findViewById(android.R.id.content), R.id.txtCallsRemaining));
		// Profile rows are ordered full name (0), email (1), security pin (2).
		View email = row(profile, R.id.list_user_profile, 1);
		assertEquals("Email:", text(email, R.id.label));
		assertTrue(text(email, R.id.profile_title).endsWith("@example.com"));
		assertEquals("Full name:", text(row(profile, R.id.list_user_profile, 0), R.id.label));
		assertEquals("Security pin:", text(row(profile, R.id.list_user_profile, 2), R.id.label));

		// A verified phone shows the bare number in black; an unverified one adds " (Not
		// Verified)" and is red.
		TextView verified = (TextView) phoneRow(profile, "5550001111").findViewById(R.id.phone);
		assertEquals("5550001111", verified.getText().toString());
		assertEquals(Color.BLACK, verified.getCurrentTextColor());
		TextView unverified = (TextView) phoneRow(profile, "5550002222").findViewById(R.id.phone);
		assertEquals("5550002222 (Not Verified)", unverified.getText().toString());
		assertEquals(Color.RED, unverified.getCurrentTextColor());

		// A reused row shows, and edits, the item it now holds.
		View pin = row(profile, R.id.list_user_profile, 2, row(profile, R.id.list_user_profile, 0));
		assertEquals("Security pin:", text(pin, R.id.label));
		// The edit dialog's message is the clicked row's label, so the click must act on the pin
		// the reused row now holds, not on the full name it was built for.
		pin.performClick();
		assertEquals("Security pin:", shadowOf(awaitDialog("Edit Profile Details")).getMessage().toString());
		// Each row is rebound over the other's row: clicking an unverified row's body and a
		// verified row's edit icon must open nothing, so neither may keep the other's handler
		// (edit for a verified row click, verify for an unverified icon).
		row(profile, R.id.list_user_phone, 1, row(profile, R.id.list_user_phone, 0)).performClick();
		row(profile, R.id.list_user_phone, 0, row(profile, R.id.list_user_phone, 1)).findViewById(R.id.editbutton).performClick();
		// Idling lets any dialog those clicks posted appear before the null checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(dialog("Edit phone number"));
		assertNull(dialog("Verify phone number"));
	}

	@Test
	public void editingAProfileRowSendsItAndShowsTheServersValue() throws Exception {
		ProfileActivity profile = openProfile(false);
		row(profile, R.id.list_user_profile, 2).performClick();
		AlertDialog edit = awaitDialog("Edit Profile Details");
		EditText value = (EditText) edit.findViewById(R.id.editProfileItem);
		// The field starts empty because a new account's security_pin is empty.
		assertEquals("", value.getText().toString());
		value.setText("4321");
		press(edit, AlertDialog.BUTTON_POSITIVE);
		// Waits first on the server, then on the row, so both the request and the redisplayed
		// server value are checked.
		await(() -> "4321".equals(api("GET", "/accounts/me?services_token=" + token(), null).getAsJsonObject().get("security_pin").getAsString()));
		await(() -> "4321".equals(text(row(profile, R.id.list_user_profile, 2), R.id.profile_title)));
		// Neither the session token nor the new pin may appear in any captured log message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, String.valueOf(item.msg).contains(token()) || String.valueOf(item.msg).contains("4321"));
		}
	}

	@Test
	public void anAddedPhoneIsVerifiedInADialog() throws Exception {
		ProfileActivity profile = openProfile(true);
		profile.findViewById(R.id.add_phone_button).performClick();
		AlertDialog add = awaitDialog("Add phone number");
		EditText number = (EditText) add.findViewById(R.id.editPhone);
		number.setText("5550003333");
		// The number is read back from the field, so later checks use whatever the field holds
		// rather than the literal typed.
		String typed = number.getText().toString();
		press(add, AlertDialog.BUTTON_POSITIVE);
		press(awaitDialog("Verify phone number"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog calling = awaitDialog("Calling...");
		// The Calling dialog stays open while verification runs; it is dismissed only once the
		// server has marked the phone verified.
		await(() -> serverPhone(typed).get("verified").getAsBoolean());
		press(calling, AlertDialog.BUTTON_POSITIVE);
		await(() -> phoneRow(profile, typed) != null && text(phoneRow(profile, typed), R.id.phone).equals(typed));
	}

	@Test
	public void aVerifiedPhoneIsEditedAndDeleted() throws Exception {
		ProfileActivity profile = openProfile(true);
		phoneRow(profile, "5550001111").performClick();
		AlertDialog edit = awaitDialog("Edit phone number");
		((EditText) edit.findViewById(R.id.editPhone)).setText("5550004444");
		String typed = ((EditText) edit.findViewById(R.id.editPhone)).getText().toString();
		((CheckBox) edit.findViewById(R.id.chkText)).setChecked(false);
		press(edit, AlertDialog.BUTTON_POSITIVE);
		await(() -> ("Phone number: " + typed + " updated successfuly.").equals(ShadowToast.getTextOfLatestToast()));
		// Unchecking the text box must reach the server as text false.
		assertFalse(serverPhone(typed).get("text").getAsBoolean());

		phoneRow(profile, typed).performClick();
		// From the edit dialog the negative button leads to the delete confirmation, where the
		// negative button deletes.
		press(awaitDialog("Edit phone number"), AlertDialog.BUTTON_NEGATIVE);
		confirmDelete(profile, AlertDialog.BUTTON_NEGATIVE);
		// Deletion must show both on the server and in the list.
		await(() -> serverPhone(typed) == null && phoneRow(profile, typed) == null);
	}

	@Test
	public void anUnverifiedPhoneIsVerifiedOrDeletedFromItsEditIcon() throws Exception {
		ProfileActivity profile = openProfile(true);
		// For an unverified phone the edit icon opens verification instead of the edit dialog.
		phoneRow(profile, "5550002222").findViewById(R.id.editbutton).performClick();
		press(awaitDialog("Verify phone number"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog calling = awaitDialog("Calling...");
		await(() -> serverPhone("5550002222").get("verified").getAsBoolean());
		press(calling, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Phone number verified successfully.", ShadowToast.getTextOfLatestToast());
		await(() -> text(phoneRow(profile, "5550002222"), R.id.phone).equals("5550002222"));

		addPhone("5550005555");
		// The phone was added behind the app's back, so the list is reloaded from the server to
		// show it.
		profile.getUserPhones();
		await(() -> phoneRow(profile, "5550005555") != null);
		phoneRow(profile, "5550005555").findViewById(R.id.editbutton).performClick();
		press(awaitDialog("Verify phone number"), AlertDialog.BUTTON_NEGATIVE);
		// From the verify dialog the negative button leads to the delete confirmation, where the
		// positive button deletes.
		confirmDelete(profile, AlertDialog.BUTTON_POSITIVE);
		await(() -> serverPhone("5550005555") == null && phoneRow(profile, "5550005555") == null);
		assertNull(serverPhone("5550005555"));
	}
}
