package com.telsafen.android.solitaires;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.telsafen.android.theme.Theme;

/**
 * Draws a move hint: a line with an arrowhead at the target. Colours and sizes are read from the
 * theme on every draw, because the theme can change.
 */
class ArrowDrawer {
	private final float mScale;
	private final Paint mPaint = new Paint();
	private final Path mPath = new Path();

	ArrowDrawer(Context c) {
		mScale = Utils.getScale(c);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * The head points at (x2, y2). primary marks the best target.
	 */
	void draw(Canvas g, int x1, int y1, int x2, int y2, boolean primary) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		if (length == 0)
			return;

		// Unit vector along the arrow, and the centre of the head's base.
		float ux = dx / length;
		float uy = dy / length;
		float size = Theme.ARROW_SIZE.getSize() * mScale;
		float bx = x2 - ux * size;
		float by = y2 - uy * size;

		mPaint.setColor(primary ? Theme.ARROW_PRIMARY_COLOR.getColor() : Theme.ARROW_SECONDARY_COLOR.getColor());
		mPaint.setStrokeWidth(Theme.ARROW_WIDTH.getSize() * mScale);
		mPaint.setStyle(Paint.Style.STROKE);
		g.drawLine(x1, y1, bx, by, mPaint);

		// The head is as wide as it is long.
		float half = size / 2;
		mPath.reset();
		mPath.moveTo(x2, y2);
		mPath.lineTo(bx - uy * half, by + ux * half);
		mPath.lineTo(bx + uy * half, by - ux * half);
		mPath.close();
		mPaint.setStyle(Paint.Style.FILL);
		g.drawPath(mPath, mPaint);
	}
}
