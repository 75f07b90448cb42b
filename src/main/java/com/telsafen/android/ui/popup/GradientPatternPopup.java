/*
 * Popup that shows one row of Background.GRADIENT_COUNT gradient samples in the current
 * background's two colors, with the current type highlighted. resize must run first, since it sets
 * the cell geometry used by drawing and touch handling. While the finger is down, the cell under
 * it is applied to the background at once. Each such change refreshes the owning page's pattern
 * bitmap and list. Lifting the finger hides the popup.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.options.BackgroundPage;
import com.jaldalia.spidersolitaires.R;

public class GradientPatternPopup extends PopupContent {
	private final Paint paint = new Paint();
    private final Rect rect = new Rect();
    private final Rect rect2 = new Rect();
	
    private int mCellSize;
    private int mCellBorder;
	
	private boolean mTouchDown = false;
	private final BackgroundPage mPage;
    
	public GradientPatternPopup(BackgroundPage page) {
    	super(page.mActivity, R.string.fill_pattern);
    	mPage = page;
    }
	
	@Override
	public void resize(int minWidth, int maxWidth, int maxHeight) {
		mCellBorder = (int)(4 * mScale);
        mCellSize = (int)(48 * mScale);	
        
        // Each cell is a sample plus a border on both sides; when clamped to maxWidth or minWidth,
        // the sample size is recomputed so all cells share the clamped width.
        mWidth = (mCellBorder * 2 + mCellSize) * Background.GRADIENT_COUNT;
        if (mWidth > maxWidth) {
        	mWidth = maxWidth;
        	mCellSize = maxWidth / Background.GRADIENT_COUNT - mCellBorder * 2;
        } else if (mWidth < minWidth) {
	    	mWidth = minWidth;
	    	mCellSize = minWidth / Background.GRADIENT_COUNT - mCellBorder * 2;
	    }

        mHeight = mCellBorder * 2 + mCellSize;
	}

	@Override
	public void draw(Canvas canvas, int x, int y) {
		Background background = mActivity.mBackground;
		int step = mCellBorder * 2 + mCellSize;
		int col = x + mCellBorder;
		int row = y + mCellBorder;
		
		int selected = background.getGradientType();	
		int color1 = background.getColor1();
		int color2 = background.getColor2();
		
		for (int i = 0; i < Background.GRADIENT_COUNT; i++) {
			if (i == selected) {
				paint.reset();
				paint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
				paint.setStyle(Paint.Style.FILL);

				// The highlight covers the whole cell, including its border, and is drawn before
				// the sample so it shows as a frame around it.
				rect.set(col - mCellBorder, y, col - mCellBorder + step, y + step);
				canvas.drawRect(rect, paint);
			}

			rect.set(col, row, col + mCellSize, row + mCellSize);
			Background.drawGradientSample(canvas, rect, color1, color2, i, paint, rect2);
			
			paint.reset();
			paint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.0f);
			canvas.drawRect(rect, paint);
			
			col += step;
		}
	}

	@Override
	public boolean touchDown(int x, int y) {
		mTouchDown = true;
		touchMove(x, y);
		return true;
	}

	@Override
	public void touchUp(int x, int y) {
		mTouchDown = false;
		// The flag is cleared first, so this touchMove applies nothing; the selection is whatever
		// the last move during the drag set.
		touchMove(x, y);
		mActivity.mPopupLayer.hide(this, true);
	}

	@Override
	public void touchMove(int x, int y) {
		if (mTouchDown) {
			// Integer division by the cell step picks the cell; an x past the last cell gives an
			// index out of range, which is ignored. The background keeps its two colors and
			// changes only its gradient type.
			int selected = x / (mCellBorder * 2 + mCellSize);
			Background background = mActivity.mBackground;
			if ((selected >= 0) && (selected < Background.GRADIENT_COUNT) && (selected != background.getGradientType())) {
				background.setGradient(selected, background.getColor1(), background.getColor2());
				mPage.updatePatternBitmap();
				mPage.mList.invalidateViews();
				mActivity.mPopupLayer.invalidate();				
			}
		}
	}

	@Override
	public void touchCancel() {
		mTouchDown = false;		
	}

}
