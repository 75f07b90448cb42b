/*
 * Reads a count of regions from a BitStack and, for each region, a first index and a length stored
 * minus one, kept in parallel arrays.
 */
package com.telsafen.android.solitaires;

public final class CloseRegion {
    public final int mCount;
    public final int[] mFirst;
    public final int[] mLength;

    CloseRegion(BitStack stack) {
        mCount = stack.getIntF(3, 8);
        if (mCount > 0) {
            mFirst = new int[mCount];
            mLength = new int[mCount];

            for (int i = 0; i < mCount; i++) {
                mFirst[i] = stack.getInt(4, 8);
                mLength[i] = stack.getInt(4, 8) + 1;
            }
        } else {
            // The arrays are null when the count is 0, so mCount must be checked before indexing
            // them.
            mFirst = null;
            mLength = null;
        }
    }
}
