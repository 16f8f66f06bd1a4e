/*
 * Shows the sign-in form with the email field prefilled from TMReference's saved login email. The
 * button hides any earlier error, shows loading and passes the trimmed email and raw password to
 * LoginUtil. LoginUtil answers through three callbacks: onLoginWrong shows one of two error texts,
 * onTimeToHideLogin only hides loading, and onLaunchActivity records the time, opens MainActivity
 * and closes this screen.
 */
package com.obritor.obritor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obritor.obritor.R;
import com.obritor.obritor.ObriTorApplication;
import com.obritor.obritor.util.LoginUtil;
import com.obritor.obritor.util.TMReference;

/**
 * Sign-in screen: email and password go to LoginUtil, which reports back through the listener.
 */
public class LoginActivity extends TMActivity implements LoginUtil.OnLoginListener {

    private EditText mEmailET;
    private EditText mPwdET;
    private TextView mErrorTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ((TextView) findViewById(R.id.titleTV)).setTypeface(ObriTorApplication.BOLD_TYPEFACE);
        mEmailET = (EditText) findViewById(R.id.loginEmailET);
        mEmailET.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        mEmailET.setText(TMReference.instance().getLoginEmail());
        mPwdET = (EditText) findViewById(R.id.loginPwdET);
        mPwdET.setTypeface(ObriTorApplication.BOOK_TYPEFACE);
        mErrorTV = (TextView) findViewById(R.id.loginErrorTV);
        findViewById(R.id.loginBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mErrorTV.setVisibility(View.GONE);
                showLoading();
                // Only the email is trimmed, so spaces around the password are sent as typed.
                LoginUtil.instance(LoginActivity.this).triggerLogin(LoginActivity.this,
                        mEmailET.getText().toString().trim(), mPwdET.getText().toString());
            }
        });
    }

    @Override
    public void onLoginWrong(boolean isCancelled) {
        hideLoading();
        // A cancelled login shows login_wrong and any other failure shows login_failed.
        mErrorTV.setText(isCancelled ? R.string.login_wrong : R.string.login_failed);
        mErrorTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTimeToHideLogin() {
        hideLoading();
    }

    @Override
    public void onLaunchActivity() {
        // Saves the current time in epoch milliseconds before MainActivity starts.
        TMReference.instance().saveLoginTime(System.currentTimeMillis());
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes this screen off the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }
}
