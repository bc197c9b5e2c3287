package com.talbevio.compass3d;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {

    private final String LOG_ID = "3DCompass";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back button
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so the up arrow is
        // turned on only when there is one.
        if (supportActionBar != null)
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        Resources res = getResources();
        // Setup screen layout
        setContentView(R.layout.activity_about);
        setTitle(R.string.action_about);
        // Insert data into fields
        ((ImageView) findViewById(R.id.imgAboutLogo)).setImageBitmap(BitmapFactory.decodeResource(res,R.drawable.logo));
        ((TextView) findViewById(R.id.lblAboutVersion)).setText(res.getText(R.string.about_appname) + " v" + res.getText(R.string.about_version)+res.getText(R.string.app_suffix));
        ((TextView) findViewById(R.id.lblAboutCopyright)).setText(res.getText(R.string.about_copyright));
        ((TextView) findViewById(R.id.lblAboutWebsite)).setText(res.getText(R.string.about_website));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
