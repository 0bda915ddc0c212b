/*
 * Tests the sign-in, registration, phone, password-reset and error-handling flows end to end. Each
 * test starts activities under Robolectric and drives them by setting field text and clicking
 * views. It then checks the next started activity, the dialogs, toasts and stored preferences, and
 * the server state read through api. Each account gets a fresh random email, so one test's account
 * does not collide with another's. Server answers are awaited rather than assumed to have arrived.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alnofen.callr.model.CallrUser;
import com.alnofen.callr.model.CallrUserPassword;
import com.alnofen.callr.model.OneTimeLogin;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends CallrTestBase {

	/**
	 * A random UUID makes each address new, so account creation does not meet an email another
	 * test already registered.
	 */
	private static String newEmail() {
		return UUID.randomUUID() + "@example.com";
	}

	private static JsonObject account(String email, String password) throws Exception {
		return api("POST", "/accounts", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").getAsJsonObject();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private static String started(Intent intent) {
		return intent.getComponent().getClassName();
	}

	/**
	 * A refused sign-in answers with something other than a JSON object, so this gives false for a
	 * wrong password.
	 */
	private static boolean signsIn(String email, String password) throws Exception {
		return api("POST", "/accounts/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")
				.isJsonObject();
	}

	@Test
	public void splashOpensSignInWithoutATokenAndTheMainScreenWithOne() {
		SplashActivity splash = start(SplashActivity.class, null);
		// At 1900 ms into the splash nothing has started; 100 ms more, 2000 in all, brings the
		// sign-in screen, so the delay is checked from both sides.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(LoginActivity.class.getName(), started(shadowOf(splash).getNextStartedActivity()));
		assertTrue(splash.isFinishing());

		// With a services_token stored, the same splash goes to the main screen instead, so the
		// token's presence decides the screen.
		app().getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE).edit().putString("services_token", "t").commit();
		splash = start(SplashActivity.class, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainActivity.class.getName(), started(shadowOf(splash).getNextStartedActivity()));
	}

	@Test
	public void signInWithTheRightPasswordOpensTheMainScreenAndAWrongOneIsRefused() throws Exception {
		String email = newEmail();
		account(email, "secret1");
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtLoginEmail, email);
		type(login, R.id.txtLoginPassword, "wrong12");
		login.findViewById(R.id.sign_in_button).performClick();
		// The refusal shows a dialog and stores no token, and the same screen stays open for the
		// next try below.
		awaitDialog("Login attempt faild.");
		assertEquals("", token());

		type(login, R.id.txtLoginPassword, "secret1");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(MainActivity.class.getName(), started(awaitNext(login)));
		// On success the welcome toast names the email and a token is kept for later requests.
		assertEquals("Welcome " + email, ShadowToast.getTextOfLatestToast());
		assertFalse(token().isEmpty());
	}

	@Test
	public void signInLinksToRegistrationAndForgotPassword() {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.txtRegister).performClick();
		assertEquals(RegisterActivity.class.getName(), started(shadowOf(login).getNextStartedActivity()));
		// A new sign-in screen is needed for the second link, since loadActivity finishes the
		// first one.
		login = start(LoginActivity.class, null);
		login.findViewById(R.id.txtForgotPassword).performClick();
		assertEquals(ForgotPasswordActivity.class.getName(), started(shadowOf(login).getNextStartedActivity()));
	}

	@Test
	public void registrationStoresTheSessionAndOpensPhoneAddATakenEmailShowsTheError() throws Exception {
		String email = newEmail();
		RegisterActivity register = start(RegisterActivity.class, null);
		type(register, R.id.txtRegEmail, email);
		type(register, R.id.txtRegPassword, "secret1");
		register.findViewById(R.id.register_button).performClick();
		// Registration opens the phone screen and keeps the email in preferences; signing in with
		// the same pair afterwards shows the account exists on the server.
		assertEquals(PhoneAddActivity.class.getName(), started(awaitNext(register)));
		assertEquals(email, app().getSharedPreferences("com.alnofen.com", 0).getString("user_email", null));
		LoginActivity login = start(LoginActivity.class, null);
		type(login, R.id.txtLoginEmail, email);
		type(login, R.id.txtLoginPassword, "secret1");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(MainActivity.class.getName(), started(awaitNext(login)));

		register = start(RegisterActivity.class, null);
		type(register, R.id.txtRegEmail, email);
		type(register, R.id.txtRegPassword, "secret1");
		register.findViewById(R.id.register_button).performClick();
		// Registering the same email again shows the error dialog and starts no activity.
		awaitDialog("Oops! There was an error");
		assertNull(shadowOf(register).getNextStartedActivity());

		register.findViewById(R.id.have_account).performClick();
		assertEquals(LoginActivity.class.getName(), started(shadowOf(register).getNextStartedActivity()));
	}

	@Test
	public void eachFormRefusesBadInputWithoutARequest() {
		LoginActivity login = start(LoginActivity.class, null);
		// With both fields empty both errors show at once, because attemptLogin checks every field
		// before deciding; the progress dialog not showing means no request went out.
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.txtLoginEmail)).getError().toString());
		assertEquals(login.getString(R.string.error_invalid_password), ((EditText) login.findViewById(R.id.txtLoginPassword)).getError().toString());
		assertFalse(SyncManager.progressDialog.isShowing());

		RegisterActivity register = start(RegisterActivity.class, null);
		type(register, R.id.txtRegEmail, "not a username");
		// Five characters fail the password check, while the seven-character passwords used
		// elsewhere in these tests pass it.
		type(register, R.id.txtRegPassword, "abcde");
		register.findViewById(R.id.register_button).performClick();
		assertEquals(register.getString(R.string.error_invalid_email), ((EditText) register.findViewById(R.id.txtRegEmail)).getError().toString());
		assertEquals(register.getString(R.string.error_invalid_password), ((EditText) register.findViewById(R.id.txtRegPassword)).getError().toString());
		assertFalse(SyncManager.progressDialog.isShowing());

		PhoneAddActivity phoneAdd = start(PhoneAddActivity.class, null);
		type(phoneAdd, R.id.txtPhoneAdd, "call me");
		phoneAdd.findViewById(R.id.continue_button).performClick();
		assertEquals(phoneAdd.getString(R.string.error_invalid_phone), ((EditText) phoneAdd.findViewById(R.id.txtPhoneAdd)).getError().toString());

		ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
		type(forgot, R.id.email_reset, "nobody at all");
		forgot.findViewById(R.id.email_request_password_button).performClick();
		assertEquals(forgot.getString(R.string.error_invalid_email), ((EditText) forgot.findViewById(R.id.email_reset)).getError().toString());
		assertFalse(SyncManager.progressDialog.isShowing());

		// ResetActivity is started as a tapped link would start it, with a VIEW intent; only the
		// password check matters here.
		ResetActivity reset = start(ResetActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://x/reset/1/2/3")));
		type(reset, R.id.txtnewpassword, "abcde");
		reset.findViewById(R.id.set_new_password_button).performClick();
		assertEquals(reset.getString(R.string.error_invalid_password), ((EditText) reset.findViewById(R.id.txtnewpassword)).getError().toString());
		assertFalse(SyncManager.progressDialog.isShowing());
	}

	@Test
	public void firstPhoneOpensVerificationAndARefusedNumberShowsTheServersMessage() throws Exception {
		signedInUser();
		PhoneAddActivity phoneAdd = start(PhoneAddActivity.class, null);
		type(phoneAdd, R.id.txtPhoneAdd, "5551234567");
		phoneAdd.findViewById(R.id.continue_button).performClick();
		Intent verify = awaitNext(phoneAdd);
		assertEquals(VerifyPhoneActivity.class.getName(), started(verify));
		// The number is read back from the field, and that text is what the extra and the server's
		// later message must carry.
		String number = ((EditText) phoneAdd.findViewById(R.id.txtPhoneAdd)).getText().toString();
		assertEquals(number, verify.getStringExtra("PhoneNumber"));
		// PhoneID must equal the id the server gave the account's first phone.
		assertEquals(api("GET", "/phones?services_token=" + token(), null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt(),
				verify.getIntExtra("PhoneID", 0));

		// Adding the same number again is refused by the server, and its message reaches the user
		// in a toast.
		phoneAdd = start(PhoneAddActivity.class, null);
		type(phoneAdd, R.id.txtPhoneAdd, "5551234567");
		phoneAdd.findViewById(R.id.continue_button).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("Could not add number: The number " + number + " is already listed.", ShadowToast.getTextOfLatestToast());
		// Called directly, loadVerifyPhoneActivity opens verification without a new number being
		// added.
		phoneAdd.loadVerifyPhoneActivity();
		assertEquals(VerifyPhoneActivity.class.getName(), started(shadowOf(phoneAdd).getNextStartedActivity()));
	}

	@Test
	public void verificationCallsThePhoneThenOpensTheMainScreenAndCalendars() throws Exception {
		signedInUser();
		// The phone is created straight on the server, so verification starts with a known id and
		// number in the intent.
		final int id = api("POST", "/phones?services_token=" + token(), "{\"number\":\"5550001111\"}").getAsJsonObject().get("id").getAsInt();
		Intent intent = new Intent().putExtra("PhoneID", id).putExtra("PhoneNumber", "5550001111");
		VerifyPhoneActivity verify = start(VerifyPhoneActivity.class, intent);
		assertEquals("5550001111", ((TextView) verify.findViewById(R.id.txtVerifyPhoneNumber)).getText().toString());
		verify.findViewById(R.id.callme_button).performClick();
		AlertDialog calling = awaitDialog("Calling...");
		// The server marks the phone verified while the Calling dialog is open, and only then is
		// OK pressed.
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return api("GET", "/phones/" + id + "?services_token=" + token(), null).getAsJsonObject().get("verified").getAsBoolean();
			}
		});
		press(calling, AlertDialog.BUTTON_POSITIVE);
		// Robolectric hands the started activities back last first.
		assertEquals(SettingsActivity.class.getName(), started(shadowOf(verify).getNextStartedActivity()));
		assertEquals(MainActivity.class.getName(), started(shadowOf(verify).getNextStartedActivity()));
	}

	@Test
	public void forgotPasswordSendsTheLinkAndReturnsToSignIn() throws Exception {
		String email = newEmail();
		account(email, "secret1");
		ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
		type(forgot, R.id.email_reset, email);
		forgot.findViewById(R.id.email_request_password_button).performClick();
		// The dialog title has a trailing space and is matched as shown.
		AlertDialog sent = awaitDialog("Password reset ");
		assertEquals("Further instructions have been sent to " + email, shadowOf(sent).getMessage().toString());
		// The server recorded a reset link for the account.
		assertTrue(server.lastResetLink() != null);
		press(sent, AlertDialog.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), started(shadowOf(forgot).getNextStartedActivity()));

		forgot = start(ForgotPasswordActivity.class, null);
		forgot.findViewById(R.id.iremember).performClick();
		assertEquals(LoginActivity.class.getName(), started(shadowOf(forgot).getNextStartedActivity()));

		// An email the server refuses: the loading dialog goes and the user is told.
		String unknown = newEmail();
		forgot = start(ForgotPasswordActivity.class, null);
		type(forgot, R.id.email_reset, unknown);
		forgot.findViewById(R.id.email_request_password_button).performClick();
		await(() -> ("Could not send instructions to " + unknown).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(SyncManager.progressDialog.isShowing());
	}

	@Test
	public void offlineProfileAndPasswordUpdatesLeaveNoLoadingDialog() {
		LoginActivity login = start(LoginActivity.class, null);
		SyncManager syncManager = new SyncManager(login);
		// With no active network, each call below must return without leaving the progress dialog
		// up.
		shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		syncManager.updateUser(new CallrUser());
		assertFalse(SyncManager.progressDialog.isShowing());
		syncManager.updatePassword(new CallrUserPassword());
		assertFalse(SyncManager.progressDialog.isShowing());
		syncManager.processOneTimeLogin(new OneTimeLogin(), new CallrUserPassword());
		assertFalse(SyncManager.progressDialog.isShowing());
	}

	@Test
	public void resetLinkSetsTheNewPasswordAndABadLinkLeadsBackToForgotPassword() throws Exception {
		String email = newEmail();
		account(email, "secret1");
		// A reset link is requested directly from the server. It is then resolved as a browsable
		// VIEW intent through the package manager, so the manifest's intent filter must route such
		// links to ResetActivity.
		api("POST", "/accounts/password", "{\"email\":\"" + email + "\"}");
		String link = server.lastResetLink();

		Intent tapped = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ComponentName target = tapped.resolveActivity(app().getPackageManager());
		ResetActivity reset = (ResetActivity) start(Class.forName(target.getClassName()).asSubclass(Activity.class), tapped);
		type(reset, R.id.txtnewpassword, "newsecret");
		reset.findViewById(R.id.set_new_password_button).performClick();
		// The new password signs the user in and stores a token; afterwards only the new password
		// works.
		assertEquals(MainActivity.class.getName(), started(awaitNext(reset)));
		assertFalse(token().isEmpty());
		assertTrue(signsIn(email, "newsecret"));
		assertFalse(signsIn(email, "secret1"));

		// Changing the link's last character makes it invalid: the user is sent back to ask for a
		// new link, and the password set before stays.
		reset = start(ResetActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link.substring(0, link.length() - 1) + "x")));
		type(reset, R.id.txtnewpassword, "other12");
		reset.findViewById(R.id.set_new_password_button).performClick();
		assertEquals(ForgotPasswordActivity.class.getName(), started(awaitNext(reset)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, could process one time login"));
		assertTrue(signsIn(email, "newsecret"));
	}

	@Test
	public void errorHandlerWrapsOnly401And406() {
		CallrErrorHandler handler = new CallrErrorHandler();
		// 401 and 406 come back wrapped in another throwable that keeps the original error as its
		// cause.
		for (int status : new int[] { 401, 406 }) {
			RetrofitError error = httpError(status);
			Throwable handled = handler.handleError(error);
			assertFalse(handled instanceof RetrofitError);
			assertSame(error, handled.getCause());
		}
		// Any other status, here 400, and network errors pass through as the same object.
		RetrofitError badRequest = httpError(400);
		assertSame(badRequest, handler.handleError(badRequest));
		RetrofitError network = RetrofitError.networkError("http://x", new java.io.IOException("down"));
		assertSame(network, handler.handleError(network));
	}

	/**
	 * Builds an HTTP error with the given status, no headers and a "[]" body.
	 */
	private static RetrofitError httpError(int status) {
		return RetrofitError.httpError("http://x", new Response("http://x", status, "reason",
				java.util.Collections.<retrofit.client.Header>emptyList(), new TypedString("[]")), null, null);
	}
}
