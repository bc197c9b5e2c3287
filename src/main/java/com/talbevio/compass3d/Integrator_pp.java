/*
 * Accumulates a value by Euler steps: each update adds the derivative times the fixed period and
 * returns the new total.
 */
package com.talbevio.compass3d;

public class Integrator_pp
{
	private float mPeriod;
	private float mValue;

	public Integrator_pp(float period, float start)
	{
		mPeriod = period;
		mValue = start;
	}

	public float get() {return mValue;}

	public float update(float deriv)
	{
		mValue += (deriv * mPeriod);
		return mValue;
	}
}
