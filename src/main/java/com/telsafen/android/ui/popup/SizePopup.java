package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;

/**
 * One slider that edits a theme size in dp, with the current value on its left. Every change is
 * applied at once; the theme is stored when the finger is lifted.
 */
public class SizePopup extends SliderPopup {
	private static final float STEP = 0.5f;

	protected final Theme mElement;
	private final float mMin, mMax;

	private final Paint mPaint = new Paint();

	protected int mPadding;
	private int mTextWidth;
	private boolean mCaptured = false;

	public SizePopup(MainActivity activity, Theme element) {
		this(activity, element, 0f, 32f);
	}

	protected SizePopup(MainActivity activity, Theme element, float min, float max) {
		super(activity, element.mAttr.TITLE_ID);

		mElement = element;
		mMin = min;
		mMax = max;
	}

	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		mSliderWidth = (int) (240 * mScale);
		mSliderHeight = (int) (48 * mScale);
		mPadding = (int) (4 * mScale);

		initTextPaint();
		// The text column fits the widest value, e.g. " 32.0 ".
		mTextWidth = (int) mTextPaint.measureText(" " + mMax + " ");

		// As in ColorPopup, only the slider shrinks when the natural width does not fit.
		mWidth = mTextWidth + mSliderWidth + mTopIndicator.getWidth();
		if (mWidth > maxWidth) {
			mWidth = maxWidth;
			mSliderWidth = maxWidth - (mTextWidth + mTopIndicator.getWidth());
		} else if (mWidth < minWidth) {
			mWidth = minWidth;
		}

		mHeight = mSliderHeight;
	}

	@Override
	public void draw(Canvas canvas, int x, int y) {
		float size = mElement.getSize();
		String text = Float.toString(size);

		initTextPaint();
		mTextPaint.getTextBounds(text, 0, text.length(), rect);
		int tx = x + (mTextWidth - rect.width()) / 2;
		int ty = y + (mSliderHeight - rect.height()) / 2 - rect.top;
		canvas.drawText(text, tx, ty, mTextPaint);

		int left = getSliderLeft(x);
		// A stored value outside the range is shown at the nearest end.
		int pos = (int) (mSliderWidth * (size - mMin) / (mMax - mMin));
		if (pos < 0)
			pos = 0;
		else if (pos > mSliderWidth)
			pos = mSliderWidth;

		// The part up to the value is filled with the highlight colour.
		mPaint.reset();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
		rect.set(left, y + mPadding, left + pos, y + mSliderHeight - mPadding);
		canvas.drawRect(rect, mPaint);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Theme.POPUP_SEPARATOR.getColor());
		rect.right = left + mSliderWidth;
		canvas.drawRect(rect, mPaint);

		int cx = left - mTopIndicator.getWidth() / 2 + pos;
		int top = y + mPadding / 2;
		mTopIndicator.draw(canvas, cx, top);
		mBottomIndicator.draw(canvas, cx, top + mSliderHeight - mPadding - mTopIndicator.getHeight());
	}

	private int getSliderLeft(int x) {
		return x + mTextWidth + mTopIndicator.getWidth() / 2;
	}

	@Override
	public boolean touchDown(int x, int y) {
		// Only a touch on the slider row is tracked.
		mCaptured = (y >= 0) && (y < mSliderHeight);
		touchMove(x, y);
		return true;
	}

	@Override
	public void touchUp(int x, int y) {
		touchMove(x, y);
		if (mCaptured)
			mActivity.mThemeManager.store();
		mCaptured = false;
	}

	@Override
	public void touchMove(int x, int y) {
		if (!mCaptured)
			return;

		// As in ColorPopup, x is measured from where the content is drawn. The value snaps to
		// STEP, e.g. 0..32 on 240 pixels gives 64 steps of 3.75 pixels.
		int steps = (int) ((mMax - mMin) / STEP);
		int n = Math.round((float) (x - getSliderLeft(0)) * steps / mSliderWidth);
		if (n < 0)
			n = 0;
		else if (n > steps)
			n = steps;
		float size = mMin + n * STEP;

		// The theme is applied only on a change. rebuild() runs resize() again because popup
		// sizes change the box.
		if (size != mElement.getSize()) {
			mElement.setSize(size);
			mActivity.applyTheme();
			mActivity.mPopupLayer.rebuild();
		}
	}

	@Override
	public void touchCancel() {
		mCaptured = false;
	}
}
