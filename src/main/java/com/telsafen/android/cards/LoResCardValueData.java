/*
 * Draws card values as cells cut on the fly from a bitmap strip of 13 value columns by 3 colour
 * rows, plus a separate joker label. The strip is chosen from the card size and the QVGA flag, and
 * every metric reports the one fixed cell size.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class LoResCardValueData implements CardValueData {
	private Bitmap mText;
	private Bitmap mJokerText;
	private int mWidth;
	private int mHeight;

	private final Paint paint = new Paint();
	private final Rect src_rect = new Rect();
	private final Rect dst_rect = new Rect();

	public LoResCardValueData(Context context, CardSize size, boolean qvga) {
		final Resources res = context.getResources();
		int text_id, joker_id;
		// Small QVGA cards use the qvga_small strips, while normal QVGA cards reuse the hvga_small
		// ones.
		if (size == CardSize.SMALL) {
			if (qvga) {
				text_id = R.drawable.rus_value_qvga_small;
				joker_id = R.drawable.rus_joker_text_qvga_small;
			} else {
				text_id = R.drawable.rus_value_hvga_small;
				joker_id = R.drawable.rus_joker_text_hvga_small;
			}
		} else {
			if (qvga) {
				text_id = R.drawable.rus_value_hvga_small;
				joker_id = R.drawable.rus_joker_text_hvga_small;
			} else {
				text_id = R.drawable.rus_value_hvga_normal;
				joker_id = R.drawable.rus_joker_text_hvga_normal;
			}
		}

		mText = BitmapFactory.decodeResource(res, text_id);
		mJokerText = BitmapFactory.decodeResource(res, joker_id);

		// Integer division fixes the cell size; a 260x60 strip gives 20x20 cells.
		mWidth = mText.getWidth() / 13;
		mHeight = mText.getHeight() / 3;
	}

	@Override
	public int getMaxTop() {
		return mHeight;
	}

	@Override
	public int getMaxWidth() {
		return mWidth;
	}

	@Override
	public void setMaxWidth(int width) {
	}

	@Override
	public int getMaxHeight() {
		return mHeight;
	}

	@Override
	public int getTop(int value) {
		// Every cell sits wholly above the y that drawValue receives, so the top is the full cell
		// height and the bottom is 0.
		return mHeight;
	}

	@Override
	public int getBottom(int value) {
		return 0;
	}

	@Override
	public int getWidth(int value) {
		return mWidth;
	}

	@Override
	public boolean isFontChanged(MainActivity activity) {
		return false;
	}

	@Override
	public void drawValue(Canvas canvas, int value, int color, int x, int y,
			int x_text_off) {
		// Opaque black selects row 0 and the second listed colour selects row 1; any other colour
		// falls to row 2.
		switch (color) {
		case 0xFF000000:
			src_rect.top = 0;
			break;

		case 0xFFE70000:
			src_rect.top = mHeight;
			break;

		default:
			src_rect.top = mHeight * 2;
		}
		// Values start at 1, so value 11 with 20-pixel cells starts at column 200.
		src_rect.left = (value - 1) * mWidth;
		src_rect.bottom = src_rect.top + mHeight;
		src_rect.right = src_rect.left + mWidth;

		// The cell's bottom edge lands on y, as getTop and getBottom report.
		dst_rect.set(x, y - mHeight, x + mWidth, y);

		canvas.drawBitmap(mText, src_rect, dst_rect, paint);
	}

	@Override
	public void drawJoker(Canvas canvas, int x, int y, int max_width) {
		// Drawn unscaled with its top-left corner at (x, y).
		canvas.drawBitmap(mJokerText, x, y, paint);
	}

}
