package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;

/**
 * SizePopup for text sizes, with a sample line below the slider drawn at the chosen size.
 */
public class TextSizePopup extends SizePopup {

	private int mSampleHeight;

	public TextSizePopup(MainActivity activity, Theme element) {
		super(activity, element, 6f, 40f);
	}

	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		super.resize(minWidth, maxWidth, maxHeight);

		// The sample row is sized for the largest text, so the box keeps its height while the
		// slider is dragged.
		mTextPaint.setTextSize(40f * mScale);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		mSampleHeight = (int) (fm.descent - fm.ascent) + mPadding * 2;
		mHeight += mSampleHeight;
	}

	@Override
	public void draw(Canvas canvas, int x, int y) {
		super.draw(canvas, x, y);

		// The sample is the popup title, centred in its row and cut at the box edges.
		String sample = getTitle();
		initTextPaint();
		mTextPaint.setTextSize(mElement.getSize() * mScale);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		float tx = x + (mWidth - mTextPaint.measureText(sample)) / 2f;
		float ty = y + mSliderHeight + (mSampleHeight - fm.descent - fm.ascent) / 2f;

		canvas.save();
		canvas.clipRect(x, y + mSliderHeight, x + mWidth, y + mHeight);
		canvas.drawText(sample, tx, ty, mTextPaint);
		canvas.restore();
	}
}
