/*
 * Shows the about layout; its video click handler opens VideoActivity through the startActivity
 * helper that BaseActivity provides.
 */
package com.evbetix.livefromrest;

import android.os.Bundle;
import android.view.View;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    public void video(View v) {
        startActivity(VideoActivity.class);
    }
}
