/*
 * Unit tests of the math helpers: circular smoothing in SmoothAngle, the acceleration gate of
 * ComplementaryFilter_pp, and GeoPose's three JSON layouts. The Robolectric runner supplies a
 * working org.json, which the plain Android stubs lack.
 */
package com.talbevio.compass3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SensorMathTest {

    @Test
    public void smoothAngleAveragesOnTheCircleOverItsWindow() {
        SmoothAngle around = new SmoothAngle(5, 0.05f);
        around.updateAngle(350f);
        float mean = around.updateAngle(10f);
        // 350 and 10 must average near 0, not 180, and the check accepts either side of the wrap.
        assertTrue("got " + mean, Math.min(mean, 360f - mean) < 5f);

        SmoothAngle window = new SmoothAngle(5, 0.05f);
        // After one 0 and four 90s, the five-sample window is full.
        window.updateAngle(0f);
        float angle = 0f;
        for (int i = 0; i < 4; i++) angle = window.updateAngle(90f);
        // One 0 degree sample is left, with the weight 0.05.
        assertEquals(88.41f, angle, 0.05f);
        // A fifth 90 pushes the 0 out of the window, leaving exactly 90.
        assertEquals(90f, window.updateAngle(90f), 0.01f);
    }

    @Test
    public void complementaryFilterFollowsTheRateUnderNonGravityAcceleration() {
        float g = 9.81f;
        // A device tilted 30 degrees at rest reads ax = 9.81·sin 30° = 4.905 and az = 9.81·cos 30°
        // = 8.496, and the start is -30° = -0.5236 radians.
        float ax = (float) (g * Math.sin(Math.toRadians(30)));
        float az = (float) (g * Math.cos(Math.toRadians(30)));
        float start = (float) -Math.toRadians(30);

        ComplementaryFilter_pp still = new ComplementaryFilter_pp(0.01f, 1f, 0f, ax, 0f, az, g);
        // The same reading with zero rate keeps the output where it started.
        assertEquals(start, still.update(0f, ax, 0f, az), 1e-6f);
        assertEquals(start, still.update(0f, ax, 0f, az), 1e-6f);

        // At one g the accelerometer's level reading pulls the output towards 0.
        ComplementaryFilter_pp pulled = new ComplementaryFilter_pp(0.01f, 1f, 0f, ax, 0f, az, g);
        // 0.5236 is the 30-degree gap between the level reading and the output. The expected value
        // moves the start towards 0 by 0.01·(0.01 + 2) times that gap.
        assertEquals(start + 0.01f * (0.01f * 0.5236f + 2 * 0.5236f), pulled.update(0f, 0f, 0f, g), 1e-5f);

        // At 1.2 g the same reading is ignored, and the rate alone moves the output.
        ComplementaryFilter_pp shaken = new ComplementaryFilter_pp(0.01f, 1f, 0f, ax, 0f, az, g);
        // With a rate of 1, the output falls by 0.01 per update: 0.01 below the start, then 0.02.
        assertEquals(start - 0.01f, shaken.update(1f, 0f, 0f, 1.2f * g), 1e-6f);
        assertEquals(start - 0.02f, shaken.update(1f, 0f, 0f, 1.2f * g), 1e-6f);
    }

    @Test
    public void geoPoseWritesEulerQuaternionAndAdvancedJson() throws Exception {
        Double[] where = {13.405, 52.52, 34.567};
        // The position array is ordered lon, lat, height, and the angles are yaw, pitch and roll
        // in degrees.
        GeoPose pose = new GeoPose(where, 90, 10, -5, 1700000000000L);

        JSONObject euler = new JSONObject(pose.getBasicEulerJson());
        assertEquals(13.405, euler.getJSONObject("position").getDouble("lon"), 1e-9);
        assertEquals(52.52, euler.getJSONObject("position").getDouble("lat"), 1e-9);
        // The height is rounded to two decimals, 34.567 to 34.57.
        assertEquals(34.57, euler.getJSONObject("position").getDouble("h"), 1e-9);
        assertEquals(90.0, euler.getJSONObject("angles").getDouble("yaw"), 0);
        assertEquals(10.0, euler.getJSONObject("angles").getDouble("pitch"), 0);
        assertEquals(-5.0, euler.getJSONObject("angles").getDouble("roll"), 0);

        JSONObject turned = new JSONObject(new GeoPose(null, 90, 0, 0).getBasicQuatJson());
        assertEquals(0, turned.getJSONObject("position").length());
        JSONObject q = turned.getJSONObject("quaternion");
        assertEquals(0.0, q.getDouble("x"), 0);
        assertEquals(0.0, q.getDouble("y"), 0);
        // Yaw 90 about z gives sin 45° = cos 45° = 0.707107. A zero tolerance means the JSON holds
        // exactly six decimals.
        assertEquals(0.707107, q.getDouble("z"), 0);
        assertEquals(0.707107, q.getDouble("w"), 0);

        JSONObject timed = new JSONObject(pose.getAdvancedJson());
        assertEquals(1700000000000L, timed.getLong("validTime"));
        assertEquals("/geopose/1.0", timed.getJSONObject("frameSpecification").getString("authority"));
        // The frame parameters write lon and lat with seven decimals and the height with two.
        assertEquals("longitude=13.4050000&latitude=52.5200000&height=34.57",
                timed.getJSONObject("frameSpecification").getString("parameters"));
        assertEquals(new JSONObject(pose.getBasicQuatJson()).getJSONObject("quaternion").toString(),
                timed.getJSONObject("quaternion").toString());
        // An explicit time replaces the one given to the constructor.
        assertEquals(42L, new JSONObject(pose.getAdvancedJson(42L)).getLong("validTime"));

        // Without position or time, the advanced form has no validTime, leaves the parameters
        // empty and holds the identity quaternion.
        JSONObject untimed = new JSONObject(new GeoPose(null, 0, 0, 0).getAdvancedJson());
        assertFalse(untimed.has("validTime"));
        assertEquals("", untimed.getJSONObject("frameSpecification").getString("parameters"));
        assertEquals(1.0, untimed.getJSONObject("quaternion").getDouble("w"), 0);

        // A locale with a decimal comma writes the same JSON.
        String eulerText = pose.getBasicEulerJson(), advancedText = pose.getAdvancedJson();
        // Germany's locale writes 1,5 for 1.5, so equal output shows the numbers do not follow the
        // default locale. The finally restores the default locale for later tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals(eulerText, pose.getBasicEulerJson());
            assertEquals(advancedText, pose.getAdvancedJson());
        } finally {
            Locale.setDefault(before);
        }
    }
}
