/*
 * Turns a Coordinate into the horizontal pixel edges of a card slot inside an area that starts at
 * left and is width wide. The position is measured in card widths from the left edge, the right
 * edge or the center. getLeft and getRight use the same anchor, so together they bound one card
 * column.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.cards.CardData;

public class CoordinateX extends Coordinate {
	public static final int FROM_LEFT = 0;
	public static final int FROM_RIGHT = 1;
	public static final int FROM_CENTER = 2;
	public static final int FROM_CENTER_PLUS_HALF_CARD = 3;

	CoordinateX(DataSource src) {
		super(src);
	}
	
	CoordinateX() { }
	
	public CoordinateX (int type, int pos, boolean offset) {
		super(type, pos, offset);
	}
	
	int getLeft(int left, int width, CardData cardView, int offset) {
		switch (mType) {
		case FROM_LEFT:
			left += cardView.Width * mPos;
			if (mOffset)
				left += offset;
			break;
		case FROM_RIGHT:
			// Example: with width 800, card width 100, mPos 0 and left 0, this gives left 700, and
			// getRight gives 800, which is the rightmost card.
			left += width - cardView.Width * (mPos + 1);
			if (mOffset)
				left -= offset;
			break;
		case FROM_CENTER:
			left += width / 2 + cardView.Width * mPos;
			// For center anchors the offset pushes away from the center in the direction of mPos's
			// sign; position 0 moves right.
			if (mOffset)
				left += (mPos < 0) ? -offset : offset;
			break;
		case FROM_CENTER_PLUS_HALF_CARD:
			// Shifting by half a card centers card 0 on the middle of the area.
			left += width / 2 - cardView.Width/2 + cardView.Width * mPos;
			if (mOffset)
				left += (mPos < 0) ? -offset : offset;
			break;
		}
		return left;
	}
	
	int getRight(int left, int width, CardData cardView, int offset) {
		int right = left;
		switch (mType) {
		case FROM_LEFT:
			right = left + cardView.Width * (mPos + 1);
			if (mOffset)
				right += offset;
			break;
		case FROM_RIGHT:
			right = left + width - cardView.Width * mPos;
			if (mOffset)
				right -= offset;
			break;
		case FROM_CENTER:
			right = left + width / 2 + cardView.Width * mPos;
			if (mOffset)
				right += (mPos < 0) ? -offset : offset;
			break;
		case FROM_CENTER_PLUS_HALF_CARD:
			right = left + width / 2 + cardView.Width / 2 + cardView.Width * mPos;
			if (mOffset)
				right += (mPos < 0) ? -offset : offset;
			break;
		}
		return right;
	}

}
