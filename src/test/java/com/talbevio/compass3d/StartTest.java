/*
 * Checks that the app's launcher intent opens SplashActivity, starts that activity under
 * Robolectric, and asserts that the splash logo has a drawable and that the version label reads
 * app name, " v", version name and suffix. It then prints the started component, the title and
 * each visible text and image in the window's view tree.
 */
package com.talbevio.compass3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's launcher intent, run in Robolectric, brings up the splash screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentShowsTheSplashScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is used without a null check, so an app with no launcher entry fails here
        // with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        // setup() takes the activity through create, start and resume, so its views exist before
        // the lookups below.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(((ImageView) splash.findViewById(R.id.imgSplashLogo)).getDrawable());
        assertEquals(context.getString(R.string.about_appname) + " v" + BuildConfig.VERSION_NAME
                + context.getString(R.string.app_suffix),
                ((TextView) splash.findViewById(R.id.lblSplashVersion)).getText().toString());

        System.out.println("Started " + launch.getComponent().flattenToShortString() + ", title \"" + splash.getTitle() + "\"");
        print(splash.getWindow().getDecorView(), "  ");
    }

    /** Prints the visible texts and images of the screen, one view a line. */
    private static void print(View view, String indent) {
        // A hidden view returns before recursing, so its whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // A view without an id makes this lookup throw Resources.NotFoundException.
            System.out.println(indent + "ImageView " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            // Children get the same indent, so the printed list stays flat at every depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
