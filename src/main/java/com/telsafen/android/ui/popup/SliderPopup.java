package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;

/**
 * Base for popups made of horizontal sliders. Holds the slider size set by resize(), the text
 * paint and the two triangles that mark a slider's value at the top and bottom of its row.
 */
public abstract class SliderPopup extends PopupContent {

	/**
	 * Triangle of a fixed size. draw() takes its top-left corner.
	 */
	protected static class Indicator {
		private final int mWidth, mHeight;
		private final boolean mDown;
		private final Paint mPaint = new Paint();
		private final Path mPath = new Path();

		Indicator(int width, int height, boolean down) {
			mWidth = width;
			mHeight = height;
			mDown = down;
		}

		public int getWidth() { return mWidth; }
		public int getHeight() { return mHeight; }

		public void draw(Canvas canvas, int x, int y) {
			// The base is at the top and the point at the bottom when mDown is set, and the
			// other way round otherwise.
			float base = mDown ? y : y + mHeight;
			float point = mDown ? y + mHeight : y;
			mPath.reset();
			mPath.moveTo(x, base);
			mPath.lineTo(x + mWidth, base);
			mPath.lineTo(x + mWidth / 2f, point);
			mPath.close();

			// Colours are read on every draw because the theme can change while the popup is up.
			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
			canvas.drawPath(mPath, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
			canvas.drawPath(mPath, mPaint);
		}
	}

	protected int mSliderWidth, mSliderHeight;
	protected final Rect rect = new Rect();
	protected final Paint mTextPaint = new Paint();
	protected final Indicator mTopIndicator;
	protected final Indicator mBottomIndicator;

	public SliderPopup(MainActivity activity, int title_id) {
		super(activity, title_id);

		// 12x8 dp: the top one points down into the slider, the bottom one points up.
		mTopIndicator = new Indicator((int)(12 * mScale), (int)(8 * mScale), true);
		mBottomIndicator = new Indicator((int)(12 * mScale), (int)(8 * mScale), false);
	}

	/**
	 * Rebuilt before every use, like the menu and title paints, so colour changes show at once.
	 */
	protected void initTextPaint() {
		mTextPaint.reset();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(Theme.TEXT_SIZE * mScale);
		mTextPaint.setTypeface(Typeface.DEFAULT);
		mTextPaint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
	}
}
