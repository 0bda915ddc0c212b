package com.alnofen.callr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnofen.callr.model.CallrLogin;

/**
 * A sign-in screen: a username (email address or phone number) and a password, checked as the
 * registration form checks them, then sent through SyncManager.loginUser.
 */
public class LoginActivity extends Activity {

    private EditText userEmail;
    private EditText userPassword;
    private SyncManager syncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        syncManager = new SyncManager(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userEmail = (EditText) findViewById(R.id.txtLoginEmail);
        userPassword = (EditText) findViewById(R.id.txtLoginPassword);

        Button signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        TextView register = (TextView) findViewById(R.id.txtRegister);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadActivity(RegisterActivity.class);
            }
        });

        TextView forgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadActivity(ForgotPasswordActivity.class);
            }
        });
    }

    /**
     * Both fields are checked, and focus ends on the last one with an error; only a form with no
     * error is sent.
     */
    private void attemptLogin() {
        // Reset errors.
        userEmail.setError(null);
        userPassword.setError(null);

        String email = userEmail.getText().toString();
        String password = userPassword.getText().toString();
        View focusView = null;

        if (TextUtils.isEmpty(email) || !RegisterActivity.isUsernameValid(email)) {
            userEmail.setError(getString(R.string.error_invalid_email));
            focusView = userEmail;
        }

        if (TextUtils.isEmpty(password) || !RegisterActivity.isPasswordValid(password)) {
            userPassword.setError(getString(R.string.error_invalid_password));
            focusView = userPassword;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            CallrLogin callrLogin = new CallrLogin();
            callrLogin.setEmail(email);
            callrLogin.setPassword(password);
            syncManager.loginUser(callrLogin);
        }
    }

    private void loadActivity(Class<? extends Activity> activity) {
        Intent intent = new Intent(this, activity);
        // Those screens come back here through a new sign-in screen, so this one closes.
        finish();
        startActivity(intent);
    }
}
