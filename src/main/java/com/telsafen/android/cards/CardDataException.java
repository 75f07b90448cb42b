package com.telsafen.android.cards;

/**
 * A file of a card set is missing or unreadable.
 */
@SuppressWarnings("serial")
class CardDataException extends Exception {
	CardDataException(String message) {
		super(message);
	}
}
