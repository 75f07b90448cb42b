/*
 * Computes the vertical pixel edges of a card slot in the same way as the horizontal version.
 * Center anchors use the given centerY and halfCardHeight instead of half the height and the card
 * height.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.cards.CardData;

public class CoordinateY extends Coordinate {
	CoordinateY(DataSource src) {
		super(src);
	}
	
	CoordinateY() { }
	
	public CoordinateY (int type, int pos, boolean offset) {
		super(type, pos, offset);
	}
	
	int getTop(int top, int height, CardData cardView, int offset, int centerY, int halfCardHeight) {
		switch (mType) {
		case FROM_TOP:
			top += cardView.Height * mPos;
			if (mOffset)
				top += offset;
			break;
		case FROM_BOTTOM:
			// Anchored at the bottom, mPos 0 sets the card flush with the area's bottom edge, less
			// the offset when it is set.
			top += height - cardView.Height * (mPos + 1);
			if (mOffset)
				top -= offset;
			break;
		case FROM_CENTER:
			top += centerY + 2 * halfCardHeight * mPos;
			if (mOffset)
				top += (mPos < 0) ? -offset : offset;
			break;
		case FROM_CENTER_PLUS_HALF_CARD:
			// Example: with top and offset 0, centerY 400, halfCardHeight 60 and mPos -1, this
			// gives top 220, and getBottom gives 340, which is one card height lower.
			top += centerY - halfCardHeight + 2 * halfCardHeight * mPos; 
			if (mOffset)
				top += (mPos < 0) ? -offset : offset;
			break;
		}
		return top;
	}

	int getBottom(int top, int height, CardData cardView, int offset, int centerY, int halfCardHeight) {
		int bottom = top;
		switch (mType) {
		case FROM_TOP:
			bottom = top + cardView.Height * (mPos + 1);
			if (mOffset)
				bottom += offset;
			break;
		case FROM_BOTTOM:
			bottom = top + height - cardView.Height * mPos;
			if (mOffset)
				bottom -= offset;
			break;
		case FROM_CENTER:
			bottom = top + centerY + 2 * halfCardHeight * mPos;
			if (mOffset)
				bottom += (mPos < 0) ? -offset : offset;
			break;
		case FROM_CENTER_PLUS_HALF_CARD:
			bottom = top + centerY + halfCardHeight + 2 * halfCardHeight * mPos;
			if (mOffset)
				bottom += (mPos < 0) ? -offset : offset;
			break;
		}
			
		return bottom;
	}

}
