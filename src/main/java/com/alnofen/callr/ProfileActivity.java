/*
 * Shows the signed-in user's profile fields and phone numbers and lets each one be edited through
 * dialogs. onCreate reads a CallrUser and a phone list from the launching intent, builds three
 * profile rows, and binds both lists through the inner adapters. Dialog buttons write changes into
 * the shared CallrUser or Phone objects and pass them to SyncManager to update, add, delete or
 * verify. fetchUser and getUserPhones reload from the REST service with the stored services_token
 * and rebind on success. The builder, dialog and input fields are activity state that each newly
 * opened dialog overwrites.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnofen.callr.model.CallrUser;
import com.alnofen.callr.model.Phone;
import com.alnofen.callr.model.ProfileItem;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends Activity {

	/**
	 * Base URL for the REST adapter: the callr.endpoint system property when set, otherwise the
	 * default given here.
	 */
	public static final String ENDPOINT = System.getProperty("callr.endpoint", "https://api.service.example");

	private CallrUser callrUser;
	private ProfileItem profileItem;
	private ListView userProfileList;
	private ListView userPhoneList;
	private Button addPhoneNumber;
	private TextView callsRemaining;
	private EditText userNumber;
	private List<ProfileItem> profileItems;
	private ProfileListAdapter profileAdapter;
	private UserPhoneAdapter userPhoneAdapter;
	private List<CallrUser> users;
	private List<Phone> userPhones;
	private LayoutInflater inflater;
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	private SharedPreferences preferences;
	private Phone userPhone;
	private RestAdapter restAdapter;
	private CallrAPI callrAPI;
	private EditText profileText;
	private CheckBox userCall;
	private CheckBox userText;
	private SyncManager syncManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		syncManager = new SyncManager(this);
		inflater = getLayoutInflater();
		// Both fetch methods read services_token from this file; a missing token is sent as an
		// empty string.
		preferences = getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE);
		// Full HTTP logging, which includes the session token and profile, only in debuggable builds.
		boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		restAdapter = new RestAdapter.Builder().setEndpoint(ENDPOINT)
				.setLogLevel(debuggable ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).build();
		// Retrofit builds the CallrAPI implementation; its Callback methods run asynchronously, so
		// results arrive in success or failure rather than as return values.
		callrAPI = restAdapter.create(CallrAPI.class);

		// The launching intent must carry both extras, because getSerializableExtra returns null
		// for a missing key, and buildProfileItems and updateDisplay dereference these fields.
		callrUser = new CallrUser();
		userPhones = new ArrayList<Phone>();

		callrUser = (CallrUser) getIntent().getSerializableExtra("CallrUser");
		userPhones = (List<Phone>) getIntent().getSerializableExtra(
				"UserPhones");

		callsRemaining = (TextView) findViewById(R.id.txtCallsRemaining);
		userProfileList = (ListView) findViewById(R.id.list_user_profile);
		userPhoneList = (ListView) findViewById(R.id.list_user_phone);
		addPhoneNumber = (Button) findViewById(R.id.add_phone_button);

		// buildProfileItems has to run first, since updateDisplay hands profileItems to the
		// adapter.
		buildProfileItems();
		updateDisplay();

		addPhoneNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewPhone();
				// addNewPhone returns as soon as the dialog is shown, so this reload is sent
				// before the user can press Save.
				getUserPhones();
			}
		});
	}

	/**
	 * When online, reloads the user and, for a non-null result, rebuilds the profile rows and
	 * rebinds both lists. When offline, nothing is sent and no progress bar appears.
	 */
	public void fetchUser() {
		if (SyncManager.isOnline(ProfileActivity.this)) {
			SyncManager.showProgressBar(true);
			callrAPI.getUser(preferences.getString("services_token", ""),
					new Callback<CallrUser>() {
						@Override
						public void success(CallrUser user, Response r) {
							if (user != null) {
								callrUser = user;
								buildProfileItems();
								updateDisplay();
								SyncManager.showProgressBar(false);
							}
						}

						@Override
						public void failure(RetrofitError error) {
							SyncManager.showProgressBar(false);
						}
					});
		}
	}

	/**
	 * Follows the same flow as fetchUser but replaces only userPhones; the profile rows are left
	 * as they were.
	 */
	public void getUserPhones() {
		if (SyncManager.isOnline(ProfileActivity.this)) {
			SyncManager.showProgressBar(true);
			callrAPI.getUserPhones(
					preferences.getString("services_token", ""),
					new Callback<List<Phone>>() {
						@Override
						public void success(List<Phone> uPhones, Response r) {
							if (uPhones != null) {
								userPhones = uPhones;
								updateDisplay();
								SyncManager.showProgressBar(false);
							}
						}

						@Override
						public void failure(RetrofitError error) {
							SyncManager.showProgressBar(false);
						}
					});
		}
	}

	/**
	 * Builds fresh adapters on every call rather than notifying the old ones, so the lists always
	 * bind to whatever profileItems and userPhones currently hold.
	 */
	public void updateDisplay() {
		callsRemaining.setText(Integer.toString(callrUser.getCalls()));
		profileAdapter = new ProfileListAdapter(ProfileActivity.this,
				R.layout.profile_list_item, profileItems);
		userProfileList.setAdapter(profileAdapter);

		userPhoneAdapter = new UserPhoneAdapter(this, R.layout.item_phone,
				userPhones);
		userPhoneList.setAdapter(userPhoneAdapter);
	}

	/**
	 * Gives the rows ids 1 to 3 for full name, email and security pin. The edit dialog in
	 * ProfileListAdapter switches on these ids to choose the CallrUser setter, so the ids here and
	 * the switch cases must stay in step.
	 */
	private void buildProfileItems() {
		profileItems = new ArrayList<ProfileItem>();

		profileItem = new ProfileItem();
		profileItem.setLabel("Full name:");
		profileItem.setProfile_item(callrUser.getFull_name());
		profileItem.setId(1);
		profileItems.add(profileItem);

		profileItem = new ProfileItem();
		profileItem.setLabel("Email:");
		profileItem.setProfile_item(callrUser.getEmail());
		profileItem.setId(2);
		profileItems.add(profileItem);

		profileItem = new ProfileItem();
		profileItem.setLabel("Security pin:");
		profileItem.setProfile_item(callrUser.getSecurity_pin());
		profileItem.setId(3);
		profileItems.add(profileItem);
	}

	private void addNewPhone() {
		// Reassigns the activity's shared inflater field, which the profile row click handler
		// later inflates through.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		builder = new AlertDialog.Builder(this);
		View addPhone = inflater.inflate(R.layout.phone_edit, null);
		userNumber = (EditText) addPhone.findViewById(R.id.editPhone);
		userCall = (CheckBox) addPhone.findViewById(R.id.chkCall);
		userText = (CheckBox) addPhone.findViewById(R.id.chkText);
		userCall.setChecked(true);
		userText.setChecked(true);
		builder = new AlertDialog.Builder(this);
		userNumber
				.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		builder.setTitle("Add phone number");
		builder.setIcon(R.drawable.ic_action_edit);
		builder.setMessage("Enter a 10-digit phone number which Callr will call when connecting you to your events.");
		builder.setCancelable(true);
		builder.setView(addPhone)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setPositiveButton("Save",
						new DialogInterface.OnClickListener() {
							// Save builds a new Phone from the field values at that moment and
							// flags it as an extra phone; no pattern check runs here, unlike
							// PhoneAddActivity.
							public void onClick(DialogInterface dialog, int id) {
								userPhone = new Phone();
								userPhone.setNumber(userNumber.getText()
										.toString());
								userPhone.setCall(userCall.isChecked());
								userPhone.setText(userText.isChecked());
								syncManager.additionalPhone = true;
								syncManager.addPhone(userPhone);
							}
						});
		dialog = builder.create();
		// Requests the soft keyboard when the dialog window opens, so the number field can be
		// typed into at once.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	};

	/**
	 * A row is inflated only when no convertView is handed in; every row, new or recycled, is filled
	 * and given the click handler of the item at its position.
	 */
	public class ProfileListAdapter extends ArrayAdapter<ProfileItem> {

		private Context context;
		private int layoutResID;
		private List<ProfileItem> profileItems;

		public ProfileListAdapter(Context context, int rlayoutResID,
				List<ProfileItem> objects) {
			super(context, rlayoutResID, objects);
			this.context = context;
			profileItems = objects;
			this.layoutResID = rlayoutResID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ProfileItem profileItem;

			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.profile_list_item, null);
			}

			TextView txtLabel = (TextView) convertView
					.findViewById(R.id.label);
			TextView txtTitle = (TextView) convertView
					.findViewById(R.id.profile_title);
			ImageView imgIcon = (ImageView) convertView
					.findViewById(R.id.icon);

			// profileItem is final so that the click and Save handlers below capture this row's
			// item; a recycled row gets a new listener bound to its new item.
			profileItem = profileItems.get(position);

			txtLabel.setText(profileItem.getLabel());
			txtTitle.setText(profileItem.getProfile_item());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the activity's inflater field, which onCreate, addNewPhone and
					// UserPhoneAdapter.getView assign.
					View editProfileItem = ProfileActivity.this.inflater.inflate(
							R.layout.edit_profile, null);
					// profileText and builder are activity fields, so the Save handler reads the
					// edit field from the most recently opened profile dialog.
					profileText = (EditText) editProfileItem
							.findViewById(R.id.editProfileItem);
					profileText.setText(profileItem.getProfile_item());
					builder = new AlertDialog.Builder(context);
					builder.setTitle("Edit Profile Details");
					builder.setIcon(R.drawable.ic_edit);
					builder.setMessage(profileItem.getLabel());
					builder.setCancelable(true);
					builder.setView(editProfileItem);
					builder.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// For example, editing the Email row (id 2) calls setEmail; an
									// id outside 1 to 3 changes nothing but still sends
									// updateUser. The rows are not rebuilt here, so the list keeps
									// showing the old text until buildProfileItems runs again.
									switch (profileItem.getId()) {
									case 1:
										callrUser.setFull_name(profileText
												.getText().toString());
										break;
									case 2:
										callrUser.setEmail(profileText
												.getText().toString());
										break;
									case 3:
										callrUser.setSecurity_pin(profileText
												.getText().toString());
										break;
									}
									syncManager.updateUser(callrUser);
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
					dialog = builder.create();
					dialog.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					// Selecting all on focus lets typing replace the old value instead of
					// appending to it.
					profileText.setSelectAllOnFocus(true);
					dialog.show();
				}

			});
			return convertView;
		}
	}

	/**
	 * Uses the view-holder pattern: views are looked up once per inflated row and kept in its tag.
	 * Unverified phones show red, with a verify or delete dialog on the edit icon; verified phones
	 * show black, with an edit dialog on the whole row.
	 */
	public class UserPhoneAdapter extends ArrayAdapter<Phone> {

		private Context context;
		private int layoutResID;
		private List<Phone> userPhones;

		public UserPhoneAdapter(Context context, int rlayoutResID,
				List<Phone> objects) {
			super(context, rlayoutResID, objects);
			this.context = context;
			this.userPhones = objects;
			this.layoutResID = rlayoutResID;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			UserPhoneHolder holder = null;
			View row = convertView;

			// Reassigns the activity's inflater field on every bind; the verified row's edit
			// dialog inflates through it.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (row == null) {
				row = inflater.inflate(layoutResID, null);
				holder = new UserPhoneHolder();
				holder.ivPhoneIcon = (ImageView) row
						.findViewById(R.id.phoneicon);
				holder.ivMessageIcon = (ImageView) row
						.findViewById(R.id.messageicon);
				holder.tvPhone = (TextView) row.findViewById(R.id.phone);
				holder.ivEdit = (ImageView) row.findViewById(R.id.editbutton);

				row.setTag(holder);
			} else {
				holder = (UserPhoneHolder) row.getTag();
			}

			// final so that every dialog handler acts on this row's Phone, the same object held in
			// the list.
			final Phone userPhone = userPhones.get(position);
			if(!userPhone.getVerified()){
				holder.tvPhone.setText(userPhone.getNumber()+" (Not Verified)");
				holder.tvPhone.setTextColor(Color.RED);
				// Rows are recycled, so the listener for the other state must be cleared.
				// Otherwise a row that last showed a verified phone would keep its row-click edit
				// dialog.
				row.setOnClickListener(null);
				holder.ivEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder = new AlertDialog.Builder(context);
						builder.setTitle("Verify phone number");
						builder.setIcon(R.drawable.ic_action_call);
						builder.setMessage("Let's make sure you can receive calls at "+userPhone.getNumber());
						builder.setCancelable(true);
						builder.setNegativeButton("Delete number", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								builder = new AlertDialog.Builder(context);
								builder.setTitle("Delete phone number");
								builder.setIcon(R.drawable.ic_action_warning);
								builder.setMessage("Are you sure you want to delete "+userPhone.getNumber()+"?");
								builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// userPhones here is the same list object the activity
										// passed in updateDisplay, so the activity's list shrinks
										// too, and the list view is told of it.
										userPhones.remove(position);
										notifyDataSetChanged();
										syncManager.deletePhone(userPhone);
									}
								});
								builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
								builder.create();
								builder.show();
							}
						});
						builder.setPositiveButton("Call to verify", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								SyncManager.verifyPhone(userPhone.getId());
								builder = new AlertDialog.Builder(context);
								builder.setTitle("Calling...");
								builder.setIcon(R.drawable.ic_action_call);
								builder.setMessage("Callr is calling "+userPhone.getNumber()+" Click the button below after you've verified this number. ");
								builder.setCancelable(true);
								builder.setPositiveButton("I did it!",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Context context = UserPhoneAdapter.this.context;
										CharSequence text = "Phone number verified successfully.";
										int duration = Toast.LENGTH_SHORT;
										Toast toast = Toast.makeText(context, text, duration);
										toast.show();
										// getUserPhones is asynchronous, so updateDisplay first
										// rebinds the current list, and the reloaded list is bound
										// again when the reply arrives.
										getUserPhones();
										updateDisplay();
									}
								});
								builder.create();
								builder.show();
							}
						});
						builder.create();
						builder.show();
					}
				});
			}
			else {
				holder.tvPhone.setText(userPhone.getNumber());
				holder.tvPhone.setTextColor(Color.BLACK);
				// Clears the edit-icon listener for the same recycling reason as the unverified
				// branch.
				holder.ivEdit.setOnClickListener(null);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						builder = new AlertDialog.Builder(context);
						View editphone = inflater.inflate(R.layout.phone_edit,
								null);
						userNumber = (EditText) editphone
								.findViewById(R.id.editPhone);
						userCall = (CheckBox) editphone
								.findViewById(R.id.chkCall);
						userText = (CheckBox) editphone
								.findViewById(R.id.chkText);
						// Prefills the dialog from this Phone so that Save sends the unchanged
						// values for any field the user leaves alone.
						userNumber.setText(userPhone.getNumber());
						userCall.setChecked(userPhone.getCall());
						userText.setChecked(userPhone.getText());
						builder.setTitle("Edit phone number");
						builder.setIcon(R.drawable.ic_edit);
						builder.setMessage("Enter a 10-digit phone number which Callr will call when connecting you to your events.");
						builder.setCancelable(true);
						builder.setView(editphone)
								.setNegativeButton(
										"Delete",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												builder = new AlertDialog.Builder(context);
												builder.setTitle("Delete phone number");
												builder.setIcon(R.drawable.ic_action_warning);
												builder.setMessage("Are you sure you want to delete "+userPhone.getNumber()+"?");
												// The buttons here are the reverse of the unverified
												// delete dialog: positive is Cancel and negative is
												// Yes.
												builder.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
													}
												});
												builder.setNegativeButton("Yes",new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog,
															int which) {
														// Removes by the position captured when this row was
														// bound, from the same list object the activity
														// holds.
														userPhones.remove(position);
														notifyDataSetChanged();
														syncManager.deletePhone(userPhone);
													}
												});
												builder.create();
												builder.show();
											}
										}).setPositiveButton("Save",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												// Edits the Phone in place, and the list holds that
												// same object, but no notifyDataSetChanged follows,
												// so the row text refreshes only on a later rebind.
												userPhone.setNumber(userNumber
														.getText().toString());
												userPhone.setCall(userCall
														.isChecked());
												userPhone.setText(userText
														.isChecked());
												syncManager.updatePhone(userPhone);
											}
										});
						dialog = builder.create();
						dialog.getWindow()
								.setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						dialog.show();
					}
				});
			}
			return row;
		}

		/**
		 * Row view references cached in the row's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		public class UserPhoneHolder {
			ImageView ivPhoneIcon;
			ImageView ivMessageIcon;
			TextView tvPhone;
			ImageView ivEdit;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_phone_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action; other items go to the default handling.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
