/*
 * Draws one circle per page and fills the one for the current page; setPageData stores both values
 * and redraws. onDraw first narrows the spacing and then the radius until the row fits the view
 * width.
 */
package com.telsafen.android.ui.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.theme.Theme;

public class GalleryPageIndicator extends View {
	private int mPageCount = 1;
	private int mCurrentPage = 0;
	private Paint paint = new Paint();

	public GalleryPageIndicator(Context context) {
		super(context);
	}

	public GalleryPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryPageIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPageData(int page_count, int current_page) {
		mPageCount = page_count;
		mCurrentPage = current_page;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		final int width = getWidth();
		// More pages than a quarter of the width draws nothing at all.
		if (mPageCount > width/4) return;

		int height = getHeight();
		// The radius is a quarter of the height, and the default spacing is two diameters: a
		// height of 16 gives radius 4 and step 16. Ten pages then need 9*16 + 8 = 152 px, so a 120
		// px width narrows the step to (120 - 8)/9, about 12.4.
		float radius = height/4;

		float step = 4*radius;
		if (((mPageCount - 1)*step) + 2*radius > width) {
			step = (width - 2*radius)/(mPageCount -1);

			if (step < 2*radius) {
				// When even touching circles do not fit, the radius comes from half the width
				// shared among the pages. For example, width 60 with 10 pages gives radius 2 and
				// step 5.
				radius = (width/2f - mPageCount)/mPageCount;
				step = 2*radius + 1;
			}
		}

		// Centers the row of circle centers horizontally.
		float x = (width - ((mPageCount - 1)*step))/2;
		float y = height/2;

		paint.reset();
		paint.setColor(Theme.NORMAL_TEXT_COLOR.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		for (int i = 0; i < mPageCount; i++) {
			// The current page is filled and then outlined again with the normal stroke.
			if (i == mCurrentPage) {
				paint.setColor(Theme.NORMAL_DISABLED_TEXT_COLOR.getColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(x, y, radius, paint);

				paint.setColor(Theme.NORMAL_TEXT_COLOR.getColor());
				paint.setStyle(Paint.Style.STROKE);
			}
			canvas.drawCircle(x, y, radius, paint);
			x += step;
		}
	}
}
