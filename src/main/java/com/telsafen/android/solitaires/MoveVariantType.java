package com.telsafen.android.solitaires;

/**
 * How a MoveVariant moves its cards: at once, one by one, or through free piles.
 */
public enum MoveVariantType {
	ONE, SEQUENTIALLY, COMPLEX
}
