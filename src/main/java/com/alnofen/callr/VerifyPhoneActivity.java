/*
 * Shows the phone number passed in the PhoneID and PhoneNumber extras and lets the user ask for a
 * verification call. After confirming in a dialog the user moves on to MainActivity and calendar
 * settings.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class VerifyPhoneActivity extends Activity {
	private Context context;
	private SyncManager syncManager;
	private AlertDialog.Builder builder;
	private TextView phoneToVerify;
	private Button callMe;
	private int phoneId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verifyphone);

		context = this;
		// Constructing SyncManager points its shared static context at this activity.
		syncManager = new SyncManager(this);
		
		// getExtras() is null when the activity is started without extras, so it expects the
		// intent built by SyncManager.loadVerifyActivity.
		phoneId = getIntent().getExtras().getInt("PhoneID");
		
		phoneToVerify = (TextView) findViewById(R.id.txtVerifyPhoneNumber);
		phoneToVerify.setText(getIntent().getExtras().getString("PhoneNumber"));
		
		callMe = (Button) findViewById(R.id.callme_button);
		callMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				syncManager.verifyPhone(phoneId);
				
				builder = new AlertDialog.Builder(context);
				builder.setTitle("Calling...");
				builder.setIcon(R.drawable.ic_action_call);
				builder.setMessage("Callr is calling " +getIntent().getExtras().getString("PhoneNumber") + " Click the button below after you've verified this number. ");
				builder.setCancelable(true);
				builder.setPositiveButton("I did it!",new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,int which) {
						
						loadCalendarActivity();
					
					}
				});

				builder.create();

				builder.show();
				
			}
		});
		
		


	}

	private void loadCalendarActivity() {

		// Finishes this activity and starts MainActivity, then opens SettingsActivity for result
		// with request code 0 from this finishing activity.
		Intent mainIntent = new Intent(this, MainActivity.class);
		finish();
		startActivity(mainIntent);
		
		Intent syncintent = new Intent(context, SettingsActivity.class);
		
		 int requestcode = 0;


		 ((Activity) context).startActivityForResult(syncintent, requestcode);
	}
}
