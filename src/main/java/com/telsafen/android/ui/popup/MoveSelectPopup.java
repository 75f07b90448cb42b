/*
 * Shows the ways to move cards from one pile onto another as a grid of small card pictures, one
 * cell per move variant. show builds the popup only when the activity has a popup layer. resize
 * lays out the grid from the card size and anchors the popup at the target pile, and draw paints
 * each variant's cards in its cell from the source pile. On release over a cell the popup hides
 * and the chosen variant goes to the game's VariantAction.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GamePlay_Type0;
import com.telsafen.android.solitaires.MoveVariant;
import com.telsafen.android.solitaires.MoveVariantType;
import com.telsafen.android.solitaires.Pile;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

public class MoveSelectPopup extends PopupContent {
	private final Pile mFromPile;
	private final Pile mToPile;
	private final Vector<MoveVariant> mVariants;
	private final Paint paint = new Paint();
	private final Rect rect = new Rect();

	private int mCellWidth;
	private int mCellPadding;
	private int mLineCount;
	private int mLineSize;
	/**
	 * Height of each grid line; lines can differ because longer stacks need more room.
	 */
	private int[] mLineHeight;
	private int mCurrent = -1;

	private MoveSelectPopup(Pile from_pile, Pile to_pile, Vector<MoveVariant> variants) {
		super(from_pile.mOwner.mGame.getActivity(), R.string.move_variants_title);
		mFromPile = from_pile;
		mToPile = to_pile;
		mVariants = variants;
	}

	public static void show(Pile from_pile, Pile to_pile, Vector<MoveVariant> variants) {
		MainActivity activity = from_pile.mOwner.mGame.getActivity();
		if (activity.mPopupLayer != null)
			activity.mPopupLayer.show(new MoveSelectPopup(from_pile, to_pile, variants));
	}

	@Override
	public void resize(int min_width, int max_width, int max_height) {
		Game game = mFromPile.mOwner.mGame;
		CardData data = game.getCardData();
		mCellPadding = data.Width / 16;
		final int cell_space = mCellPadding * 2;

		final int variant_count = mVariants.size();
		// Lines are balanced rather than filled: with 5 variants and room for 4 cells per line,
		// mLineCount is (5+3)/4 = 2 and mLineSize is (2+4)/2 = 3, giving lines of 3 and 2 instead
		// of 4 and 1.
		final int line_max_size = max_width / (data.Width + cell_space);
		mLineCount = (variant_count + line_max_size - 1) / line_max_size;
		mLineSize = (mLineCount + variant_count - 1) / mLineCount;

		mLineHeight = new int[mLineCount];

		int n = 0;
		for (MoveVariant variant : mVariants) {
			int k = n / mLineSize;
			// A cell must hold its cards fanned by yOffset, so a variant of Count cards needs
			// Height + (Count - 1) * yOffset plus padding.
			mLineHeight[k] = Math.max(mLineHeight[k], data.Height + cell_space + data.yOffset * (variant.Count - 1));
			n++;
		}

		mCellWidth = data.Width + cell_space;
		mWidth = mLineSize * mCellWidth;
		if (mWidth < min_width) {
			mWidth = min_width;
			mCellWidth = min_width / mLineSize;
		}

		mHeight = 0;
		for (int h: mLineHeight)
			mHeight += h;

		if (mHeight > max_height) {
			// Only the card area of each line shrinks, and the padding stays fixed: with card
			// areas of 200 and 100 (d 300) and q 150, the areas become 100 and 50.
			int q = max_height - mLineCount * cell_space;
			int d = mHeight - mLineCount * cell_space;
			for (int k = 0; k < mLineCount; k++)
				mLineHeight[k] = (mLineHeight[k] - cell_space) * q / d + cell_space;
			mHeight = max_height;
		}

		mAnchorX = (mToPile.mCardBounds.left + mToPile.mCardBounds.right) / 2;
		mAnchorY = (mToPile.mCardBounds.top + mToPile.mCardBounds.bottom) / 2;
		// For a pile showing several fanned cards, the anchor moves from the centre to half a card
		// offset inside one edge: layouts 0 and 1 shift it vertically, and 2 and 3 shift it
		// horizontally.
		if ((mToPile.size() > 1) && (mToPile.mOwner.mVisible != Pile.VISIBLE_ONLY_LAST))
			switch (mToPile.mOwner.getCardLayout()) {
				case 0:
					mAnchorY = mToPile.mCardBounds.top + data.yOffset / 2;
					break;
				case 1:
					mAnchorY = mToPile.mCardBounds.bottom - data.yOffset / 2;
					break;
				case 2:
					mAnchorX = mToPile.mCardBounds.left + data.xOffset / 2;
					break;
				case 3:
					mAnchorX = mToPile.mCardBounds.right - data.xOffset / 2;
					break;
			}

		mAnchorX += game.getGameView().getLeft();
		mAnchorY += game.getGameView().getTop();

		final int screen_center_y = (game.mScreen.top + game.mScreen.bottom) /2;
		// The callout points up for targets in the upper half of the screen and down otherwise.
		mCallout = (mAnchorY < screen_center_y)  ? PopupContent.TOP_CALLOUT : PopupContent.BOTTOM_CALLOUT;
	}

	@Override
	public void draw(Canvas canvas, int left, int top) {
		Game game = mFromPile.mOwner.mGame;
		CardData data = game.getCardData();
		final int cell_x_off = (mCellWidth - data.Width) / 2;

		int y = top;
		int n = 0;

		for (int line = 0; line < mLineCount; line++) {
			int y2 = y + mLineHeight[line];
			for (int column = 0; column < mLineSize; column++) {
				if (n >= mVariants.size()) {
					// The last line may be partial; Correct is called on this exit as on the
					// normal one, after drawing changed the cards' positions and flags.
					mFromPile.Correct();
					return;
				}

				MoveVariant variant;
				variant = mVariants.get(n);

				int x = left + mCellWidth * column;

				if (n == mCurrent) {
					rect.set(x, y, mCellWidth + x, y2);
					paint.reset();
					paint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(rect, paint);
				}

				int card_x = x + cell_x_off;
				int card_y = y + mCellPadding;
				rect.set(card_x, card_y, data.Width + card_x, y2 - mCellPadding);

				int first,last,step;

				switch (variant.Type) {
					case SEQUENTIALLY:
						// Moved one by one, the pile's top card lands first, under the others, so
						// the cell draws it first.
						first = mFromPile.size() - 1;
						last = first - variant.Count + 1;
						step = -1;
						break;
					// Other types draw in pile order: the top Count cards when several move, or
					// only the card at variant.Number for a single card.
					default:
						if (variant.Count > 1) {
							last = mFromPile.size() - 1;
							first = last - variant.Count + 1;
						} else
							last = first = variant.Number;
						step = 1;

				}

				if (variant.Count > 1) {
					Card card = mFromPile.getCard(first);
					if (card != null) {
						card.mNextOffset = 1;
						card.xPos = card_x;
						card.yPos = card_y;
						card.mMark = false;
						card.draw(canvas, rect);
					}
					card_y += data.yOffset;
					if (variant.Count > 2) {
						// Middle cards share the space left below the first offset: 60 pixels for
						// 5 cards gives steps of 20, capped at yOffset and kept at least twice the
						// card border.
						int y_step = (y2 - mCellPadding - card_y - data.Height) / (variant.Count - 2);
						if (y_step > data.yOffset)
							y_step = data.yOffset;
						else if (y_step < 2 * data.mBorder)
							y_step = 2 * data.mBorder;
						// The loop stops before last, which is drawn below with mNextOffset 0 as
						// the fully visible card.
						for (int k = first + step; k != last; k += step) {
							card = mFromPile.getCard(k);
							if (card != null) {
								card.mNextOffset = 1;
								card.xPos = card_x;
								card.yPos = card_y;
								card.mMark = false;
								card.draw(canvas, rect);
							}
							card_y += y_step;
						}
					}
				}

				Card card = mFromPile.getCard(last);
				if (card != null) {
					card.mNextOffset = 0;
					card.xPos = card_x;
					card.yPos = card_y;
					card.mMark = false;
					card.draw(canvas, rect);
				}

				n++;

			}

			y = y2;
		}

		mFromPile.Correct();
	}

	private int getNumberByPos(int x, int y) {
		if (x < 0 || y < 0) return -1;

		// The column comes from x, then the lines are walked by their heights; the index is line *
		// mLineSize + column, and cells past the last variant give -1.
		int column = x / mCellWidth;
		if (column >= mLineSize) return -1;

		int line_y = 0;
		for (int line = 0; line < mLineCount; line++) {
			line_y += mLineHeight[line];
			if (y < line_y)
				return (mLineSize * line + column < mVariants.size()) ? mLineSize * line + column : -1;
		}

		return -1;
	}

	@Override
	public boolean touchDown(int x, int y) {
		mCurrent = getNumberByPos(x, y);
		if (mCurrent >= 0)
			mActivity.mPopupLayer.invalidate();
		return true;
	}

	@Override
	public void touchUp(int x, int y) {
		touchMove(x, y);
		if (mCurrent >= 0 && mCurrent < mVariants.size()) {
			// The popup hides before the action, and only GamePlay_Type0 games act on the chosen
			// variant.
			mActivity.mPopupLayer.hide(this, false);
			Game game = mFromPile.mOwner.mGame;
			if (game instanceof GamePlay_Type0)
				((GamePlay_Type0) game).VariantAction(mFromPile, mToPile, mVariants.get(mCurrent));
		}
		mCurrent = -1;
	}

	@Override
	public void touchMove(int x, int y) {
		int new_current = getNumberByPos(x, y);
		if (new_current != mCurrent) {
			mCurrent = new_current;
			mActivity.mPopupLayer.invalidate();
		}
	}

	@Override
	public void touchCancel() {
		if (mCurrent >= 0) {
			mCurrent = -1;
			mActivity.mPopupLayer.invalidate();
		}
	}
}
