/*
 * Builds the settings screen from XML and limits the sensor list preference to sensors the device
 * has. The default sensor comes from SensorUtils.getBestSensorType and is stored as the value when
 * none is saved yet. Entries whose type id has no sensor are then removed, keeping labels and
 * values paired by index.
 */
package com.talbevio.compass3d;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat {
    private String LOG_ID = "3DCompass";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Log.d(LOG_ID, "SettingsFragment:onCreatePreferences");
        setPreferencesFromResource(R.xml.root_preferences, rootKey);

        // FILTER: Filter sensor list
        ListPreference prefSensor_lst = getPreferenceManager().findPreference(getString(R.string.pref_sensor));
        SensorManager sensorMgr = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Preference values are strings, so the chosen type id is converted; with no sensor
        // service or no matching sensor, the default is "-1".
        String defaultSensor = String.valueOf(sensorMgr != null ? SensorUtils.getBestSensorType(sensorMgr, SensorUtils.SENSOR_LIST) : -1);
        prefSensor_lst.setDefaultValue(defaultSensor);
        if (prefSensor_lst.getValue() == null) {
            // to apply default value when the app runs very first time of launch the app
            prefSensor_lst.setValue(defaultSensor);
        }
        // Apply array to list
        CharSequence[] entries = prefSensor_lst.getEntries();
        CharSequence[] entryValues = prefSensor_lst.getEntryValues();
        ArrayList<CharSequence> newEntries_array = new ArrayList<CharSequence>();
        ArrayList<CharSequence> newValues_array = new ArrayList<CharSequence>();
        for (int iIdx = 0; iIdx <  entryValues.length; iIdx++) {
            // Each entry value must parse as an integer sensor type id, or Integer.valueOf throws
            // NumberFormatException.
            if (SensorUtils.isSensorAvailable(sensorMgr, Integer.valueOf(entryValues[iIdx].toString()))) {
                // Save valid entries only
                newEntries_array.add(entries[iIdx]);
                newValues_array.add(entryValues[iIdx]);
            }
        }
        // Labels and values are rebuilt from two lists filled in the same step, so index i still
        // labels value i.
        CharSequence[] newEntries = newEntries_array.toArray(new CharSequence[newEntries_array.size()]);
        CharSequence[] newValues = newValues_array.toArray(new CharSequence[newValues_array.size()]);
        prefSensor_lst.setEntries(newEntries);
        prefSensor_lst.setEntryValues(newValues);
    }
}
