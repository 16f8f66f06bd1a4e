/*
 * Shows a splash layout for two seconds, then opens either the login screen or the main screen
 * with auto-login, depending on how long ago the stored login happened, and closes itself.
 */
package com.obritor.obritor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.obritor.obritor.R;
import com.obritor.obritor.util.TMReference;

public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_welcome);

        TMReference.instance().resetAPICallTime();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Left with back before the wait ended: open nothing.
                if (isFinishing()) {
                    return;
                }

                long loginTime = TMReference.instance().getLoginTime();
                // A stored login time of -1 goes straight to the login screen.
                long time = -1;
                Intent intent = new Intent();
                if (time == loginTime) {
                    intent.setClass(WelcomeActivity.this, LoginActivity.class);
                } else {
                    long currentTime = System.currentTimeMillis();
                    // Whole hours since login, truncated: 59 minutes gives 0 and opens
                    // MainActivity with auto-login, while 60 minutes gives 1 and opens login.
                    long result = (currentTime - loginTime) / 1000L / 60L / 60L;
                    if (result >= 1) {
                        intent.setClass(WelcomeActivity.this, LoginActivity.class);
                    } else {
                        intent.setClass(WelcomeActivity.this, MainActivity.class);
                        intent.putExtra("TM_AUTO_LOGIN", true);
                    }
                }
                startActivity(intent);
                // Finishing removes the splash so back from the next screen does not return to it.
                finish();
            }
        }, 2000);
    }
}
