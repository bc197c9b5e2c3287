/*
 * Shows the privacy screen with an up arrow in the action bar, its text from the layout and the
 * privacy string as its title.
 */
package com.talbevio.compass3d;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back button
        ActionBar supportActionBar = getSupportActionBar();
        // The action bar is null under a theme without one, and then the up arrow is skipped.
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        // Setup screen layout; the text is in the layout
        setContentView(R.layout.activity_privacy);
        setTitle(R.string.action_privacy);
    }
}
