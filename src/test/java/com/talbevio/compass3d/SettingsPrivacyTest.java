/*
 * Robolectric tests that the menu opens the settings and privacy screens, that the sensor list
 * shows both choices on a device with all three sensors, and that a new choice takes effect in the
 * next main screen.
 */
package com.talbevio.compass3d;

import static com.talbevio.compass3d.Device.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPrivacyTest {

    @Test
    public void settingsKeepTheSensorsPresentAndTheChoiceReachesTheMainScreen() {
        addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity main = startMain();
        // The menu only records the intent for SettingsActivity, so the test builds that activity
        // from the intent itself.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.action_settings), settings.getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListPreference sensor = fragment.findPreference(settings.getString(R.string.pref_sensor));
        // The values 11 and 1 equal Sensor.TYPE_ROTATION_VECTOR and Sensor.TYPE_ACCELEROMETER, and
        // 11 is already stored as the default once the screen is set up.
        assertArrayEquals(new CharSequence[]{"11", "1"}, sensor.getEntryValues());
        assertArrayEquals(new CharSequence[]{"Rotation vector", "Accelerometer and magnetometer"}, sensor.getEntries());
        assertEquals("11", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(settings.getString(R.string.pref_sensor), null));

        // setValue writes through to the default shared preferences. The next MainActivity
        // therefore registers the accelerometer and magnetometer and not the rotation vector.
        sensor.setValue("1");
        MainActivity next = startMain();
        assertTrue(shadowOf(sensorManager()).hasListener(next, sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertTrue(shadowOf(sensorManager()).hasListener(next, sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
        assertFalse(shadowOf(sensorManager()).hasListener(next, sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)));
    }

    @Test
    public void privacyFromTheMenuShowsItsText() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_privacy);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The recorded intent is replayed into a built PrivacyActivity, whose text comes from its
        // layout.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, intent).setup().get();
        assertEquals(privacy.getString(R.string.action_privacy), privacy.getTitle().toString());
        assertEquals(privacy.getString(R.string.privacy_text), text(privacy, R.id.lblPrivacy));
    }
}
