/*
 * A condition that always passes, whatever the card, pile or group.
 */
package com.telsafen.android.solitaires;

/** Пустое условие */
public final class ConditionEmpty extends Condition {

	ConditionEmpty() {

	}

	@Override
	boolean Examine(int cardMask, int pileNumber, PileGroup groupFrom) {
		return true;
	}

}
