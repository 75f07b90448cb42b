package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.telsafen.android.cards.CardData;

/**
 * One card. Suit 0..3 is spades, clubs, diamonds, hearts; value 1..13, a joker is (0, 0) and the
 * drag placeholder is (-1, -1). Cards of a CardList are linked through next and prev.
 */
public class Card {
	public final int mSuit;
	public final int mValue;
	/** 1 << value: bit 0 is the joker, bits 1..13 the values. */
	public final int mValueMask;
	/** 0x10000 << suit: bits 16..19. */
	public final int mSuitMask;
	public final int mCardMask;

	public int xPos;
	public int yPos;
	/**
	 * -1 not drawn, 0 fully visible, 1 top strip, 2 bottom strip, 3 left strip, 4 right strip,
	 * 5 drag image.
	 */
	public int mNextOffset = 0;
	public boolean mOpen = false;
	public boolean mLock = false;
	public boolean mMark = false;

	public Card next;
	public Card prev;

	private CardData mData;

	/**
	 * data may be null; the pack builds its cards before any card data exists.
	 */
	public Card(int suit, int value, CardData data) {
		mSuit = suit;
		mValue = value;
		// The placeholder (-1, -1) gets empty masks.
		mValueMask = value < 0 ? 0 : 1 << value;
		mSuitMask = suit < 0 ? 0 : 0x10000 << suit;
		mCardMask = mSuitMask | mValueMask;
		mData = data;
	}

	/**
	 * Copy for drawing elsewhere, at (0, 0) until placed; the copy is not linked into any list.
	 */
	public Card(Card src) {
		mSuit = src.mSuit;
		mValue = src.mValue;
		mValueMask = src.mValueMask;
		mSuitMask = src.mSuitMask;
		mCardMask = src.mCardMask;
		mData = src.mData;
		mOpen = src.mOpen;
		mLock = src.mLock;
		mMark = src.mMark;
		mNextOffset = src.mNextOffset;
	}

	void setCardData(CardData data) {
		mData = data;
	}

	/**
	 * Draws the whole card; callers draw a pile from the bottom up, so covered parts are
	 * overdrawn. Nothing is drawn for mNextOffset -1 or outside clip_rect (when given).
	 */
	public void draw(Canvas g, Rect clip_rect) {
		final CardData data = mData;
		if (data == null || mNextOffset == -1)
			return;

		if (clip_rect != null && !clip_rect.intersects(xPos, yPos, xPos + data.Width, yPos + data.Height))
			return;

		if (!mOpen) {
			if (data.mBackImage != null)
				g.drawBitmap(data.mBackImage, xPos, yPos, data.mBitmapPaint);
			return;
		}

		Paint paint;
		int[] colors;
		float[] positions;
		if (mMark) {
			paint = data.mMarkedPaint;
			colors = data.mMarkColors;
			positions = data.mMarkPositions;
		} else if (mNextOffset == 5) {
			paint = data.mDragPaint;
			colors = data.mDragColors;
			positions = data.mBasePositions;
		} else {
			paint = data.mNormalPaint;
			colors = data.mBaseColors;
			positions = data.mBasePositions;
		}

		// CardData sets a plain colour only for a single colour; several make a vertical gradient.
		if (colors.length > 1)
			paint.setShader(new LinearGradient(0, yPos, 0, yPos + data.Height, colors, positions,
					Shader.TileMode.CLAMP));

		// Inset by half the border, as CardData.drawEmpty does, so the outline stays inside.
		final float r = data.getBorderRadius();
		final float off = data.getBorderWidth() / 2f;
		final RectF rect = data.mTempRectF;
		rect.set(xPos + off, yPos + off, xPos + data.Width - off, yPos + data.Height - off);
		g.drawRoundRect(rect, r, r, paint);
		g.drawRoundRect(rect, r, r, data.mBorderPaint);

		if (mValue >= 1 && mValue <= 13) {
			// The low-resolution value sprites pick their row by exactly these two colours.
			int color = mSuit < 2 ? 0xFF000000 : 0xFFE70000;
			data.drawTopLeftValue(g, xPos, yPos, mValue, color);
			data.drawTopRightSuit(g, xPos, yPos, mSuit);
			data.drawBottomRightValue(g, xPos, yPos, mValue, color);
			data.drawBottomLeftSuit(g, xPos, yPos, mSuit);
			data.drawPicture(g, xPos, yPos, mSuit, mValue);
		} else if (mValue == 0 && data.mJokerImage != null) {
			g.drawBitmap(data.mJokerImage, xPos + (data.Width - data.mJokerImage.getWidth()) / 2,
					yPos + (data.Height - data.mJokerImage.getHeight()) / 2, data.mBitmapPaint);
		}
	}

	public Rect getRect() {
		Rect r = new Rect();
		getRect(r);
		return r;
	}

	/**
	 * Without card data the rectangle has zero size.
	 */
	public void getRect(Rect r) {
		if (mData == null)
			r.set(xPos, yPos, xPos, yPos);
		else
			r.set(xPos, yPos, xPos + mData.Width, yPos + mData.Height);
	}

	/**
	 * Overlap area in pixels of this card's rectangle and c's, 0 when they are apart.
	 */
	int getOverlapping(Card c) {
		if (mData == null)
			return 0;

		int dx = Math.abs(xPos - c.xPos);
		int dy = Math.abs(yPos - c.yPos);
		if (dx >= mData.Width || dy >= mData.Height)
			return 0;

		return (mData.Width - dx) * (mData.Height - dy);
	}

	/**
	 * Includes the left and top edges but not the right and bottom ones.
	 */
	boolean isBelong(int x, int y) {
		return mData != null && xPos <= x && x < xPos + mData.Width
				&& yPos <= y && y < yPos + mData.Height;
	}
}
