package com.telsafen.android.cards;

import android.content.Context;

import com.jaldalia.spidersolitaires.R;

/**
 * Card sets built into the app. The ordinal is the value stored under CardData.CARDS_NUMBER_KEY
 * and the position in the card style spinner.
 */
public enum BuildinCards {
	NORMAL(R.string.cards_normal, false),
	// The QVGA sheets give smaller pictures and values
	COMPACT(R.string.cards_compact, true);

	public final int mNameId;
	private final boolean mQvga;

	BuildinCards(int name_id, boolean qvga) {
		mNameId = name_id;
		mQvga = qvga;
	}

	/**
	 * Every call decodes a new set of bitmaps.
	 */
	public CardDataResources create(Context context) {
		return new LoResCardData(context, mQvga);
	}
}
