/*
 * Robolectric tests of the main screen's location side: the GPS fix on screen and its snapshot to
 * the clipboard, the dialog chain when the GPS is off or missing, and the error without
 * permission. The whole class runs with a location manager shadow that throws when fine location
 * is not granted, so the activity meets the same SecurityException a device raises. A test that
 * needs updates grants the permission first, then builds MainActivity, simulates a fix and idles
 * the main looper so that posted work reaches the views.
 */
package com.talbevio.compass3d;

import static com.talbevio.compass3d.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainGpsTest.PermissionCheckingLocationManager.class)
public class MainGpsTest {

    /** Robolectric's location manager, refusing updates without the permission as a device does. */
    @Implements(LocationManager.class)
    public static class PermissionCheckingLocationManager extends ShadowLocationManager {
        @Implementation
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            // The grant is read when the request is made, so grant() must run before the activity
            // starts and asks for updates.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
            // With the permission in place the stock shadow records the listener, which
            // getLocationUpdateListeners later reports.
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    private static ShadowLocationManager gps() {
        // This is the same manager the activity gets from the application, so simulated fixes and
        // provider states reach it.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        // The altitude has three decimals so the display's rounding to two shows: 34.567 becomes
        // 34.57.
        location.setAltitude(34.567);
        location.setTime(1700000000000L);
        return location;
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails at once if no dialog is showing, instead of reading the text of a dismissed one.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the click posted, such as the follow-up dialog, before the next
        // assertion looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fixShowsThePositionAndEnablesTheSnapshot() {
        grant();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // The snapshot button stays disabled until a fix arrives.
        assertFalse(a.findViewById(R.id.snapshot_button).isEnabled());

        gps().simulateLocation(fix());
        shadowOf(Looper.getMainLooper()).idle();
        // Latitude and longitude show seven decimals, altitude two, and the time as raw
        // milliseconds.
        assertEquals("52.5200000", text(a, R.id.tvLatitude));
        assertEquals("13.4050000", text(a, R.id.tvLongitude));
        assertEquals("34.57", text(a, R.id.tvAltitude));
        assertEquals("1700000000000", text(a, R.id.tvTimestamp));
        assertTrue(a.findViewById(R.id.snapshot_button).isEnabled());

        controller.pause();
        // pause removes the listener. Calling onLocationChanged directly afterwards checks that
        // the activity itself ignores fixes while paused, so the latitude stays 52.5200000.
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
        Location late = fix();
        late.setLatitude(1.0);
        a.onLocationChanged(late);
        assertEquals("52.5200000", text(a, R.id.tvLatitude));
    }

    @Test
    public void disabledGpsOffersTheSettingsThenShowsTheError() {
        grant();
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        // Checks the title, the message and both button labels of the offer to open the location
        // settings.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.gpsset_title),
                ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(a.getString(R.string.gpsset_msg), dialogMessage());
        assertEquals(a.getString(R.string.btn_settings), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(a.getString(R.string.btn_cancel), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // Back from the settings with the GPS still off: the error at once, no second offer.
        controller.pause().resume();
        assertEquals(a.getString(R.string.gpsset_disabled), dialogMessage());

        // A later resume offers the settings again, and the negative button turns the offer into
        // the disabled error.
        controller.pause().resume();
        assertEquals(a.getString(R.string.gpsset_msg), dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.gpsset_disabled), dialogMessage());

        controller.pause().resume();
        // Cancelling the dialog, as the back key does, leads to the same error as the negative
        // button. Idling lets the work posted by the cancel run.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.gpsset_disabled), dialogMessage());
    }

    @Test
    public void missingGpsShowsTheNoProviderError() {
        // With the GPS provider removed, the same offer shows first, but declining it gives the
        // no-provider error instead of the disabled one.
        gps().removeProvider(LocationManager.GPS_PROVIDER);
        grant();
        MainActivity a = startMain();
        assertEquals(a.getString(R.string.gpsset_msg), dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.gpsset_noprovider), dialogMessage());
    }

