/*
 * Collects one phone number plus call and text flags and checks the number against Android's
 * Patterns.PHONE when the button is pressed. On a match it builds a Phone and hands it to a new
 * SyncManager with additionalPhone set to false; on a mismatch it shows an error on the field and
 * focuses it.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alnofen.callr.model.Phone;

public class PhoneAddActivity extends Activity {

	private CheckBox userCall, userText;
	private Context context;
	private SyncManager syncManager;
	private EditText txtUserPhone;
	private Phone userPhone;
	private Button addPhoneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phoneadd);
		context = this;
		txtUserPhone = (EditText) findViewById(R.id.txtPhoneAdd);
		userCall = (CheckBox) findViewById(R.id.chkCall);
		userText = (CheckBox) findViewById(R.id.chkText);
		// Both contact options start enabled, so a user who touches neither box gets a phone
		// flagged for both calls and texts.
		userCall.setChecked(true);
		userText.setChecked(true);
		// The watcher inserts separators as the user types, so the text that is checked and stored
		// below is the formatted form, not bare digits.
		txtUserPhone.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		addPhoneButton = (Button) findViewById(R.id.continue_button);
		addPhoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				processPhoneAdd();
			}
		});
	}
	
	private void processPhoneAdd() {
		
		// Reset errors.
		txtUserPhone.setError(null);
		
		String phone = txtUserPhone.getText().toString();
		
		boolean cancel = false;
		View focusView = null;
		
		// The pattern must match the whole string, so any stray trailing character fails it.
		if(!Patterns.PHONE.matcher(phone).matches()) {
			txtUserPhone.setError(getString(R.string.error_invalid_phone));
			focusView = txtUserPhone;
			cancel = true;
		}
		
		if(cancel) {
			// There was an error; don't attempt to add phone and focus the first form field with an error
			focusView.requestFocus();
		} else {
			userPhone = new Phone();
			syncManager = new SyncManager(context);
			// false marks this as the first phone; ProfileActivity sets true for numbers added
			// from its dialog.
			syncManager.additionalPhone = false;
			userPhone.setNumber(txtUserPhone.getText().toString());
			userPhone.setCall(userCall.isChecked());
			userPhone.setText(userText.isChecked());
			syncManager.addPhone(userPhone);
		}
		
	}

	/**
	 * Starts VerifyPhoneActivity with no extras.
	 */
	public void loadVerifyPhoneActivity() {
		Intent verifyIntent = new Intent(this, VerifyPhoneActivity.class);
		startActivity(verifyIntent);
	}
}
