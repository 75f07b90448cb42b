/*
 * Holds one layout coordinate, decoded from the rule stream or given directly: an anchor type, a
 * position counted in card sizes, and whether an extra offset applies.
 */
package com.telsafen.android.solitaires;

public abstract class Coordinate {
	public static final int FROM_TOP = 0;
	public static final int FROM_LEFT = 0;
	public static final int FROM_BOTTOM = 1;
	public static final int FROM_RIGHT = 1;
	public static final int FROM_CENTER = 2;
	public static final int FROM_CENTER_PLUS_HALF_CARD = 3;
	
	public final int mType;
	public final int mPos;
	public final boolean	mOffset;
	
	Coordinate(DataSource src) {
		mType = src.mRule.getInt(2);
		int pos = src.mRule.getInt(1, 5);
		// Center anchors use a signed position: nonzero fields below 9 become negative and the
		// rest shift down by 8, so 3 gives -6 and 9 gives 1.
		if ((mType > FROM_BOTTOM) && (pos != 0)) {
			if (pos < 9)
				pos -= 9;
			else
				pos -= 8;
		}
		mPos = pos;
		mOffset = src.mRule.getFlag();
	}
	
	Coordinate() {
		mPos = 0;
		mType = 0;
		mOffset = false;
	}
	
	Coordinate (int type, int pos, boolean offset) {
		mType = type;
		mPos = pos;
		mOffset = offset;
	}
}
