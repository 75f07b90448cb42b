package com.telsafen.android.solitaires;

import java.util.Arrays;

/**
 * A stream of bits, written at the end and read from a position. Fields are most significant bit
 * first, and each byte is filled from bit 7 down: stream bit k is (buf[k >> 3] >> (7 - (k & 7))) & 1.
 * Reading past the end gives 0 bits.
 */
public class BitStack {
	private byte[] mData;
	private int mSize;
	private int mPos;

	/**
	 * An empty stack to write to.
	 */
	public BitStack() {
		mData = new byte[64];
	}

	public BitStack(byte[] data) {
		mData = data;
		mSize = data.length * 8;
	}

	/**
	 * Reads the hex text written by toString.
	 */
	public BitStack(String s) {
		mData = new byte[s.length() / 2];
		for (int i = 0; i < mData.length; i++)
			mData[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4)
					| Character.digit(s.charAt(2 * i + 1), 16));
		mSize = mData.length * 8;
	}

	public void ResetPos() {
		mPos = 0;
	}

	public void add(boolean b) {
		if (mSize == mData.length * 8)
			mData = Arrays.copyOf(mData, mData.length * 2 + 1);

		if (b)
			mData[mSize >> 3] |= (byte) (0x80 >> (mSize & 7));
		mSize++;
	}

	/**
	 * Writes the low n bits of value.
	 */
	public void add(int value, int n) {
		for (int i = n - 1; i >= 0; i--)
			add(((value >> i) & 1) != 0);
	}

	/**
	 * The writer for getInt(a, b): a clear flag and a bits when the value fits, otherwise a set
	 * flag and b bits.
	 */
	public void add(int value, int a, int b) {
		if (value >= 0 && value < (1 << a)) {
			add(false);
			add(value, a);
		} else {
			add(true);
			add(value, b);
		}
	}

	public boolean getFlag() {
		int k = mPos++;
		if (k >= mSize)
			return false;
		return ((mData[k >> 3] >> (7 - (k & 7))) & 1) != 0;
	}

	/**
	 * Reads n bits (0..31) as an unsigned value.
	 */
	public int getInt(int n) {
		int value = 0;
		for (int i = 0; i < n; i++)
			value = (value << 1) | (getFlag() ? 1 : 0);
		return value;
	}

	/**
	 * A flag, then b bits when it is set or a bits when it is clear.
	 */
	public int getInt(int a, int b) {
		return getFlag() ? getInt(b) : getInt(a);
	}

	/**
	 * Like getInt(a, b), but the long form continues after the short range: 2^a + b bits.
	 */
	public int getIntF(int a, int b) {
		return getFlag() ? (1 << a) + getInt(b) : getInt(a);
	}

	/**
	 * Two hex digits per byte, the last byte zero-padded.
	 */
	@Override
	public String toString() {
		int count = (mSize + 7) / 8;
		StringBuilder out = new StringBuilder(count * 2);
		for (int i = 0; i < count; i++) {
			out.append(Character.forDigit((mData[i] >> 4) & 0x0F, 16));
			out.append(Character.forDigit(mData[i] & 0x0F, 16));
		}
		return out.toString();
	}
}
