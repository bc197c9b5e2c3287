package com.talbevio.compass3d;

public class YawRoll {

	// [Class impl]
	YawRoll(Float pYaw, Float pPitch, Float pRoll) {
		// LIMIT is an instance initializer, so it is already set when the constructor body runs.
		fix(pYaw, pPitch, pRoll, LIMIT);
	}

	YawRoll(Float pYaw, Float pPitch, Float pRoll, float pLimit) {
		fix(pYaw, pPitch, pRoll, pLimit);
	}

	/**
	 * Inputs are in radians; stored values are in degrees. If any input is null, no pole blending
	 * happens and isNearSing stays false.
	 */
	private void fix(Float pYaw, Float pPitch, Float pRoll, float pLimit) {
		// Get pitch (in degrees)
		mPitch = pPitch;
		if (mPitch != null)
			mPitch = (float)Math.toDegrees(mPitch.floatValue());
		// Set limit (in degrees)
		mLimit = (float)Math.toDegrees(pLimit);
		mIsNearSing = false;
		if (pYaw == null || pPitch == null || pRoll == null) {
			mRoll = pRoll;
			if (mRoll != null)
				mRoll = (float)Math.toDegrees(mRoll.floatValue());
			mYaw = pYaw;
			if (mYaw != null)
				mYaw = ((float)Math.toDegrees(mYaw.floatValue()) + 360) % 360;
		} else if (Math.abs(mPitch - 90) < 90 - mLimit) {
			// f runs from 0 at the pole to 1 at the limit. With a limit of 86 and pitch 88, f =
			// 0.5, so half the roll moves into yaw.
			float f = Math.abs(mPitch - 90) / (90 - mLimit);
			mRoll = (float)Math.toDegrees(pRoll * f);
			mYaw = (float)Math.toDegrees(pYaw + pRoll * (1 - f));
			mYaw = (mYaw + 360) % 360;
			mIsNearSing = true;
		} else if (Math.abs(mPitch + 90) < 90 - mLimit) {
			float f = Math.abs(mPitch + 90) / (90 - mLimit);
			mRoll = (float)Math.toDegrees(pRoll * f);
			mYaw = (float)Math.toDegrees(pYaw + pRoll * (1 - f));
			mYaw = (mYaw + 360) % 360;
			mIsNearSing = true;
		} else {
			mRoll = pRoll;
			if (mRoll != null)
				mRoll = (float)Math.toDegrees(mRoll.floatValue());
			mYaw = pYaw;
			if (mYaw != null)
				mYaw = ((float)Math.toDegrees(mYaw.floatValue()) + 360) % 360;
		}
	}


	// [Getters / Setters]
	/** True if close to singularity. */
	public boolean isNearSing() {
		return mIsNearSing;
	}

	/** Has yaw. */
	public boolean hasYaw() {
		return mYaw != null;
	}

	/** Got yaw. */
	public Float getYaw() {
		return mYaw;
	}

	/** Has pitch. */
	public boolean hasPitch() {
		return mPitch != null;
	}

	/** Got pitch. */
	public Float getPitch() {
		return mPitch;
	}

	/** Has roll. */
	public boolean hasRoll() {
		return mRoll != null;
	}

	/** Got roll. */
	public Float getRoll() {
		return mRoll;
	}


	// [Constant]
	final private float LIMIT = (float) Math.asin(0.998);

	// [Variables]
	/** Are we close to singularity ? */
	private boolean mIsNearSing;


	/** Close-to-pole limit. */
	private float mLimit;

	/** Fixed yaw, */
	private Float mYaw;

	/** Fixed pitch. */
	private Float mPitch;

	/** Fixed roll. */
	private Float mRoll;


}
