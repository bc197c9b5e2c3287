package com.talbevio.compass3d;

public class Tilt {

	// [Enums]

	/** Surface orientation states. */
	public enum EState {

		/** Initial state. */
		ES_UNKNOWN	(0),

		/** Portrait mode (vertical). */
		ES_PORT		(1),

		/** Inversed portrait mode (upside-down). */
		ES_PORT_INV (2),

		/** Landscape mode (horizontal). */
		ES_LAND		(3),

		/** Inversed landscape mode. */
		ES_LAND_INV	(4),

		/** Horizontal planar (main) mode. */
		ES_FLAT		(5),

		/** Inversed horizontal planar mode. */
		ES_FLAT_INV	(6);

		// [Alloc / Dealloc]
		EState(int pIndex) {
			// The index is what getState(int) matches on, so each constant needs a distinct value.
			mIndex = pIndex;
		}

		// [Getters / Setters]
		public int getIndex() {
			return mIndex;
		}

		// [Variables]
		private int mIndex;	

		// [Statics]
		/** Returns fitting state from index. */
		public static EState getState(int pIndex) {
			// An index that matches no constant gives ES_UNKNOWN rather than null.
			EState result = ES_UNKNOWN;
			for (EState s : EState.values()) {
				if (s.getIndex() == pIndex) {
					result = s;
					break;
				}
			}
			return result;
		}

	}

	// [Class impl.]
	public Tilt() {
		init(null);
	}

	/**
	 * Pitch and roll are in radians; all results are in degrees. mScreen is set only when both are
	 * given.
	 */
	public Tilt(Float pPitch, Float pRoll) {
		init(pPitch);
		if (pPitch == null) {
			if (pRoll != null) {
				mAngle = new Float(Math.toDegrees(Math.abs(pRoll.floatValue())));
				// Roll alone tilts sideways: negative roll points at 270, otherwise 90.
				mDir = new Float(pRoll.floatValue() < 0 ? 270 : 90);
			}
		} else if (pRoll != null) {
			// Compute cos / sin of pitch and roll
			double c1 = Math.cos(pPitch);
			double s1 = Math.sin(pPitch);
			double c2 = Math.cos(pRoll);
			double s2 = Math.sin(pRoll);
			// calculate tilt angle
			mAngle = new Float(Math.toDegrees(Math.acos(c1*c2)));
			// calculate direction
			mDir = new Float((Math.toDegrees(Math.atan2(-c1 * s2, s1 * c2)) + 360) % 360);
			// calculate screen angle
			mScreen = new Float(Math.toDegrees(Math.acos(c1 * s2)));
		} else {
			// Pitch alone tilts along the forward axis: negative pitch points at 180, otherwise 0.
			mAngle = new Float(Math.toDegrees(Math.abs(pPitch.floatValue())));
			mDir = new Float(pPitch.floatValue() < 0 ? 180 : 0);
		}
	}

	private void init(Float pPitch) {
		mAngle = null;
		mDir = null;
		mScreen = null;
		mPitch = pPitch;
	}

	// [Getters / Setters]
	public boolean hasTiltAngle() {
		return mAngle != null;
	}

	public Float getTiltAngle() {
		return mAngle;
	}

	public boolean hasDirAngle() {
		return mDir != null;
	}

	public Float getDirAngle() {
		return mDir;
	}

	public boolean hasScreenAngle() {
		return mScreen != null;
	}

	public Float getScreenAngle() {
		return mScreen;
	}


	/**
	 * Flat is tested first, then landscape by screen angle, then portrait by pitch sign. A pitch
	 * of exactly 0 gives ES_PORT_INV.
	 */
	public EState getState(float pMax, float pLandMax) {
		EState result = EState.ES_UNKNOWN;
		if (mAngle != null) {
			float tilt = mAngle.floatValue();
			if (tilt < pMax || tilt > 180 - pMax) {
				if ( tilt < pMax) {
					result = EState.ES_FLAT;
				} else {
					result = EState.ES_FLAT_INV;
				}
			} else if (mScreen != null) {
				float screen = mScreen.floatValue();
				if (screen < pLandMax || screen > 180 - pLandMax) {
					if ( screen < pLandMax) {
						result = EState.ES_LAND_INV;
					} else {
						result = EState.ES_LAND;
					}
				} else if (mPitch != null) {
					if (mPitch > 0) {
						result = EState.ES_PORT;
					} else {
						result = EState.ES_PORT_INV;
					}
				}
			}
		}
		return result;
	}

	// [Variables]
	/** Debug. */
	private String LOG_ID = "3DCompass";

	/** Original pitch. */
	private Float mPitch;

	/** Tilt angle. */
	private Float mAngle;

	/** Tilt direction. */
	private Float mDir;

	/** Screen orientation. */
	private Float mScreen;

}
