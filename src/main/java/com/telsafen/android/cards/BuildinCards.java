package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

/**
 * Card sets built into the app. The ordinal is the value stored under CardData.CARDS_NUMBER_KEY
 * and the position in the card style spinner.
 */
public enum BuildinCards {
	// The values are text, in the value font, size and letters chosen on the cards page
	NORMAL(R.string.cards_normal, false, true),
	// The QVGA sheets give smaller pictures and values
	COMPACT(R.string.cards_compact, true, false);

	public final int mNameId;
	private final boolean mQvga;
	private final boolean mTextValues;

	BuildinCards(int name_id, boolean qvga, boolean text_values) {
		mNameId = name_id;
		mQvga = qvga;
		mTextValues = text_values;
	}

	/**
	 * Every call decodes a new set of bitmaps.
	 */
	public CardDataResources create(Context context) {
		if (!mTextValues)
			return new LoResCardData(context, mQvga);

		return new LoResCardData(context, mQvga) {
			@Override
			public CardValueData getValueData(MainActivity activity, CardSize size, Typeface font) {
				return new TextCardValueData(activity, size, font);
			}
		};
	}
}
