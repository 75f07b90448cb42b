/*
 * Lists the game customization options, each with its own single-bit mask and string resource ids
 * for a title and a text; two options pass 0 as their text id.
 */
package com.telsafen.android.solitaires;

import com.jaldalia.spidersolitaires.R;

public enum Customization {
	FOUNDATION_ENABLE_REMOVE(0x10000, R.string.customize_foundation_remove_title, R.string.customize_foundation_remove), 
	TABLEAU_ANY_CARD_TO_EMPTY(0x20000, R.string.customize_any_to_empty_tableau_title, R.string.customize_any_to_empty_tableau), 
	PACK_UNLIMITED_ROUND(0x40000, R.string.customize_pack_unlimited_round_title, 0), 
	PACK_OPEN_BY_ONE(0x80000, R.string.customize_open_by_one_title, R.string.customize_open_by_one), 
	SHUFFLE(0x100000, R.string.customize_shuffle_title, 0), 
	TWO_REDEAL(0x200000, R.string.customize_2_redeal_title, R.string.customize_2_redeal),
	WRAP_CARDS(0x400000, R.string.customize_wrap_cards_title, R.string.customize_wrap_cards);
	
	public final int MASK;
	public final int TITLE_ID;
	public final int TEXT_ID;
	
	Customization(int mask, int title_id, int text_id) {
		MASK = mask;
		TITLE_ID = title_id;
		TEXT_ID = text_id;
	}
	
	/**
	 * Matches the whole mask exactly, so a value that combines several option bits returns null,
	 * as does an unknown value.
	 */
	public static Customization getByMask(int mask) {
		for (Customization item : values())
			if (item.MASK == mask)
				return item;
		
		return null;
	}
}
