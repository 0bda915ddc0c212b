/*
 * Runs the sign-up form. The user enters an email address or phone number, a password and an
 * optional promo code. Each tap on the register button checks the first two fields and marks the
 * bad ones with errors. If both pass, it builds an Account with the device's default time zone ID
 * and hands it to SyncManager.registerAccount. The "already have an account" text closes this
 * screen and opens LoginActivity instead.
 */
package com.alnofen.callr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnofen.callr.model.Account;
import com.alnofen.callr.model.CallrUser;

import java.util.TimeZone;

/**
 * A registration screen that offers sign-up via email or phone number and password.
 */
public class RegisterActivity extends Activity {


    private EditText userEmail;
    private EditText userPassword;
    private	EditText promoCode;
    private Button registerButton;
    SharedPreferences preferences;
    private SyncManager syncManager;
    private Context context;

    /**
     * focusView and cancel outlive a single click. The click handler sets them during validation
     * and clears cancel again once the errors are shown.
     */
    private View focusView = null;
    private boolean cancel = false;
    private TextView alreadyHave;
    private CallrUser callrUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The context is assigned first because the SyncManager on the next line is built from it.
        context = this;

        syncManager = new SyncManager(context);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Set up the registration form.
        preferences = this.getSharedPreferences("com.alnofen.com", Context.MODE_PRIVATE);
        userEmail = (EditText) findViewById(R.id.txtRegEmail);
        userPassword = (EditText) findViewById(R.id.txtRegPassword);
        promoCode = (EditText) findViewById(R.id.txtRegPromoCode);

        registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                userEmail.setError(null);
                userPassword.setError(null);

                // Check for a valid username
                if (TextUtils.isEmpty(userEmail.getText().toString())
                        || !isUsernameValid(userEmail.getText().toString())) {
                    userEmail.setError(getString(R.string.error_invalid_email));
                    focusView = userEmail;
                    cancel = true;
                }

                // Check for a valid password
                if (TextUtils.isEmpty(userPassword.getText().toString())
                        || !isPasswordValid(userPassword.getText().toString())) {
                    userPassword
                            .setError(getString(R.string.error_invalid_password));
                    // When both fields fail, this assignment replaces the email field, so focus
                    // goes to password. For example, "abc" with "12345" fails both checks and
                    // focuses the password field.
                    focusView = userPassword;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt registration and focus
                    // the last form field with an error
                    focusView.requestFocus();
                    // Without this reset, cancel would stay true after one failure, and every
                    // later click would skip registration even with valid input.
                    cancel = false;
                } else {
                    Account account = new Account();

                    account.setEmail(userEmail.getText().toString());
                    account.setPassword(userPassword.getText().toString());
                    account.setPromo_code(promoCode.getText().toString());
                    // The zone is sent as its ID string, such as "Europe/Paris", rather than as an
                    // offset.
                    account.setTimezone(TimeZone.getDefault().getID());

                    // The returned user is kept in a field.
                    callrUser = syncManager.registerAccount(account);
                }
            }


        });

        alreadyHave = (TextView) this.findViewById(R.id.have_account);
        alreadyHave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadLoginActivity();
            }
        });
    }


    protected void loadLoginActivity() {
        Intent intent = new Intent(this,LoginActivity.class);
        // The activity is finished before the login screen starts, so Back from login does not
        // return to this form.
        this.finish();
        this.startActivity(intent);

    }


    static boolean isUsernameValid(String username) {
        return PhoneNumberUtils.isGlobalPhoneNumber(username) || Patterns.EMAIL_ADDRESS.matcher(username).matches();
    }

    /**
     * Six or more characters pass: "abcdef" is accepted and "abcde" is rejected.
     */
    static boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }
}
