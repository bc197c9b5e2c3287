/*
 * Builds GeoPose-style JSON strings from a location and yaw, pitch and roll in degrees. init
 * copies the location and stores the angles and an optional time. Each getter joins fixed text
 * fragments with formatted numbers. The quaternion is computed from the angles the first time it
 * is needed and cached in quat. Location arrays are read as longitude, latitude, height.
 */
package com.talbevio.compass3d;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class GeoPose {
    private String LOG_ID = "3DCompass";
    private Double[] loc = null;
    private Double[] ypr = null;
    private Double[] quat = null;
    private Long time = null;

    private final int YPR_YAW=0;
    private final int YPR_PITCH=1;
    private final int YPR_ROLL=2;
    private final int N_YPR=3;

    private final int QUAT_X=0;
    private final int QUAT_Y=1;
    private final int QUAT_Z=2;
    private final int QUAT_W=3;
    private final int N_QUAT=4;

    private final String DF_LOC = "0.0000000";
    private final String DF_ALT = "0.00";
    /** JSON always takes a decimal point, whatever the device's locale. */
    private final DecimalFormatSymbols DF_SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);

    /**
     * The fragments are joined in a fixed order. gpTerm2 closes both the inner object and the
     * outer object, while gpTerm1 closes only the outer object after the bare validTime number.
     */
    private final String gpLocation = "{\"position\": {";
    private final String gpAngles = "}, \"angles\": {";
    private final String gpQuaternion = "}, \"quaternion\": {";
    private final String gpTerm2 = "} }\n";
    private final String gpFrameSpec = "{\"frameSpecification\": { \"authority\": \"/geopose/1.0\", \"id\": \"LTP-ENU\", \"parameters\": ";
    private final String gpValidTime = "}, \"validTime\": ";
    private final String gpTerm1 = "}\n";

    public GeoPose(Double[] location, double yaw_deg, double pitch_deg, double roll_deg) {
     init(location, yaw_deg, pitch_deg, roll_deg, null);
    }
    public GeoPose(Double[] location, double yaw_deg, double pitch_deg, double roll_deg, long epochTime_ms) {
     init(location, yaw_deg, pitch_deg, roll_deg, epochTime_ms);
    }

    private void init(Double[] location, double yaw_deg, double pitch_deg, double roll_deg, Long epochTime_ms) {
        // Cloning means later changes to the caller's array do not change this pose; a null
        // location stays null and leaves the position fields empty.
        loc = (location != null) ? location.clone(): null;
        ypr = new Double[N_YPR];
        ypr[YPR_YAW] = yaw_deg;
        ypr[YPR_PITCH] = pitch_deg;
        ypr[YPR_ROLL] = roll_deg;
        // This stays null when the time-less constructor is used, and getAdvancedJson() then
        // leaves out validTime.
        time = epochTime_ms;
    }

    /**
     * Produces {"position": {lon, lat, h}, "angles": {yaw, pitch, roll} } with the numbers
     * formatted by gpLocJson and gpYpr.
     */
    protected String getBasicEulerJson() {
        String resultString = gpLocation + gpLocJson(loc);
        resultString += gpAngles + gpYpr(ypr);
        resultString += gpTerm2;
        return resultString;
    }
    protected String getBasicQuatJson() {
        // The angles are set only in init, so the cached quaternion stays valid for the life of
        // the object.
        if (quat == null) {
            quat = calcQuaternion(ypr);
        }
        String resultString = gpLocation + gpLocJson(loc);
        resultString += gpQuaternion + gpQuat(quat);
        resultString += gpTerm2;
        return resultString;
    }
    /**
     * With a stored time, validTime follows the quaternion and one brace closes the document;
     * without it, gpTerm2 closes the quaternion object and the outer object.
     */
    protected String getAdvancedJson() {

        String resultString = getFrameSpecQuat();
        if (time != null) {
            resultString += gpValidTime + time;
            resultString += gpTerm1;
        } else {
            resultString += gpTerm2;
        }
        return resultString;
    }
    /**
     * This uses the given time even when a time was stored at construction.
     */
    protected String getAdvancedJson(long epochTime_ms) {

        String resultString = getFrameSpecQuat();
        resultString += gpValidTime + String.valueOf(epochTime_ms);
        resultString += gpTerm1;
        return resultString;
    }
    private String getFrameSpecQuat() {
        if (quat == null) {
            quat = calcQuaternion(ypr);
        }
        // The location is placed in parameters as a quoted query-style string, e.g.
        // "longitude=…&latitude=…&height=…".
        String resultString = gpFrameSpec + "\"" + gpLocParams(loc) + "\"";

        resultString += gpQuaternion + gpQuat(quat);
        return resultString;
    }

    protected String gpLocJson(Double[] JLoc) {
        String resultString = "";

        if (JLoc != null) {
            // Longitude and latitude get seven fraction digits and height gets two, with a US
            // decimal point; e.g. 8.5 becomes 8.5000000 and a height of 12.3 becomes 12.30.
            DecimalFormat dfLoc = new DecimalFormat(DF_LOC, DF_SYMBOLS);
            DecimalFormat dfAlt = new DecimalFormat(DF_ALT, DF_SYMBOLS);
            resultString = "\"lon\": " + dfLoc.format(JLoc[0]);
            resultString += ", \"lat\": " + dfLoc.format(JLoc[1]);
            resultString += ", \"h\": " + dfAlt.format(JLoc[2]);
        }

        return resultString;
    }
    protected String gpLocParams(Double[] JLoc) {
        String resultString = "";

        if (JLoc != null) {
            DecimalFormat dfLoc = new DecimalFormat(DF_LOC, DF_SYMBOLS);
            DecimalFormat dfAlt = new DecimalFormat(DF_ALT, DF_SYMBOLS);
            resultString = "longitude=" + dfLoc.format(JLoc[0]);
            resultString += "&latitude=" + dfLoc.format(JLoc[1]);
            resultString += "&height=" + dfAlt.format(JLoc[2]);
        }

        return resultString;
    }

    protected String gpYpr(Double[] JYpr) {
        String resultString = "";

        if (JYpr != null) {
            // Angles get four fraction digits, e.g. 90 becomes 90.0000.
            DecimalFormat df = new DecimalFormat("0.0000", DF_SYMBOLS);
            resultString = "\"yaw\": " + df.format(JYpr[YPR_YAW]);
            resultString += ", \"pitch\": " + df.format(JYpr[YPR_PITCH]);
            resultString += ", \"roll\": " + df.format(JYpr[YPR_ROLL]);
        }

        return resultString;
    }
    protected String gpQuat(Double[] JQuat) {
        String resultString = "";

        if (JQuat != null) {
            // Quaternion components get six fraction digits.
            DecimalFormat df = new DecimalFormat("0.000000", DF_SYMBOLS);
            resultString = "\"x\": " + df.format(JQuat[QUAT_X]);
            resultString += ", \"y\": " + df.format(JQuat[QUAT_Y]);
            resultString += ", \"z\": " + df.format(JQuat[QUAT_Z]);
            resultString += ", \"w\": " + df.format(JQuat[QUAT_W]);
        }

        return resultString;
    }

    /**
     * Turns yaw (about Z), pitch (about Y) and roll (about X) into a unit quaternion for the
     * rotation Z·Y·X. For example, all zeros give (0, 0, 0, 1), and yaw 90 alone gives z = w ≈
     * 0.707107.
     */
    private Double[] calcQuaternion(Double[] ypr_deg) {
        Double[] resultQuat;

        // Quaternion parts use the sine and cosine of half of each rotation angle.
        double dHalfAngle = 0.5;
        double dRad_1 = Math.toRadians(ypr_deg[YPR_YAW]*dHalfAngle);
        double dRad_2 = Math.toRadians(ypr_deg[YPR_PITCH]*dHalfAngle);
        double dRad_3 = Math.toRadians(ypr_deg[YPR_ROLL]*dHalfAngle);
        double dC1 = Math.cos(dRad_1);
        double dS1 = Math.sin(dRad_1);
        double dC2 = Math.cos(dRad_2);
        double dS2 = Math.sin(dRad_2);
        double dC3 = Math.cos(dRad_3);
        double dS3 = Math.sin(dRad_3);
        double dS3C2 = dS3 * dC2;
        double dC3S2 = dC3 * dS2;
        double dC3C2 = dC3 * dC2;
        double dS3S2 = dS3 * dS2;
        resultQuat = new Double[N_QUAT];
        resultQuat[QUAT_X] = (dS3C2 * dC1) - (dC3S2 * dS1);
        resultQuat[QUAT_Y] = (dC3S2 * dC1) + (dS3C2 * dS1);
        resultQuat[QUAT_Z] = (dC3C2 * dS1) - (dS3S2 * dC1);
        resultQuat[QUAT_W] = (dC3C2 * dC1) + (dS3S2 * dS1);

        return resultQuat;
    }
}
