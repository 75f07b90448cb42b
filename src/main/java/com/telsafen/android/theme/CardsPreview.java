package com.telsafen.android.theme;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.solitaires.Card;
import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.ui.MainActivity;

/**
 * A row of sample cards drawn with the current card set, value font and size, overlapping so that
 * every value corner shows. Nothing is drawn until setCards is called.
 */
public class CardsPreview extends View {
	/**
	 * Suit and value of each sample card, e.g. {3, 10} is the ten of hearts.
	 */
	private static final int[][] SAMPLE_CARDS = {{0, 1}, {3, 10}, {1, 11}, {2, 12}, {0, 13}};

	private CardData mData = null;
	private final Card[] mCards = new Card[SAMPLE_CARDS.length];

	public CardsPreview(Context context) {
		super(context);
	}

	public CardsPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardsPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Rebuilds the cards from the activity's current card resources. Font, value size and AJQK
	 * apply to sets that draw their values as text.
	 */
	public void setCards(MainActivity activity, CardSize size, Typeface font) {
		if (mData != null)
			mData.release();
		mData = new CardData(activity, size, font, true);

		for (int i = 0; i < mCards.length; i++) {
			mCards[i] = new Card(SAMPLE_CARDS[i][0], SAMPLE_CARDS[i][1], mData);
			mCards[i].mOpen = true;
			// Every card but the last has the next one over it, leaving its left strip visible.
			mCards[i].mNextOffset = (i < mCards.length - 1) ? 3 : 0;
		}

		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before the first setCards the height is that of a normal card, 4:3 to its width.
		int height = (mData != null) ? mData.Height : CardData.getNormalWidth(getContext()) * 4 / 3;
		height += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mData == null)
			return;

		// The row is centred horizontally.
		int x = (getWidth() - mData.Width - mData.xOffset * (mCards.length - 1)) / 2;
		for (Card card : mCards) {
			card.xPos = x;
			card.yPos = getPaddingTop();
			card.draw(canvas, null);
			x += mData.xOffset;
		}
	}
}
