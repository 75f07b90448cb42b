/*
 * Popup content showing every card of one pile as copies laid out in rows, anchored at the pile's
 * center with the callout chosen by screen half. Tapping another nonempty pile of the same group
 * outside the box switches the popup to that pile in place.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardList;
import com.telsafen.android.solitaires.Game;
import com.telsafen.android.solitaires.GameView;
import com.telsafen.android.solitaires.Pile;
import com.telsafen.android.solitaires.PileGroup;
import com.telsafen.android.ui.MainActivity;

public class ShowPilePopup extends PopupContent {

	private Pile mPile;
	private CardList mCards = new CardList();

	private ShowPilePopup(Pile pile) {
		super(pile.mOwner.mGame.getActivity());
		setPile(pile);
	}

	/**
	 * Copies carry the source face state, so laying out and drawing them leaves the game's own
	 * cards untouched.
	 */
	private void setPile(Pile pile) {
		mPile = pile;

		CardData data = pile.mOwner.mGame.getCardData();

		mCards.clear();
		for (Card src_card : pile) {
			Card card = new Card(src_card.mSuit, src_card.mValue, data);
			card.mOpen = src_card.mOpen;
			mCards.add(card);
		}
	}

	public static void show(Pile pile) {
		MainActivity activity = pile.mOwner.mGame.getActivity();
		if (activity.mPopupLayer != null)
			activity.mPopupLayer.show(new ShowPilePopup(pile));
	}

	@Override
	public void resize(int min_width, int max_width, int max_height) {
		Game game = mPile.mOwner.mGame;
		CardData data = game.getCardData();

		int pile_size = mCards.size();
		// With no cards or card data, size and anchor keep their previous values.
		if ((pile_size == 0) || (data == null))
			return;

		// Cards overlap by xOffset, so a row holds one full card plus as many offsets as fit:
		// max_width 300, Width 80, xOffset 20 gives 220 / 20 + 1 = 12. A 0 result falls back to
		// one row.
		int line_size = (max_width - data.Width) / data.xOffset + 1;
		int line_count;
		if ((line_size > pile_size) || (line_size == 0)) {
			line_size = pile_size;
			line_count = 1;
		} else {
			line_count = (pile_size + line_size - 1) / line_size;
		}

		int x = 0;
		int y = 0;
		int n = 0;
		int last_n = pile_size - 1;
		int line_end = line_size - 1;

		for (Card card : mCards) {
			card.xPos = x;
			card.yPos = y;

			// The last card of each row and of the pile gets mNextOffset 0, and the next card
			// starts one card height down.
			if ((n == last_n) || (n % line_size == line_end)) {
				card.mNextOffset = 0;
				x = 0;
				y += data.Height;
			} else {
				card.mNextOffset = 3;
				x += data.xOffset;
			}
			n++;
		}

		mWidth = data.Width + data.xOffset * (line_size - 1);
		mHeight = data.Height * line_count;
		// Pile center converted from GameView to layer coordinates by adding the view's offset.
		mAnchorX = (mPile.mCardBounds.left + mPile.mCardBounds.right) / 2 + game.getGameView().getLeft();
		mAnchorY = (mPile.mCardBounds.top + mPile.mCardBounds.bottom) / 2 + game.getGameView().getTop();
		int screen_center_y = (game.mScreen.top + game.mScreen.bottom) / 2;
		// Show below the pile in the upper half of the screen, above it otherwise
		mCallout = (mAnchorY < screen_center_y) ? TOP_CALLOUT : BOTTOM_CALLOUT;
	}

	@Override
	public void draw(Canvas canvas, int left, int top) {
		for (Card card : mCards) {
			// Positions are shifted to the draw origin only for the call and then restored, so the
			// layout stays relative to the content.
			card.xPos += left;
			card.yPos += top;
			card.draw(canvas, null);
			card.xPos -= left;
			card.yPos -= top;
		}
	}

	@Override
	public boolean outsideTouchDown(int x, int y) {
		PileGroup group = mPile.mOwner;
		if ((group.mPile.length <= 1) || (group.mVisible == Pile.VISIBLE_ALL))
			return false;

		GameView game_view = mActivity.getPlayPage().getGameView();
		// Touch points arrive in layer coordinates; pile bounds are in GameView coordinates.
		x -= game_view.getLeft();
		y -= game_view.getTop();

		Pile find_pile = null;
		for (Pile pile : group.mPile)
			if ((pile != mPile) && (pile.size() > 0) && pile.mCardBounds.contains(x, y)) {
				find_pile = pile;
				break;
			}

		if (find_pile != null) {
			setPile(find_pile);
			mActivity.mPopupLayer.updateContent();
			return true;
		}

		return false;
	}
}
