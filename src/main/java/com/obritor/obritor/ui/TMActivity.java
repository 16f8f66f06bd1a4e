package com.obritor.obritor.ui;

import android.app.Activity;
import android.os.Bundle;

import com.obritor.obritor.util.LoadingHelper;

/**
 * Base of the app's screens: the loading dialog belongs to the screen in front.
 */
public class TMActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadingHelper.instance().inject(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LoadingHelper.instance().inject(this);
    }

    public void showLoading() {
        LoadingHelper.instance().triggerLoading(true);
    }

    public void hideLoading() {
        LoadingHelper.instance().triggerLoading(false);
    }
}
