/*
 * Picks a rotation sensor: getBestSensorType walks a list of sensor type ids in order of
 * preference, skips -1 placeholders, and returns the first type the SensorManager reports, or -1
 * if none.
 */
package com.talbevio.compass3d;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class SensorUtils {
    private static String LOG_ID = "3DCompass";

    /**
     * Order of preference is rotation vector, then geomagnetic rotation vector (API 19+), then
     * game rotation vector (API 18+); types the running API level lacks become -1.
     */
    protected static final int SENSOR_LIST[] = {Sensor.TYPE_ROTATION_VECTOR, Build.VERSION.SDK_INT >= 19 ? Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR : -1, Build.VERSION.SDK_INT >= 18 ? Sensor.TYPE_GAME_ROTATION_VECTOR : -1};

    protected static int getBestSensorType(SensorManager sensorMgr, int[] sensorTypeList) {
        int resultType = -1;

        for (int iIdx : sensorTypeList) {
            if (iIdx != -1) {
                if (isSensorAvailable(sensorMgr, iIdx)) {
                    resultType = iIdx;
                    break;
                }
            }
        }
        Log.d(LOG_ID,"SensorUtils:getBestSensorType " + resultType);

        return resultType;
    }

    /**
     * Returns true when the manager lists at least one sensor of the given type.
     */
    protected static boolean isSensorAvailable(SensorManager sensorMgr, int sensorActivity) {
        boolean retrievalSuccess = true;

        List<Sensor> resultList;
        resultList = sensorMgr.getSensorList(sensorActivity);
        if (resultList.isEmpty()) {
            retrievalSuccess = false;
        }

        return retrievalSuccess;
    }
}
