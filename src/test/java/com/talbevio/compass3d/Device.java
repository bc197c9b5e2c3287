/*
 * Static helpers drive Robolectric's shadowed device. Tests add sensors and write preferences,
 * then startMain builds the main screen, then they feed sensor events and read views back. Sensors
 * have to be added before startMain, because the tests expect the listeners to be registered when
 * the activity starts.
 */
package com.talbevio.compass3d;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.app.Activity;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: the device as Robolectric's shadows give it, and the main screen run on it. */
final class Device {

    static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void addSensors(int... types) {
        // feed later finds each added sensor again by type with getDefaultSensor.
        for (int type : types) shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
    }

    /**
     * key is a string resource id that is resolved to the preference key. A Boolean is stored as a
     * boolean, and any other value is cast to String, so other types throw ClassCastException.
     */
    static void setPreference(int key, Object value) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) editor.putBoolean(context.getString(key), (Boolean) value);
        else editor.putString(context.getString(key), (String) value);
        // commit writes at once, so the next activity started reads the value.
        editor.commit();
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends one event of the default sensor of that type to its listeners, then runs SensorTask. */
    static void feed(int type, float... values) {
        // The inline executor runs AsyncTask work on the calling thread, and idling the main
        // looper then delivers the posted results before the views are read.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Sensor sensor = sensorManager().getDefaultSensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Rotation vector of a turn by deg degrees about the device's x (0) or z (2) axis. */
    static float[] turn(int axis, double deg) {
        float[] v = new float[4];
        // This is the half-angle form of a unit quaternion with w last, as in Android's rotation
        // vector: turn(2, -30) gives (0, 0, -0.258819, 0.965926).
        v[axis] = (float) Math.sin(Math.toRadians(deg / 2));
        v[3] = (float) Math.cos(Math.toRadians(deg / 2));
        return v;
    }

    static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int visibility(Activity root, int id) {
        return root.findViewById(id).getVisibility();
    }
}
