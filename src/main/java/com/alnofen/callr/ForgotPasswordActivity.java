/*
 * Shows a form where the user enters an email address or phone number to ask for a new password,
 * plus a link back to the login screen. A click on the request button checks the entry. If it
 * passes, the entry is wrapped in an Email object and given to SyncManager.requestNewPassword; if
 * not, the field gets an error and takes focus.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnofen.callr.model.Email;

public class ForgotPasswordActivity extends Activity {

    Context context;
    SyncManager syncManager;

    private TextView txtEmail;
    private View focusView = null;
    /**
     * Set by a failed check and cleared after focusing, so each click starts fresh.
     */
    private boolean cancel = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        syncManager = new SyncManager(context);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgotpassword);

        txtEmail = (TextView) findViewById(R.id.email_reset);

        Button requestnew = (Button) findViewById(R.id.email_request_password_button);

        requestnew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                txtEmail.setError(null);

                // Empty input, or text that is neither a global phone number nor an email address,
                // counts as invalid.
                if (TextUtils.isEmpty(txtEmail.getText().toString()) || !isUsernameValid(txtEmail.getText().toString())) {
                    txtEmail.setError(getString(R.string.error_invalid_email));
                    focusView = txtEmail;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt request a new password and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                    cancel = false;
                } else {
                    Email email = new Email();
                    email.setEmail(txtEmail.getText().toString());
                    syncManager.requestNewPassword(email);
                }

            }
        });


        TextView iremember = (TextView) findViewById(R.id.iremember);

        iremember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //loading the login activity
                loadLoginActivity();
            }
        });

    }

    /**
     * Finishes this activity before starting login, so Back from the login screen does not return
     * here.
     */
    private void loadLoginActivity() {
        //set up an intent to load the login activity
        Intent intent = new Intent(this, LoginActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * True when the text passes the platform phone-number check or matches the email address
     * pattern.
     */
    private boolean isUsernameValid(String username) {
        //validates the username as a phone number or an email address
        return PhoneNumberUtils.isGlobalPhoneNumber(username) || Patterns.EMAIL_ADDRESS.matcher(username).matches();
    }


}
