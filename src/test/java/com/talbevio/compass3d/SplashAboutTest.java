/*
 * Robolectric tests of the splash screen's permission gate and of the about screen opened from the
 * main menu. Continue opens MainActivity only once fine location is granted. Before that it asks
 * for the permission, and after a refusal it warns with a toast.
 */
package com.talbevio.compass3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashAboutTest {

    @Test
    public void continueWithPermissionOpensMainScreenAndExitFinishes() {
        // Granting first lets Continue skip the request and go straight on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btnSplashContinue).performClick();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP, with nothing else added.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        assertTrue(splash.isFinishing());

        SplashActivity other = Robolectric.buildActivity(SplashActivity.class).setup().get();
        other.findViewById(R.id.btnSplashExit).performClick();
        // Exit finishes without starting any activity.
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void refusedPermissionIsRequestedAndWarnedOnTheSecondPress() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);

        splash.findViewById(R.id.btnSplashContinue).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The first press without permission requests it and shows no warning yet.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        assertNull(ShadowToast.getLatestToast());

        // Robolectric does not answer permission requests, so the test delivers the denial itself
        // with the recorded request code.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        splash.findViewById(R.id.btnSplashContinue).performClick();
        // After the denial, a press warns with a toast and the splash stays open.
        assertEquals(splash.getString(R.string.splash_perms), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.isFinishing());

        // The grant clears the warning; the next press opens the main screen.
        ShadowToast.reset();
        shadow.clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        splash.findViewById(R.id.btnSplashContinue).performClick();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutFromTheMenuShowsVersionAndLeadsUpToMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent intent = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        assertEquals(about.getString(R.string.action_about), about.getTitle().toString());
        // The logo must have a drawable set, not merely be present as a view.
        assertNotNull(((ImageView) about.findViewById(R.id.imgAboutLogo)).getDrawable());
        assertEquals("Compass v1.16", ((TextView) about.findViewById(R.id.lblAboutVersion)).getText().toString());
        assertEquals(about.getString(R.string.about_copyright), ((TextView) about.findViewById(R.id.lblAboutCopyright)).getText().toString());
        assertEquals(about.getString(R.string.about_website), ((TextView) about.findViewById(R.id.lblAboutWebsite)).getText().toString());

        ActionBar bar = about.getSupportActionBar();
        // The up arrow is on in the action bar's display options.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up goes to the manifest's parentActivityName.
        assertEquals(MainActivity.class.getName(), about.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
