/*
 * Draws card values as text in a chosen typeface, caching glyph metrics for the joker label at
 * index 0 and for ranks 1 to 13. The constructor takes the labels and the font size from Settings,
 * then measures every label. drawValue and drawJoker lay text out one character at a time,
 * squeezing it horizontally when it is wider than its box. isFontChanged lets callers detect that
 * the activity's current value font no longer matches the cached one.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class TextCardValueData implements CardValueData {

	/**
	 * Indexed by card value; a top is the distance above the baseline and a bottom the distance
	 * below it.
	 */
	private final int[] mTop = new int[14];
	private final int[] mBottom = new int[14];
	private final int[] mWidth = new int[14];
	private final String[] mValues = new String[14];
	private final int mMaxHeight;
	private final int mMaxTop;
	/**
	 * Starts as the widest single-character label and can be replaced through setMaxWidth;
	 * drawValue uses it as the box width.
	 */
	private int mMaxWidth;
	private final Typeface mFont;
	private final float mFontSize;

	private final Paint paint = new Paint();
	private final Rect bounds = new Rect();

	public static final String SMALL_VALUE_FONT_KEY = "SMALL_VALUE_FONT";
	public static final String NORMAL_VALUE_FONT_KEY = "NORMAL_VALUE_FONT";
	public static final String USE_AJQK_KEY = "USE_AJQK";

	public TextCardValueData(MainActivity activity, CardSize size, Typeface font) {
		final Settings settings = activity.mSettings;

		// A null font falls back to the activity's current value font, then to Typeface.DEFAULT.
		if (font == null) {
			font = activity.mValueFonts.getCurrent();
			if (font == null)
				font = Typeface.DEFAULT;
		}

		mFont = font;

		for (int i = 2; i <= 10; i++) {
			mValues[i] = Integer.toString(i);
		}

		if (settings.getBoolean(USE_AJQK_KEY, false)) {
			mValues[0] = "Joker";
			mValues[1] = "A";
			mValues[11] = "J";
			mValues[12] = "Q";
			mValues[13] = "K";
		} else {
			mValues[0] = activity.getString(R.string.Joker);
			mValues[1] = activity.getString(R.string.A);
			mValues[11] = activity.getString(R.string.J);
			mValues[12] = activity.getString(R.string.Q);
			mValues[13] = activity.getString(R.string.K);
		}

		final String font_key;
		if (size == CardSize.SMALL) {
			font_key = SMALL_VALUE_FONT_KEY;
		} else {
			font_key = NORMAL_VALUE_FONT_KEY;
		}

		// A stored size takes precedence; otherwise the size is 22 for small cards and 26 for
		// others, and it is then multiplied by the display scale.
		final int font_size = settings.getInt(font_key,
				getDefaultFontSize(activity, size));

		mFontSize = font_size * Utils.getScale(activity);

		paint.setAntiAlias(true);
		paint.setTextSize(mFontSize);
		paint.setTypeface(font);

		int max_height = 0;
		int max_width = 0;
		int max_top = 0;
		int max_descent = 0;

		// Only single-character labels feed the maximum width, so "10" and the joker label never
		// widen the box. Longer labels are measured glyph by glyph, summing ink widths and keeping
		// the tallest top and the deepest bottom, matching how drawValue places each glyph.
		for (int i = 0; i <= 13; i++) {
			final String value = mValues[i];
			final int len = value.length();
			int width = 0;
			if (len == 1) {
				paint.getTextBounds(value, 0, 1, bounds);
				width = bounds.width();
				max_width = Math.max(max_width, width);
				mTop[i] = -bounds.top;
				mBottom[i] = bounds.bottom;
			} else {
				mTop[i] = mBottom[i] = 0;
				for (int k = 0; k < len; k++) {
					paint.getTextBounds(value, k, k + 1, bounds);
					width += bounds.width();
					mTop[i] = Math.max(mTop[i], -bounds.top);
					mBottom[i] = Math.max(mBottom[i], bounds.bottom);
				}
			}
			mWidth[i] = width;
			max_descent = Math.max(max_descent, mBottom[i]);
			// The height is the largest top plus bottom of any single label, not the largest top
			// plus the largest bottom.
			max_height = Math.max(max_height, mTop[i] + mBottom[i]);
			max_top = Math.max(max_top, mTop[i]);
		}

		mMaxHeight = max_height;
		mMaxWidth = max_width;
		mMaxTop = max_top;
	}

	public static int getDefaultFontSize(Context context, CardSize size) {
		int result;
		switch (size) {
		case SMALL:
			result = 22;
			break;

		default:
			result = 26;
		}

		return result;
	}

	@Override
	public int getMaxTop() {
		return mMaxTop;
	}

	@Override
	public int getMaxWidth() {
		return mMaxWidth;
	}

	@Override
	public void setMaxWidth(int width) {
		mMaxWidth = width;
	}

	@Override
	public int getMaxHeight() {
		return mMaxHeight;
	}

	@Override
	public int getTop(int value) {
		return mTop[value];
	}

	@Override
	public int getBottom(int value) {
		return mBottom[value];
	}

	@Override
	public int getWidth(int value) {
		return mWidth[value];
	}

	@Override
	public boolean isFontChanged(MainActivity activity) {
		final Typeface font = activity.mValueFonts.getCurrent();
		// Identity is checked first, and equals then settles distinct instances.
		return font != mFont && !font.equals(mFont);
	}

	@Override
	public void drawValue(Canvas canvas, int value, int color, int x, int y,
			int x_text_off) {
		final String text = mValues[value];
		final int len = text.length();

		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT);

		int max_width, off;
		// For multi-character labels the box grows by x_text_off - 1 on each side. With mMaxWidth
		// 14 and x_text_off 3, x moves left by 2 and the box widens to 18. A 20-pixel label is
		// then scaled by 0.9, and a 16-pixel label is centred 1 pixel in.
		if (len > 1) {
			max_width = mMaxWidth;
			if (x_text_off > 1) {
				x -= x_text_off - 1;
				max_width += (x_text_off - 1) * 2;
			}

			if (mWidth[value] > max_width) {
				off = 0;
				paint.setTextScaleX((float) max_width / mWidth[value]);
			} else {
				off = (max_width - mWidth[value]) / 2;
				paint.setTextScaleX(1f);
			}

			x += off;
			for (int i = 0; i < len; i++) {
				paint.getTextBounds(text, i, i + 1, bounds);
				// Subtracting bounds.left puts each glyph's ink at x, and advancing by the ink
				// width packs the glyphs without their side bearings.
				canvas.drawText(text, i, i + 1, x - bounds.left, y, paint);
				x += bounds.width();
			}
		} else {
			// Single characters keep mMaxWidth and ignore x_text_off.
			if (mWidth[value] > mMaxWidth) {
				off = 0;
				paint.setTextScaleX((float) mMaxWidth / mWidth[value]);
			} else {
				off = (mMaxWidth - mWidth[value]) / 2;
				paint.setTextScaleX(1f);
			}
			canvas.drawText(text, x + off, y, paint);
		}
	}

	@Override
	public void drawJoker(Canvas canvas, int x, int y, int max_width) {
		final String text = mValues[0];
		final int len = text.length();

		paint.setColor(0xFFFFFFFF);
		paint.setTextAlign(Paint.Align.LEFT);
		// Drawn in white and scaled down only when wider than max_width.
		paint.setTextScaleX(mWidth[0] <= max_width ? 1f : (float) max_width
				/ mWidth[0]);

		for (int i = 0; i < len; i++) {
			paint.getTextBounds(text, i, i + 1, bounds);
			canvas.drawText(text, i, i + 1, x - bounds.left, y, paint);
			x += bounds.width();
		}
	}
}
