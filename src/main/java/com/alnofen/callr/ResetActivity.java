/*
 * Finishes a password reset opened from a link. onCreate reads path segments 1, 2 and 3 of the
 * launching URI into a OneTimeLogin as uid, timestamp and hmac. The button checks the new password
 * for at least six characters. It then sends the OneTimeLogin and the password to
 * SyncManager.processOneTimeLogin.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alnofen.callr.model.CallrUserPassword;
import com.alnofen.callr.model.OneTimeLogin;

import java.util.List;

public class ResetActivity extends Activity {

	private EditText txtNewPassword;
	private List<String> urlParams;
	private Uri resetUri;
	private SyncManager syncManager;
	private Button btnSetNewPassword;
	private OneTimeLogin oneTimeLogin;
	private CallrUserPassword callrUserPassword;
	private View focusView = null;
	private boolean cancel = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset);
		
		resetUri = this.getIntent().getData();
		
		// The intent must carry a data URI with at least four path segments. Segment 0 is ignored,
		// so "/reset/7/123/abc" gives uid "7", timestamp "123" and hmac "abc"; fewer segments make
		// get(3) throw.
		urlParams = resetUri.getPathSegments();
		
		syncManager = new SyncManager(this);
		
		txtNewPassword = (EditText) findViewById(R.id.txtnewpassword);
		btnSetNewPassword = (Button) findViewById(R.id.set_new_password_button);
		callrUserPassword = new CallrUserPassword();
		oneTimeLogin = new OneTimeLogin();
		
		// This stores the field's initial text only. The real password is written again on a valid
		// click, just before sending.
		callrUserPassword.setPassword(txtNewPassword.getText().toString());
		// Path segments of the reset link: uid, timestamp and hmac
		oneTimeLogin.setUid(urlParams.get(1));
		oneTimeLogin.setTimestamp(urlParams.get(2));
		oneTimeLogin.setHmac(urlParams.get(3));
		
		btnSetNewPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset errors.
				txtNewPassword.setError(null);

				// Check for a valid password
				if (TextUtils.isEmpty(txtNewPassword.getText().toString())
						|| !isPasswordValid(txtNewPassword.getText().toString())) {
					txtNewPassword.setError(getString(R.string.error_invalid_password));
					focusView = txtNewPassword;
					cancel = true;
				}

				if (cancel) {
					// There was an error; don't attempt the reset and focus the
					// form field with an error
					focusView.requestFocus();
					// Clearing the flag lets a later click with a valid password go through.
					cancel = false;
				} else {
					callrUserPassword.setPassword(txtNewPassword.getText().toString());
					syncManager.processOneTimeLogin(oneTimeLogin,callrUserPassword);
				}
			}
		});
	}
	
	/**
	 * Applies the same six-character minimum as the registration screen.
	 */
	private boolean isPasswordValid(String password) {
		return password.length() >= 6;
	}
}
