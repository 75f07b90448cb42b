package com.telsafen.android.solitaires;

/**
 * Card size type: SMALL cards are a tenth of the shorter screen side wide, NORMAL an eighth.
 */
public enum CardSize {
	NORMAL, SMALL;

	/**
	 * The rule bit: 1 is SMALL, anything else NORMAL.
	 */
	public static CardSize get(int i) {
		return i == 1 ? SMALL : NORMAL;
	}
}
