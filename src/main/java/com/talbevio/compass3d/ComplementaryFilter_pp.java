/*
 * Fuses a rate with the accelerometer tilt angle. The gap between the tilt and the last output
 * feeds a proportional term (2k) and an integrated k-squared term, and the rate is subtracted
 * before the output integrator. Both integrators step by the constructor's period, so update must
 * be called at that rate.
 */
package com.talbevio.compass3d;

public class ComplementaryFilter_pp {
	private float mK;
	private float mOneG;
	private float mAngle;
	private Integrator_pp mInternal;
	private Integrator_pp mOutput;
	private float mPrevOutput;
	private float mPerpendicular;

	public ComplementaryFilter_pp(float period, float k, float iBias,
								  float aX, float aY, float aZ, float oneG) {
		mK = k;
		mOneG = oneG;
		mInternal = new Integrator_pp(period, -iBias);
		mPerpendicular = (float) Math.sqrt((aY * aY) + (aZ * aZ));
		mOutput = new Integrator_pp(period, -(float) Math.atan2(aX,mPerpendicular));
		mPrevOutput = mOutput.get();
	}

	public float update(float xRate, float aX, float aY, float aZ) {
		float accelMag = (float) Math.sqrt((aX * aX) + (aY * aY) + (aZ * aZ));
		mPerpendicular = (float) Math.sqrt((aY * aY) + (aZ * aZ));
		mAngle = -(float) Math.atan2(aX,mPerpendicular);
		float err = mAngle - mPrevOutput;
		// This is how far total acceleration strays from oneG, as a fraction; e.g. 1.1 g gives
		// 0.1, which is above 0.05, so the tilt error is dropped.
		float absAccel = Math.abs(accelMag - mOneG) / mOneG;
		// Ignore the accelerometer angle while under non-gravity acceleration
		if (absAccel > 0.05) {
			err = 0;
		}
		float input = mInternal.update(err * mK * mK) + (err * 2 * mK) - xRate;
		mPrevOutput = mOutput.update(input);
		return mPrevOutput;
	}
}
