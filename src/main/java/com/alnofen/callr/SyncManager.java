/*
 * Wraps the Retrofit client and the Android screens around it. The constructor builds the REST
 * adapter and puts the context, preferences, dialog builder and progress dialog in static fields
 * that every later call shares. Most request methods first check connectivity, show the progress
 * dialog and send the token kept under services_token in preferences. Their callbacks store
 * results in static fields, ask the current activity to redraw or start another activity. Login,
 * registration and one-time login write that token; the ignoreProgressBar flag lets a flow keep
 * the dialog hidden until syncCallr clears it.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.alnofen.callr.model.Account;
import com.alnofen.callr.model.CallrCalendar;
import com.alnofen.callr.model.CallrDashboard;
import com.alnofen.callr.model.CallrEvent;
import com.alnofen.callr.model.CallrLogin;
import com.alnofen.callr.model.CallrUser;
import com.alnofen.callr.model.CallrUserPassword;
import com.alnofen.callr.model.Email;
import com.alnofen.callr.model.OneTimeLogin;
import com.alnofen.callr.model.Phone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class SyncManager {

	 /**
	  * Read once at class load from the callr.endpoint system property, falling back to the
	  * built-in base URL when the property is unset; every adapter the constructor builds uses it.
	  */
	 public static final String ENDPOINT = System.getProperty("callr.endpoint", "https://api.sync-service.example");
	
	/**
	 * showProgressBar dereferences this with no null check, so a SyncManager must have been
	 * constructed before any request method runs.
	 */
	public static ProgressDialog progressDialog;
	private static RestAdapter restAdapter;
	private static CallrAPI callrAPI;
	/**
	 * These statics are shared by all instances; each constructor call overwrites context,
	 * preferences, builder, input manager, dialog and API, so callbacks from an earlier request
	 * act on the most recently constructed activity.
	 */
	private static Context context;
	private static CallrDashboard dashboard;
	private static List<CallrEvent> callrEventsList;
	private static SharedPreferences preferences;
	/**
	 * Set by updateEvent, updateUser, updatePassword and processOneTimeLogin, and cleared only in
	 * syncCallr.
	 */
	public static boolean ignoreProgressBar = false;
	/**
	 * Read by addPhone on success: true shows an immediate verify dialog, false moves on to the
	 * verify screen or calendar selection.
	 */
	public static boolean additionalPhone = false;
	private static AlertDialog.Builder builder;
	private static InputMethodManager inputManager; 
	private static CallrUser callrUser, registeredUser;
	private static List<Phone>callrUserPhones;
	private static Phone userPhone;
	public static boolean oneTimeLoginSet = false;
	/**
	 * Holds the last error body parsed in addPhone's failure path.
	 */
	private static JSONArray errorArray;

	/**
	 * Returns whatever getEvents last stored, which is null until the first successful fetch.
	 */
	static List<CallrEvent> getCallrEventsList() {
		return callrEventsList;
	}
	
	/**
	 * The context must be an Activity, because the load and refresh helpers cast it; it becomes
	 * the shared context for every static method here.
	 */
	SyncManager(Context context) {
		
		this.context = context;

		this.preferences = context.getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE);
		this.builder = new AlertDialog.Builder(context);
		this.inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		progressDialog = new ProgressDialog(context);


		// Masks the debuggable bit out of the application flags, so only debug builds get FULL
		// request and response logging.
		boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		restAdapter = new RestAdapter.Builder().
				setEndpoint(ENDPOINT).
				setErrorHandler(new CallrErrorHandler()).
				setLogLevel(debuggable ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).
				build();

		// Every request below goes through this one generated interface instance.
		callrAPI = restAdapter.create(CallrAPI.class);

	}
	


	/**
	 * Does not check connectivity first. On success the returned token is saved as the session,
	 * the user is greeted and the current activity is replaced by MainActivity; any failure shows
	 * the wrong-credentials dialog whatever its cause.
	 */
	public void loginUser(CallrLogin callrLogin) {

		showProgressBar(true);
		
		
		callrAPI.loginuser(callrLogin,new Callback<CallrUser>() {
			@Override
			public void success(CallrUser callrUser, Response arg1) {
			
				showProgressBar(false);
				
				String  token = callrUser.getToken();
				
				///create session
				preferences.edit().putString("services_token",token).apply();
				
				greet(callrUser);
				loadMainActivity();
			}

			@Override
			public void failure(RetrofitError retrofitError) {
				
				showProgressBar(false);
				loginFailed();
			}

		});

	}
	
	/**
	 * Sends the device calendars from fetchCals with the stored token, showing no progress dialog
	 * and refreshing no screen.
	 */
	public static void pushEvents() {
		
		List<CallrCalendar> cal = fetchCals();
		
		callrAPI.postEvents(preferences.getString("services_token", ""),cal , new Callback<ArrayList<Boolean>>() {
			
			
			public void success(ArrayList<Boolean> response, Response arg1) {

				// get(0) throws if the server returns an empty list.
				boolean success = response.get(0);
				

			}
			
			@Override
			public void failure(RetrofitError error) {
				error.getMessage();
				
			}
		});
		

	}
	
	///Pushes the client's calendar events, then fetches events from the server
	public static void syncCallr() {
		
		// Both calls only queue asynchronous requests, so the fetch is not held back until the
		// push has returned.
		pushEvents();
		
		getEvents();
		// Cleared after getEvents has already called showProgressBar(true), so while the flag was
		// set that call hid the dialog; the callbacks' later hide calls behave the same either
		// way.
		ignoreProgressBar = false;
	}
	///Pushes to the server the calendar events as stored on the client
	public void postEvents(final boolean showprogress) {
		
		// Passing false hides the dialog up front, and the callbacks then leave it as it is; on
		// success MainActivity is asked to request its data again.
		showProgressBar(showprogress);
		
		List<CallrCalendar> cal = fetchCals();
		
		callrAPI.postEvents(preferences.getString("services_token", ""),cal , new Callback<ArrayList<Boolean>>() {
			
			
			public void success(ArrayList<Boolean> response, Response arg1) {

				refreshView();
				
				if(showprogress) {
					showProgressBar(!showprogress);
				}
				

			}
			
			@Override
			public void failure(RetrofitError error) {
				
					
					if(showprogress) {
						showProgressBar(!showprogress);
					}
				
				
			}
		});
		

	}

	/**
	 * Stores both token and email so the new account counts as logged in, then opens
	 * PhoneAddActivity on top of the current screen. Errors show the RetrofitError message in a
	 * dialog.
	 */
	public CallrUser registerAccount(Account account){
		
		showProgressBar(true);

		callrAPI.registerAccount(account, new Callback<CallrUser>() {

			@Override
			public void success(CallrUser callrUser, Response response) {
				
				showProgressBar(false);
				
				registeredUser = callrUser;
				
				preferences.edit().putString("services_token",registeredUser.getToken()).apply();
				preferences.edit().putString("user_email",	  registeredUser.getEmail()).apply();
				loadPhoneAddActivity();
			}
			
			@Override
			public void failure(RetrofitError error) {
				
				showProgressBar(false);
				
				// A fresh builder per dialog, since the shared one may still carry settings from
				// an earlier dialog.
				builder = new AlertDialog.Builder(context);
				builder.setTitle("Oops! There was an error");
				builder.setIcon(R.drawable.ic_action_edit);
				builder.setMessage(error.getMessage());
				builder.setCancelable(true);
				builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {

					}
				});

				builder.create();

				builder.show();
				
			}
		});
		
		return registeredUser;

	}
	
	protected void greet(CallrUser callrUser){
		
		CharSequence greetText = "Welcome " + callrUser.getEmail();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, greetText,	duration);
		toast.show();
	}

	///
	///Phone Methods
	///
	
	///Update phone
	public boolean updatePhone(Phone phone) {

		boolean result;

		// Assigns and tests in one step: returns false when offline (isOnline has already shown a
		// toast) and true once the request is queued, before the server answers.
		if(result = isOnline(context)) {

			showProgressBar(true);

			// The id goes in the path and the whole Phone in the body; the success toast shows the
			// number the server sent back.
			callrAPI.updatePhone(phone.getId(),preferences.getString("services_token", ""), phone, new Callback<Phone>() {
				@Override
				public void success(Phone callrphone, Response arg1) {
					
					showProgressBar(false);

					String text = "Phone number: " + callrphone.getNumber() + " updated successfuly.";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();

				}

				@Override
				public void failure(RetrofitError retrofitError) {

					showProgressBar(false);
					String text = "Error: " + retrofitError.getMessage();
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				}
			});
		}
		
		
		return result;

	}	
	
	
	/**
	 * Reads the device calendars through CalendarFetch using the shared context.
	 */
	public static List<CallrCalendar> fetchCals() {
		
		return CalendarFetch.fetchCalendar(context);
		
	}
	
	/**
	 * Counts a connecting network as online. With no active network it shows the connection toast
	 * itself, so callers that return early show nothing more.
	 */
	public static boolean isOnline(Context mContext) {
		
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {

			result = true;
		} 
		else {
			CharSequence text = "Could not connect to Callr service. Check your connection and try again.";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(mContext, text,	duration);
			toast.show();
		}
		return result;
	}
	
	
	///Delete phone
	public boolean deletePhone(Phone phone) {

		if(isOnline(context)) {
			showProgressBar(true);

			// Captured now because the delete response holds only booleans, so the success toast
			// cannot get the number from it.
			final String number = phone.getNumber();
			callrAPI.deletePhone(phone.getId(),preferences.getString("services_token", ""), new Callback<ArrayList<Boolean>>() {
				@Override
				public void success(ArrayList<Boolean> success, Response arg1) {
					showProgressBar(false);
					
					// Casts the context to ProfileActivity, so deletion has to start from that
					// screen.
					refreshProfileView();

					String text = "Phone number: " + number + " deleted successfully.";
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();

				}

				@Override
				public void failure(RetrofitError retrofitError) {

					showProgressBar(false);
					String text = "Error: " + retrofitError.getMessage();
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				}
			});
		}
		
		return true;

	}		
	
	public boolean addPhone(Phone phone) {

		if (isOnline(context)) {

			showProgressBar(true);

			callrAPI.addPhone(preferences.getString("services_token", ""), phone, new Callback<Phone>() {

				public void success(final Phone callrphone,Response arg1) {

					showProgressBar(false);

					if(additionalPhone == true) {	///create dialog and verify immediately
						
						builder = new AlertDialog.Builder(context);
						builder.setTitle("Verify phone number");
						builder.setIcon(R.drawable.ic_action_call);
						builder.setMessage("Let's make sure you can receive calls at " + callrphone.getNumber() );
						builder.setCancelable(true);
						builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {

							}
						});
						builder.setPositiveButton("Call to verify",new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,int which) {
								
								// Queues the verification call and at once shows the follow-up
								// dialog, without waiting for the request to return.
								verifyPhone(callrphone.getId());
								
								///replaces the shared builder with the calling dialog
								builder = new AlertDialog.Builder(context);
								builder.setTitle("Calling...");
								builder.setIcon(R.drawable.ic_action_call);
								builder.setMessage("Callr is calling " + callrphone.getNumber() + " Click the button below after you've verified this number. ");
								builder.setCancelable(true);
								builder.setPositiveButton("I did it!",new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,int which) {
										
										// Reloads user and phones in ProfileActivity so the newly
										// verified state is shown.
										refreshProfileView();

									}
								});

								builder.create();

								builder.show();
				
							}
						});

						builder.create();

						builder.show();
						
					} else {
						
						/// go onto the verification page
						

						if(callrphone.getVerified() == false) {
	
							// An unverified number goes to the verify screen with its id and
							// number; a verified one skips straight to calendar selection.
							loadVerifyActivity(callrphone);
	
						} else  {
							loadCalendarSelectActivity();
						}
					}

				}

				@Override
				public void failure(RetrofitError retrofitError) {

					showProgressBar(false);

					// Starts from the error message and is replaced by the raw response body when
					// one is present.
					String json = retrofitError.getMessage();

					///network errors carry no response body
					if (retrofitError.getResponse() != null && retrofitError.getResponse().getBody() instanceof TypedByteArray) {
						TypedByteArray response =  (TypedByteArray) retrofitError.getResponse().getBody();
						
						// Decodes the body with the platform default charset.
						json = new String(response.getBytes());
					}
					
					
					try {
						// The body is read as a JSON array of messages and only the first is
						// shown, so a body of ["x"] gives the toast Could not add number: x. If
						// parsing fails the stack trace is printed and json keeps the raw body or
						// message.
						SyncManager.errorArray = new JSONArray(json);
						json = SyncManager.errorArray.getString(0);
					} catch (JSONException e) {
						
						e.printStackTrace();
					}
	
					String text = "Could not add number: " + json;
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				}
			});
		}
		
		return true;

	}


	/**
	 * Runs on the UI thread through runOnUiThread; the context must be a ProfileActivity or the
	 * casts throw ClassCastException.
	 */
	public static void refreshProfileView() {
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {

				((ProfileActivity) context).fetchUser();
				((ProfileActivity) context).getUserPhones();
				
				((ProfileActivity) context).updateDisplay();
				
			}
		});
	}
	
	/**
	 * The context must be a MainActivity; it is asked to request its data again.
	 */
	public static void refreshView() {
		
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {

					((MainActivity) context).requestData();
				
			}
		});
	}

	/**
	 * Makes MainActivity reload its events, which can be the list getEvents just stored, and
	 * redraw.
	 */
	public static void refreshEventsList() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				
				((MainActivity) context).getEvents();
				((MainActivity) context).updateDisplay();
			}
		});
	}

	/**
	 * Copies the static callrUser into MainActivity's field before that activity rebuilds its
	 * profile section.
	 */
	public static void refreshUser() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				
				((MainActivity) context).callrUser = callrUser;
				((MainActivity) context).prepareUserProfile();
				
			}
		});
	}
	
	/**
	 * Hands the stored phone list to MainActivity, then rebuilds the list and the add button.
	 */
	public static void refreshUserPhones() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				
				((MainActivity) context).callrUserPhones = callrUserPhones;
				((MainActivity) context).preparePhoneNumberList();
				((MainActivity) context).preparePhoneAddButton();
				
			}
		});
	}


	/**
	 * Shows no progress dialog and does nothing on success; only failures are reported, by toast.
	 */
	public static void verifyPhone(int phoneId) {

		if(isOnline(context)) {


			callrAPI.verifyPhone(phoneId, preferences.getString("services_token", ""), new Callback<ArrayList<Boolean>>() {
				public void success(ArrayList<Boolean> success, Response arg1) {

				}
				@Override
				public void failure(RetrofitError retrofitError) {
					
					String text = "Could not verify number: " + retrofitError.getMessage();
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				}

			});
		}
	} 
	
	/**
	 * Stores the fetched phone in userPhone; on failure userPhone keeps its earlier value.
	 */
	public static void getUserPhone(int phoneId) {
		
		if(isOnline(context)) {
			
			
			callrAPI.getUserPhone(phoneId, preferences.getString("services_token", ""), new Callback<Phone>() {
				public void success(Phone success, Response arg1) {

					userPhone = success;
				}
				@Override
				public void failure(RetrofitError error) {
				
				}

			});
		}
		
	}

	///
	///Password reminder
	///
	
	public void requestNewPassword(final Email email) {

		if (isOnline(context)) {

			showProgressBar(true);
			
			callrAPI.requestNewPassword(email, new Callback<ArrayList<Boolean>>() {

				public void success(ArrayList<Boolean> status, Response arg1) {

					showProgressBar(false);

					// get(0) throws on an empty list, and unboxing throws on a null element. When
					// the value is false the user is told the instructions could not be sent.
					if(status.get(0) == true) {
						///show dialog
						builder = new AlertDialog.Builder(context);
						builder.setTitle("Password reset ");
						builder.setMessage("Further instructions have been sent to " + email.getEmail());
						builder.setCancelable(true);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								// OK finishes this screen and opens LoginActivity.
								loadLoginActivity();
							}
						});

						builder.create();
						
						
						builder.show();
						
						

					} else {
						String text = "Could not send instructions to " + email.getEmail();
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(context, text,	duration);
						toast.show();
					}
				}

				@Override
				public void failure(RetrofitError error) {
					
					// Failure only hides the dialog and shows no message.
					showProgressBar(false);
					
				}
			});
		}
	}	
	
	
	
	
	
	
	
	////
	///Helper methods
	/// 
	
	private void loadForgotPasswordActivity() {
		// Finishes the current activity before starting the next so Back does not return to it;
		// the login, main and verify loaders follow the same pattern.
		Intent mainIntent = new Intent(context, ForgotPasswordActivity.class);
		((Activity) context).finish();
		context.startActivity(mainIntent);
	}


	private void loadLoginActivity() {
		Intent mainIntent = new Intent(context, LoginActivity.class);
		((Activity) context).finish();
		context.startActivity(mainIntent);	
	}

	/**
	 * Unlike the other loaders this keeps the current activity on the back stack.
	 */
	public void loadPhoneAddActivity() {
		Intent mainIntent = new Intent(context, PhoneAddActivity.class);
		context.startActivity(mainIntent);	
	}

	public static void loadMainActivity() {
		Intent mainIntent = new Intent(context, MainActivity.class);
		((Activity) context).finish();
		context.startActivity(mainIntent);	
	}
	
	
	public static void loadCalendarSelectActivity() {
		
		// Started for result with request code 0, so the activity in context gets onActivityResult
		// when settings close.
		Intent syncintent = new Intent(context, SettingsActivity.class);
		
		 int requestcode = 0;


		 ((Activity) context).startActivityForResult(syncintent, requestcode);
	}
	
	private void loadVerifyActivity(Phone phone) {
		
		Intent mainIntent = new Intent(context, VerifyPhoneActivity.class);
		// The PhoneID and PhoneNumber keys must match what VerifyPhoneActivity reads.
		mainIntent.putExtra("PhoneID", phone.getId());
		mainIntent.putExtra("PhoneNumber", phone.getNumber());
		((Activity) context).finish();
		context.startActivity(mainIntent);
		
		
	}
	
	/**
	 * While ignoreProgressBar is true every call hides the dialog, even show(true); only syncCallr
	 * clears the flag again.
	 */
	public static void showProgressBar(boolean show){

		if(ignoreProgressBar == true) {
			show = false;
		}

		// The dialog is restyled on every call before it is shown or hidden; hide keeps the same
		// instance so it can be shown again.
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		progressDialog.setMessage("Loading ...");
		progressDialog.setProgressStyle(3);
		progressDialog.setIndeterminate(true);
		
		if(show){
			progressDialog.show();
		} else {
			progressDialog.hide();    	  
		}

	}
	
	private void loginFailed() {
		new AlertDialog.Builder(context)
		.setTitle("Login attempt faild.")
		.setIcon(R.drawable.ic_action_warning)
		.setMessage("Wrong username and or password. Please try again.")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showProgressBar(false);
			}
		})
		.show();
	}
	

	
	///Get user dashboard
	public CallrDashboard getDashboard() {
		
		// Returns the dashboard stored by an earlier completed request, or null before any; the
		// new one reaches the field only when the callback runs.
		if (isOnline(context)) {

			showProgressBar(true);
			
			
			callrAPI.getDashboard(preferences.getString("services_token", ""), new Callback<CallrDashboard>() {
				
				
				public void success(CallrDashboard callrDashboard, Response arg1) {

					showProgressBar(false);
					dashboard = callrDashboard;

				}

				@Override
				public void failure(RetrofitError retrofitError) {
					showProgressBar(false);
					retrofitError.getMessage();
				}
			});
		}
		
		return dashboard;

	}
	
	///Get user events
		public static void getEvents() {
			
			// Static so syncCallr and updateEvent can call it.
			if (isOnline(context)) {

				showProgressBar(true);

			
				callrAPI.getEvents(preferences.getString("services_token", ""), new Callback<List<CallrEvent>>() {

					public void success(List<CallrEvent> callrEvents, Response arg1) {
						
						// Replaces the shared list; refreshEventsList then makes MainActivity read
						// it again.
						callrEventsList =  callrEvents;
						
						refreshEventsList();
						showProgressBar(false);
						
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						retrofitError.getMessage();
						showProgressBar(false);
						
					}
				});
			}
		}
		
	///Get user profile
	public void getUser() {

		if (isOnline(context)) {

			showProgressBar(true);
			
			callrAPI.getUser(preferences.getString("services_token", ""), new Callback<CallrUser>() {
				@Override
				public void success(CallrUser user, Response arg1) {

					if(user != null) {

						// Stored statically so refreshUser can hand it to MainActivity on the UI
						// thread.
						callrUser = user;
						refreshUser();
						showProgressBar(false);
					}
				}

				@Override
				public void failure(RetrofitError retrofitError) {

					showProgressBar(false);
				}
			});
		}


	}

	///Get user phones
	public void getUserPhones() {

		if (isOnline(context)) {

			showProgressBar(true);

			callrAPI.getUserPhones(preferences.getString("services_token", ""), new Callback<List<Phone>>() {
				
				public void success(List<Phone> callrphones, Response arg1) {

					if(callrphones != null) {

						callrUserPhones =  callrphones;
						refreshUserPhones();
						showProgressBar(false);
					}

				}

				@Override
				public void failure(RetrofitError retrofitError) {

					showProgressBar(false);
					
				}
			});
		}


	}
	
	///Update a calendar event
	public void updateEvent(CallrEvent callrEvent) {
	
		if (isOnline(context)) {

			// Sets the flag without showing the dialog, so the getEvents that follows success
			// keeps the dialog hidden until syncCallr clears the flag.
			ignoreProgressBar = true;
			
			callrAPI.updateEvent(callrEvent.getId(), preferences.getString("services_token", ""), callrEvent, new Callback<CallrEvent>() {

				public void success(CallrEvent success, Response arg1) {
					
					String text = success.getTitle() + " updated.";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				
					getEvents();
					
				}

				@Override
				public void failure(RetrofitError error) {
					
					String text = "Sorry, could not update event due to: " + error.getMessage();
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				}
			});
		}
		
	}	
	
	///Update callr user profile
	public void updateUser(CallrUser callrUser) {

		if (isOnline(context)) {

			showProgressBar(true);

			// Set after the dialog is shown, so this call shows it and the callbacks' later calls
			// hide it.
			ignoreProgressBar = true;
			
			callrAPI.updateUser(preferences.getString("services_token", ""), callrUser, new Callback<CallrUser>() {

				public void success(CallrUser success, Response arg1) {
					
					refreshProfileView();
					
					String text = "Profile updated successfully ";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				
					showProgressBar(false);
					
				}

				@Override
				public void failure(RetrofitError error) {
					
					showProgressBar(false);
					
					String text = "Sorry, could not update profile: " + error.getMessage();
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				}
			});
		}
		
	}
	
	///update password
	public void updatePassword(CallrUserPassword callrUserPassword) {

		
		if (isOnline(context)) {

			showProgressBar(true);

			ignoreProgressBar = true;
			
			callrAPI.updatePassword(preferences.getString("services_token", ""), callrUserPassword, new Callback<CallrUser>() {

				public void success(CallrUser success, Response arg1) {
				
					// Success finishes the current screen and opens MainActivity; failure instead
					// returns to ForgotPasswordActivity.
					loadMainActivity();
					
					String text = "Password reset successful!";
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				
					showProgressBar(false);
					
				}

				@Override
				public void failure(RetrofitError error) {

					showProgressBar(false);
					loadForgotPasswordActivity();
					
					String text = "Sorry, could not update profile: " + error.getMessage();
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
				}
			});
		}
		
	}
	
	///One time login Request
	public void processOneTimeLogin(OneTimeLogin oneTimeLogin , final CallrUserPassword password) {

		if (isOnline(context)) {

			showProgressBar(true);

			ignoreProgressBar = true;
			
			// Two steps: the one-time login is exchanged for a token saved as the session, then
			// updatePassword sends the new password under it. Because the flag is already set,
			// updatePassword's showProgressBar(true) becomes a hide.
			callrAPI.resetPassword(oneTimeLogin, new Callback<CallrUser>() {

				public void success( CallrUser callrUser, Response arg1) {
				
					String  token = callrUser.getToken();
					
					preferences.edit().putString("services_token",token).apply();
					
					updatePassword(password);
					
				}

				@Override
				public void failure(RetrofitError error) {

					String text = "Sorry, could process one time login: " + error.getMessage();
					int duration = Toast.LENGTH_LONG;
					Toast toast = Toast.makeText(context, text,	duration);
					toast.show();
					loadForgotPasswordActivity();
					showProgressBar(false);
				}
			});
		}
		
	}
	
	
	
}
