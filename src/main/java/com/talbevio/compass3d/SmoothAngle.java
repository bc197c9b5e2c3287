/*
 * Smooths angles in degrees by taking exponentially weighted sums of their sines and cosines over
 * a circular history of fixed length, so the wrap at 360 does not skew the result. The first
 * updateAngle call, or an explicit initAngle, fills the history with one angle. Later calls
 * replace the oldest sample and return the atan2 of the weighted sums, mapped to 0 to 360.
 */
package com.talbevio.compass3d;

public class SmoothAngle {

    private final float[] angleHist;
    private final int histLength;
    private final float histDeprec;
    private int histIndex;
    private final float histDivisor;
    private final float histDecay;
    private float histSinTotal;
    private float histCosTotal;
    private boolean isInit;

    public SmoothAngle(int srch_length, float srch_deprec)
    {
        histLength = srch_length;
        histDeprec = srch_deprec;
        // The decay per step is chosen so the oldest of histLength samples carries weight
        // srch_deprec; e.g. length 11 and deprec 0.1 give a decay of 0.1^(1/10) ≈ 0.794.
        histDecay = (float)Math.exp( Math.log(histDeprec)/(histLength-1) );
        histDivisor = (1-histDecay)/(float)(1-Math.pow(histDecay,histLength));
        angleHist = new float[histLength];
        isInit = false;
    }


    public float initAngle(float iangle_deg) {
        histSinTotal = 0;
        histCosTotal = 0;
        for (int iIdx = 0; iIdx < histLength; iIdx++)
        {
            float irad = (float)Math.toRadians(iangle_deg);
            angleHist[iIdx] = irad;
            histSinTotal = (float)( ( histSinTotal * histDecay ) + Math.sin(irad) );
            histCosTotal = (float)( ( histCosTotal * histDecay ) + Math.cos(irad) );
        }
        isInit = true;

        return iangle_deg;
    }

    public float updateAngle(float iangle_deg)
    {
        if (!isInit) {
            initAngle(iangle_deg);
        } else {
            float irad = (float)Math.toRadians(iangle_deg);
            // Remove the oldest sample, decay the rest, then add the new one
            histSinTotal = (float)( histSinTotal - Math.sin(angleHist[histIndex]) * histDeprec );
            histCosTotal = (float)( histCosTotal - Math.cos(angleHist[histIndex]) * histDeprec );
            histSinTotal = histSinTotal * histDecay;
            histCosTotal = histCosTotal * histDecay;
            angleHist[histIndex] = irad;
            histSinTotal = (float)( histSinTotal + Math.sin(irad) );
            histCosTotal = (float)( histCosTotal + Math.cos(irad) );
            histIndex = (histIndex + 1)%histLength;
        }
        // Mixing samples of 350 and 10 through sine and cosine gives a result near 0, not 180.
        // Adding 360 and then taking mod 360 maps atan2's -180 to 180 range onto 0 to 360.
        float oangle_deg = (float)( Math.toDegrees(
                (float)Math.atan2(histSinTotal,histCosTotal) ) + 360.0 ) % (float)360;

        return oangle_deg;
    }
}
