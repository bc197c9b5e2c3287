/*
 * Robolectric tests of how the main screen turns rotation-vector or
 * accelerometer-plus-magnetometer events into attitude, heading and the choice between compass
 * rose and slide, with direct checks of Tilt states and YawRoll blending. Events go through
 * Device.feed, and each activity is started only after the sensors and preferences it needs are
 * set.
 */
package com.talbevio.compass3d;

import static com.talbevio.compass3d.Device.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainSensorTest {

    private static int drawableOf(MainActivity a, int id) {
        // Returns the resource id the ImageView's drawable was created from, which tells the
        // normal rose from the inverted one.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flatDeviceShowsTheRoseAndItsHeading() {
        addSensors(Sensor.TYPE_ROTATION_VECTOR);
        MainActivity a = startMain();
        // With a rotation vector sensor present, the activity registers itself as its listener at
        // start.
        assertTrue(shadowOf(sensorManager()).hasListener(a, sensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)));

        // Lying flat, its top turned 30 degrees east of north (a turn of -30 about z).
        feed(Sensor.TYPE_ROTATION_VECTOR, turn(2, -30));
        assertEquals("Flat", text(a, R.id.tvAttitude));
        assertEquals("30", text(a, R.id.tvHeading));
        // The azimuth is 360 minus the heading, 330 for 30, and the rose is rotated by the same
        // 330 so that it turns against the device.
        assertEquals("330", text(a, R.id.tvAzimuth));
        assertEquals("0", text(a, R.id.tvTilt));
        assertEquals(330f, a.findViewById(R.id.ivCompassRose).getRotation(), 0.01f);
        assertEquals(R.drawable.compass_rose, drawableOf(a, R.id.ivCompassRose));
        assertEquals(View.VISIBLE, visibility(a, R.id.compass_rose));
        assertEquals(View.GONE, visibility(a, R.id.compass_slide));

        // Face down: past 90 degrees of tilt the inverted rose is shown.
        feed(Sensor.TYPE_ROTATION_VECTOR, turn(0, 180));
        assertEquals("Flat inverted", text(a, R.id.tvAttitude));
        // turn(0, 180) is (1, 0, 0, about 0), half a turn about x, which is read as a tilt of 180.
        assertEquals("180", text(a, R.id.tvTilt));
        assertEquals(R.drawable.compass_rose_inv, drawableOf(a, R.id.ivCompassRose));
    }

    @Test
    public void uprightDeviceShowsTheSlideOncePastTheFlatThreshold() {
        // The game rotation vector alone is enough to drive the attitude.
        addSensors(Sensor.TYPE_GAME_ROTATION_VECTOR);
        MainActivity a = startMain();
        // A first flat event sets the state that the next steps leave from.
        feed(Sensor.TYPE_GAME_ROTATION_VECTOR, turn(2, 0));
        assertEquals("Flat", text(a, R.id.tvAttitude));

        // Leaving flat takes 60 degrees of tilt, though 45 would enter portrait from unknown.
        feed(Sensor.TYPE_GAME_ROTATION_VECTOR, turn(0, 50));
        assertEquals("Flat", text(a, R.id.tvAttitude));

        // 80 degrees passes the 60-degree threshold, and the slide and its spacer replace the
        // rose.
        feed(Sensor.TYPE_GAME_ROTATION_VECTOR, turn(0, 80));
        assertEquals("Portrait", text(a, R.id.tvAttitude));
        assertEquals("80", text(a, R.id.tvTilt));
        assertEquals(View.GONE, visibility(a, R.id.compass_rose));
        assertEquals(View.VISIBLE, visibility(a, R.id.compass_slide));
        assertEquals(View.VISIBLE, visibility(a, R.id.ivSlideSpacer));
    }

    @Test
    public void accelerometerAndMagnetometerGiveTheSameAttitude() {
        addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        // Not among the best types: without a choice nothing is registered.
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
        startMain();
        assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());

        // The value "1" selects accelerometer plus magnetometer, and a new activity then registers
        // both.
        setPreference(R.string.pref_sensor, "1");
        MainActivity a = startMain();
        assertTrue(shadowOf(sensorManager()).hasListener(a, sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
        assertTrue(shadowOf(sensorManager()).hasListener(a, sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));

        // Field of the flat device facing 30 degrees: north lies at -30 degrees from its y axis, and dips.
        feed(Sensor.TYPE_MAGNETIC_FIELD, -10f, 17.320508f, -40f);
        // With x = -10 and y = 17.32, the field's horizontal part is 20 long at atan2(-10, 17.32)
        // = -30 degrees. The accelerometer's 9.81 on z alone means flat and face up, so the
        // heading must match the rotation-vector test's 30.
        feed(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        assertEquals("Flat", text(a, R.id.tvAttitude));
        assertEquals("30", text(a, R.id.tvHeading));
    }

    @Test
    public void compassOffKeepsBothDisplays() {
        // With the compass preference off, both displays stay visible even in portrait, and the
        // slide spacer is hidden.
        setPreference(R.string.pref_compass, false);
        addSensors(Sensor.TYPE_ROTATION_VECTOR);
        MainActivity a = startMain();
        feed(Sensor.TYPE_ROTATION_VECTOR, turn(2, 0));
        feed(Sensor.TYPE_ROTATION_VECTOR, turn(0, 80));
        assertEquals("Portrait", text(a, R.id.tvAttitude));
        assertEquals(View.VISIBLE, visibility(a, R.id.compass_rose));
        assertEquals(View.VISIBLE, visibility(a, R.id.compass_slide));
        assertEquals(View.GONE, visibility(a, R.id.ivSlideSpacer));
    }

    @Test
    public void tiltStatesFromPitchAndRoll() {
        float r80 = (float) Math.toRadians(80);
        // Tilt takes its two angles in radians. 80 degrees in the first argument gives portrait
        // and in the second gives landscape, and the sign picks the inverted side, in opposite
        // ways for the two arguments. π in the first argument is flat inverted.
        assertEquals(Tilt.EState.ES_FLAT, new Tilt(0.1f, -0.1f).getState(45, 45));
        assertEquals(Tilt.EState.ES_FLAT_INV, new Tilt((float) Math.PI, 0f).getState(45, 45));
        assertEquals(Tilt.EState.ES_LAND_INV, new Tilt(0f, r80).getState(45, 45));
        assertEquals(Tilt.EState.ES_LAND, new Tilt(0f, -r80).getState(45, 45));
        assertEquals(Tilt.EState.ES_PORT, new Tilt(r80, 0f).getState(45, 45));
        assertEquals(Tilt.EState.ES_PORT_INV, new Tilt(-r80, 0f).getState(45, 45));
        // Null angles give the unknown state.
        assertEquals(Tilt.EState.ES_UNKNOWN, new Tilt(null, null).getState(45, 45));
        // A 50 degree tilt is flat only while the flat threshold is 60.
        assertEquals(Tilt.EState.ES_FLAT, new Tilt((float) Math.toRadians(50), 0f).getState(60, 45));
    }

    @Test
    public void yawRollBlendsRollIntoYawNearThePole() {
        // The constructor takes radians, while getYaw and getRoll are compared in degrees.
        // Blending starts at the 86-degree limit.
        float limit = (float) Math.toRadians(86);
        float yaw = (float) Math.toRadians(100);
        float roll = (float) Math.toRadians(20);
        // At 88 degrees, halfway from the limit to the pole, half the roll moves into yaw.
        YawRoll up = new YawRoll(yaw, (float) Math.toRadians(88), roll, limit);
        assertTrue(up.isNearSing());
        assertEquals(110f, up.getYaw(), 0.01f);
        assertEquals(10f, up.getRoll(), 0.01f);
        // At -89 degrees the weight is (89 - 86) / 4 = 0.75, so 15 of the 20 roll degrees move:
        // yaw 115 and roll 5, in the same direction as at +88.
        YawRoll down = new YawRoll(yaw, (float) Math.toRadians(-89), roll, limit);
        assertTrue(down.isNearSing());
        assertEquals(115f, down.getYaw(), 0.01f);
        assertEquals(5f, down.getRoll(), 0.01f);
        // 45 degrees is below the limit, so yaw and roll pass through unchanged.
        YawRoll away = new YawRoll(yaw, (float) Math.toRadians(45), roll, limit);
        assertFalse(away.isNearSing());
        assertEquals(100f, away.getYaw(), 0.01f);
        assertEquals(20f, away.getRoll(), 0.01f);
    }
}