    @Test
    public void missingPermissionShowsTheError() {
        MainActivity a = startMain();
        // No grant is made here, so the shadow throws on the request. The activity shows this
        // message and keeps no listener.
        assertEquals("No access to the location. Please grant the location permission to continue.", dialogMessage());
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void snapshotCopiesThePoseInTheChosenFormat() throws Exception {
        grant();
        addSensors(Sensor.TYPE_ROTATION_VECTOR);
        // Values of the geopose format preference. Each value gets a fresh activity, the same fix
        // and a flat pose facing 30 degrees.
        String[] formats = {"0", "1", "2"};
        JSONObject[] copied = new JSONObject[3];
        long before = 0, after = 0;
        for (int i = 0; i < 3; i++) {
            setPreference(R.string.pref_geopose, formats[i]);
            MainActivity a = startMain();
            gps().simulateLocation(fix());
            shadowOf(Looper.getMainLooper()).idle();
            // Flat, facing 30 degrees.
            feed(Sensor.TYPE_ROTATION_VECTOR, turn(2, -30));
            // before and after bracket the click, so the advanced format's validTime must be taken
            // during it.
            before = System.currentTimeMillis();
            a.findViewById(R.id.snapshot_button).performClick();
            after = System.currentTimeMillis();
            assertEquals(a.getString(R.string.geopose_copied), ShadowToast.getTextOfLatestToast());
            ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            assertEquals(a.getString(R.string.clip_label), clip.getDescription().getLabel().toString());
            copied[i] = new JSONObject(clip.getItemAt(0).getText().toString());
        }
        JSONObject position = copied[0].getJSONObject("position");
        // Format 0 holds the position as lon, lat and h, with h rounded to 34.57, and Euler angles
        // in degrees: yaw 30, pitch 0 and roll 0.
        assertEquals(13.405, position.getDouble("lon"), 1e-9);
        assertEquals(52.52, position.getDouble("lat"), 1e-9);
        assertEquals(34.57, position.getDouble("h"), 1e-9);
        JSONObject angles = copied[0].getJSONObject("angles");
        assertEquals(30.0, angles.getDouble("yaw"), 1e-3);
        assertEquals(0.0, angles.getDouble("pitch"), 1e-3);
        assertEquals(0.0, angles.getDouble("roll"), 1e-3);

        // Format 1 repeats the position and adds a quaternion with z = sin 15° = 0.258819 and w =
        // cos 15° = 0.965926. This z has the opposite sign of the z that was fed.
        assertEquals(position.toString(), copied[1].getJSONObject("position").toString());
        JSONObject quaternion = copied[1].getJSONObject("quaternion");
        assertEquals(0.0, quaternion.getDouble("x"), 1e-5);
        assertEquals(0.0, quaternion.getDouble("y"), 1e-5);
        assertEquals(0.258819, quaternion.getDouble("z"), 1e-5);
        assertEquals(0.965926, quaternion.getDouble("w"), 1e-5);

        // Format 2 has the LTP-ENU frame, whose parameters carry the position as text, plus the
        // same quaternion as format 1 and a validTime.
        JSONObject frame = copied[2].getJSONObject("frameSpecification");
        assertEquals("LTP-ENU", frame.getString("id"));
        assertEquals("longitude=13.4050000&latitude=52.5200000&height=34.57", frame.getString("parameters"));
        assertEquals(quaternion.toString(), copied[2].getJSONObject("quaternion").toString());
        long validTime = copied[2].getLong("validTime");
        assertTrue(validTime >= before && validTime <= after);
    }

    @Test
    public void snapshotWithoutAPoseCopiesNothing() {
        grant();
        MainActivity a = startMain();
        // performClick runs the handler even though the button is disabled for lack of a fix, so
        // the toast the test sees comes from the handler's missing-pose branch.
        a.findViewById(R.id.snapshot_button).performClick();
        assertEquals(a.getString(R.string.geopose_missing), ShadowToast.getTextOfLatestToast());
        ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // The clipboard's first item is expected to hold empty text, so no pose is copied.
        assertEquals("", clip.getItemAt(0).getText().toString());
    }
}
