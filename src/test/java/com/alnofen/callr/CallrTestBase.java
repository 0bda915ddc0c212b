/*
 * Gives Robolectric tests of the app one in-process HTTP API server and helpers that drive
 * activities, dialogs and that server. The server starts when the class loads and puts its URL in
 * the callr.endpoint system property, and freshPhone resets per-test state before each test. Async
 * work is waited on by polling: await idles the main looper and rechecks a condition, and
 * awaitNext and awaitDialog are built on it. api calls the server over HttpURLConnection, and
 * signedInUser uses it to register an account and store its token where token() reads it.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alnofen.callr.stubs.ApiServerStub;
import com.alnofen.callr.stubs.CalendarProviderStub;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's classes under Robolectric against the API stand-in, started once in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class CallrTestBase {

	/**
	 * Static, so the server and the accounts it holds outlive single tests; signedInUser therefore
	 * picks a new email each time.
	 */
	static final ApiServerStub server = startServer();

	/**
	 * Port 0 lets the system pick a free port, which url() then reports; a failure is rethrown
	 * unchecked, so the class fails to initialize rather than running without a server.
	 */
	private static ApiServerStub startServer() {
		try {
			ApiServerStub stub = new ApiServerStub(0);
			System.setProperty("callr.endpoint", stub.url());
			return stub;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The phone's calendar provider, empty (a test fills it through the content resolver), and
	 * SyncManager's progress flag as at start, since an event or profile update leaves it set.
	 */
	@Before
	public void freshPhone() {
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarProviderStub.AUTHORITY);
		SyncManager.ignoreProgressBar = false;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static String token() {
		return app().getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE).getString("services_token", "");
	}

	/** Idles the main looper, where retrofit answers, until the condition holds (10 s at most). */
	static void await(Callable<Boolean> condition) throws Exception {
		// Each pass idles the main looper before checking, so posted callbacks run first, then
		// sleeps 5 ms; an exception from the condition ends the wait at once.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out");
	}

	static <T extends Activity> T start(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/**
	 * The one-element array lets the anonymous Callable hand back the intent it took; each
	 * getNextStartedActivity call removes an intent, so the one that ended the wait is the one
	 * returned.
	 */
	static Intent awaitNext(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	/**
	 * Searches from the newest shown dialog back, so a title reused by a later dialog finds the
	 * later one; gives null when no AlertDialog has exactly this title.
	 */
	static AlertDialog dialog(String title) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle()))) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	static AlertDialog awaitDialog(final String title) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return dialog(title) != null && dialog(title).isShowing();
			}
		});
		return dialog(title);
	}

	/**
	 * Idling after the click lets work the click posted, such as opening the next dialog, run
	 * before the caller looks.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the stand-in directly, as a client other than the app. */
	static JsonElement api(String method, String path, String json) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(server.url() + "/v1.0" + path).openConnection();
		con.setRequestMethod(method);
		if (json != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
		}
		// Statuses of 400 and up are read from the error stream, so the server's JSON message
		// arrays parse like a success instead of throwing.
		return new JsonParser().parse(new InputStreamReader(
				con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream(), "UTF-8"));
	}

	/** A new account on the stand-in; its token is stored as the app's session. */
	static JsonObject signedInUser() throws Exception {
		// A random address keeps registration from being refused as taken by an account an earlier
		// test left on the shared server.
		JsonObject user = api("POST", "/accounts", "{\"email\":\"" + UUID.randomUUID() + "@example.com\",\"password\":\"secret1\"}")
				.getAsJsonObject();
		assertNotNull(user.get("token"));
		app().getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE).edit()
				.putString("services_token", user.get("token").getAsString()).commit();
		return user;
	}
}
