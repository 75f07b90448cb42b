/*
 * Popup that edits an ARGB color with four horizontal sliders (red, green, blue, alpha), a large
 * sample, and a grid of 16 remembered colors. All reads and writes go through a ColorListener. The
 * Theme-based constructor uses a listener that reapplies the theme on each change and stores the
 * theme when asked. resize sets the geometry that draw and the touch handlers rely on, so it must
 * run first. The remembered colors are read from the default SharedPreferences as
 * semicolon-separated decimal ints. On cancel, a changed color is moved to the front of that list
 * and written back.
 */
package com.telsafen.android.ui.popup;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.util.Scanner;

public class ColorPopup extends SliderPopup {
	/**
	 * End colors of the red, green and blue slider tracks, indexed by display row.
	 */
	private static final int[] FULL_COLOR = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};
	private static final String USER_COLORS_KEY = "USER_COLORS";	
	private static final int COLORS_ROW_COUNT = 2;
	
	private static class ThemeColorListener implements ColorListener {
		private final Theme mElement;
		private final MainActivity mActivity;
		
		ThemeColorListener(MainActivity activity, Theme element) {
			mElement = element;
			mActivity = activity;
		}
		
		@Override
		public int getColor() { return mElement.getColor(); }

		@Override
		public void setColor(int color) { 
			mElement.setColor(color);
			mActivity.mPopupLayer.invalidate();
			mActivity.applyTheme();
		}
		
		@Override public void storeColor() {
			mActivity.mThemeManager.store();
		}
	}
	
	private final ColorListener mListener;
	
	private final int mStartColor;
	private final BitmapShader mSubstrate;

	private final Paint mSubstratePaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Paint mPaint = new Paint();

	private int mPadding, mTextWidth, mSampleSize, mUserColorWidth, mUserColorHeight;
	/**
	 * 16 slots laid out in COLORS_ROW_COUNT rows, giving 8 columns.
	 */
	private int[] mUserColors = new int[16];
	/**
	 * -1 when no slider is held; otherwise the held channel's byte position in the ARGB int: 0
	 * blue, 1 green, 2 red, 3 alpha.
	 */
	private int mCapturedSlider = -1;
	
	public ColorPopup(MainActivity activity, int titleID, ColorListener listener) {
		super(activity, titleID);
		
		mListener = listener;
		// Kept so onCancel can tell whether the color was changed while the popup was open.
		mStartColor = listener.getColor();
		
		Bitmap bitmap = Utils.loadBitmap(activity.getResources(), R.drawable.image_sample);
		mSubstrate = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		String colors = PreferenceManager.getDefaultSharedPreferences(activity).getString(USER_COLORS_KEY, null);
		if (colors == null) {
			int[] startColors = {Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE, Color.rgb(0x33, 0xB5, 0xE5), Color.CYAN,
								 Color.rgb(128, 0, 0), Color.RED, Color.rgb(0, 128, 0), Color.GREEN, Color.rgb(0, 0, 128), Color.BLUE,
								 Color.rgb(128, 128, 0), Color.YELLOW, Color.MAGENTA};
			// The defaults are exactly 16 colors, filling every slot.
			System.arraycopy(startColors, 0, mUserColors, 0, mUserColors.length);
		} else {
			int index = 0;
			Scanner scanner = new Scanner(colors);
			scanner.useDelimiter(";");
			// At most 16 tokens are stored; a token that fails to parse is skipped without
			// advancing index, so later values move up and unfilled slots stay 0, e.g. "1;x;2"
			// gives 1, 2, then zeros.
			while (scanner.hasNext() && (index < mUserColors.length)) {
				try {
					mUserColors[index] = Integer.parseInt(scanner.next());
					index++;
				} catch (NumberFormatException exception) {
					exception.printStackTrace();
				}
			}
		}
		
		mSubstratePaint.setStyle(Paint.Style.FILL);
		mSubstratePaint.setShader(mSubstrate);
	
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Theme.POPUP_SEPARATOR.getColor());
	}
	
	public ColorPopup(MainActivity activity, Theme element) {
		this(activity, element.mAttr.TITLE_ID, new ThemeColorListener(activity, element));
	}
	
	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		mSliderWidth = (int) (240 * mScale);
		mSliderHeight = (int)(48 * mScale);
		mPadding = (int) (4 * mScale);
		mSampleSize = (int)(40 * mScale);
		
		initTextPaint();
				
		// The text column is sized for the widest channel value with a space on each side.
		mTextWidth = (int)mTextPaint.measureText(" 255 ");

		// When the natural width exceeds maxWidth, only the slider shrinks; the text column,
		// sample and paddings keep their size.
		mWidth = mSliderWidth + mTextWidth + mPadding * 2 + mSampleSize + mTopIndicator.getWidth();
		if (mWidth > maxWidth) {
			mWidth = maxWidth;
			mSliderWidth = maxWidth - (mTextWidth + mPadding * 2 + mSampleSize + mTopIndicator.getWidth());
		} else if (mWidth < minWidth) {
			mWidth = minWidth;
		}
		
		int columnCount = mUserColors.length / COLORS_ROW_COUNT;
		// Eight swatches share the width with seven padding gaps, e.g. width 400 and padding 4
		// give (400 - 28) / 8 = 46; the height is the smaller of that and the sample size.
		mUserColorWidth = (mWidth - (columnCount - 1) * mPadding) / columnCount;
		mUserColorHeight = mSampleSize > mUserColorWidth ? mUserColorWidth : mSampleSize;
		
		// Four slider rows plus two swatch rows, each followed by padding; if this is too tall,
		// only the swatch height shrinks.
		mHeight = mSliderHeight * 4 + (mUserColorHeight + mPadding) * COLORS_ROW_COUNT;
		if (mHeight > maxHeight) {
			mHeight = maxHeight;
			mUserColorHeight = (maxHeight - mSliderHeight * 4) / COLORS_ROW_COUNT - mPadding;
		}		
	}

	@Override
	public void draw(Canvas canvas, int x, int y) {
		int color = mListener.getColor();
			
		// The order red, green, blue, alpha matches the slider rows from top to bottom.
		int[] rgb = {Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)};
		
		initTextPaint();
		for (int i = 0; i < 4; i++) {
			String text = Integer.toString(rgb[i]);
			
			mTextPaint.getTextBounds(text, 0, text.length(), rect);
			// Centers the value in its column and row; subtracting rect.top, which is negative
			// above the baseline, turns the centered box top into a baseline.
			int tx = x + (mTextWidth - rect.width()) / 2;
			int ty = y + mSliderHeight * i + (mSliderHeight - rect.height()) / 2 - rect.top;
			
			canvas.drawText(text, tx, ty, mTextPaint);
		}
		
		int left = getSliderLeft(x);
		int right = left + mSliderWidth;
		int height = mSliderHeight - mPadding * 2;
		int top = y + mPadding;
		
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		
		for (int i = 0; i < 3; i++) {
			rect.set(left, top, right, top + height);
			mPaint.setShader(new LinearGradient(left, top, right, top, 
												0xFF000000, FULL_COLOR[i], Shader.TileMode.REPEAT));
			canvas.drawRect(rect, mPaint);
			canvas.drawRect(rect, mBorderPaint);
			top += mSliderHeight;
		}
		
		// The alpha track draws the tiled sample image under a gradient from the transparent to
		// the opaque current color, so transparency is visible.
		rect.set(left, top, right, top + height);
		canvas.drawRect(rect, mSubstratePaint);
		
		mPaint.setShader(new LinearGradient(left, top, right, top, 
				color & 0x00FFFFFF, color | 0xFF000000, Shader.TileMode.REPEAT));
		canvas.drawRect(rect, mPaint);
		canvas.drawRect(rect, mBorderPaint);
		
		mPaint.setShader(null);
		
		top = y + mPadding / 2;
		for (int i = 0; i < 4; i++) {
			// Indicator center is proportional to the channel value, e.g. slider width 240 and
			// value 128 give 240 * 128 / 255 = 120 pixels from the track's left edge.
			int cx = left - mTopIndicator.getWidth() / 2 + mSliderWidth * rgb[i] / 255;
			mTopIndicator.draw(canvas, cx, top);
			mBottomIndicator.draw(canvas, cx, top + mSliderHeight - mPadding - mTopIndicator.getHeight());
			top += mSliderHeight;
		}
		
		// The large sample sits right of the sliders and spans all four rows; the tiled image
		// shows through only when alpha is below 255.
		left += mSliderWidth + mTopIndicator.getWidth() / 2 + mPadding;
		rect.set(left, y + mPadding, x + mWidth - mPadding, y + mSliderHeight * 4 - mPadding);
		
		if (rgb[3] < 255)
			canvas.drawRect(rect, mSubstratePaint);

		mPaint.setColor(color);
		canvas.drawRect(rect, mPaint);
		canvas.drawRect(rect, mBorderPaint);

		int columnCount = mUserColors.length / COLORS_ROW_COUNT;
		top = y + mSliderHeight * 4 + mPadding;
		for (int ry = 0; ry < COLORS_ROW_COUNT; ry++) {
			left = x;
			for (int rx = 0; rx < columnCount; rx++) {
				rect.set(left, top, left + mUserColorWidth, top + mUserColorHeight);
				
				color = mUserColors[ry * columnCount + rx];
				if ((color & 0xFF000000) != 0xFF000000)
					canvas.drawRect(rect, mSubstratePaint);

				mPaint.setColor(color);
				canvas.drawRect(rect, mPaint);
				canvas.drawRect(rect, mBorderPaint);
				left += mUserColorWidth + mPadding;
			}
			top += mUserColorHeight + mPadding;
		}
	}
	
	private int getSliderLeft(int x) {
		return x + mTextWidth + mTopIndicator.getWidth() / 2;
	}

	/**
	 * Coordinates are relative to the popup, matching getSliderLeft(0) in touchMove.
	 */
	@Override public boolean touchDown(int x, int y) {
		if ((y >= 0) && (y < mSliderHeight * 4)) {
			mCapturedSlider = y / mSliderHeight;
			// Rows 0..2 are red, green, blue; the slider index is the channel's byte position
			if (mCapturedSlider < 3)
				mCapturedSlider = 2 - mCapturedSlider;
			// Row 3, alpha, already equals its byte position; the immediate touchMove makes a
			// plain tap set the value.
			touchMove(x, y);
		} else {
			mCapturedSlider = -1;
			int columnCount = mUserColors.length / COLORS_ROW_COUNT;
			y -= mSliderHeight * 4;
			// Integer division assigns each gap to the swatch on its left or above; a touch with y
			// below zero gives a negative row and is ignored.
			int ry = y / (mUserColorHeight + mPadding);
			int rx = x / (mUserColorWidth + mPadding);
			
			if ((ry >= 0) && (ry < COLORS_ROW_COUNT) && (rx >= 0) && (rx < columnCount)) {
				int index = ry * columnCount + rx;
				if (mUserColors[index] != mListener.getColor()) {
					mListener.setColor(mUserColors[index]);
					mListener.storeColor();
				}
			}
			mActivity.mPopupLayer.postInvalidate();
		}
		
		return true;
	}
	
	@Override
	public void touchUp(int x, int y) {
		touchMove(x, y);
		// A tap on a swatch already stored its color, so only a slider drag is stored here.
		if ((mCapturedSlider >= 0) && (mCapturedSlider < 4)) {
			mListener.storeColor();
		}
		mCapturedSlider = -1;
	}

	@Override public void touchMove(int x, int y) {
		if ((mCapturedSlider >= 0) && (mCapturedSlider < 4)) {
			int left = getSliderLeft(0);
			int oldColor = mListener.getColor();
			
			int value;
			if (x < left)
				value = 0;
			else {
				// Maps the track to 0..255, e.g. left 60, width 240, x 180 gives 255 * 120 / 240 =
				// 127; values past the right end are clamped to 255.
				value = 255 * (x - left) / mSliderWidth;
				if (value > 255)
					value = 255;
			}
			int shift = mCapturedSlider * 8;
			// Replaces only the held channel's byte, e.g. shift 16 with value 0xAA turns
			// 0xFF336699 into 0xFFAA6699.
			int color = value << shift | (oldColor & ~(0xFF << shift));
			if (color != oldColor) {
				mListener.setColor(color);
			}
			mActivity.mPopupLayer.postInvalidate();
		}
	}
	
	@Override
	public void touchCancel() {
		mCapturedSlider = -1;
	}

	@Override
	public boolean onCancel() {
		// Moves the final color to the front: if it is already listed, the entries before it move
		// down one; if not, the last entry is dropped. E.g. A, B, C with color C becomes C, A, B.
		int color = mListener.getColor();
		if (mStartColor != color) {
			int pos = 0;
			for (int c : mUserColors) {
				if (c == color)
					break;					
				pos++;
			}			
			if (pos >= mUserColors.length) {
				pos = mUserColors.length - 1;								
			}
			for (int i = pos; i > 0; i--) {
				mUserColors[i] = mUserColors[i - 1];
			}
			mUserColors[0] = color;
			
			// Writes each value followed by ';', the format the constructor's Scanner reads back.
			StringBuilder builder = new StringBuilder();
			for (int c : mUserColors) {
				builder.append(c);
				builder.append(';');
			}
		
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(USER_COLORS_KEY, builder.toString());
			editor.commit();
		}
		return false;
	}
}
