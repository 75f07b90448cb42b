package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the table background of the game pages, MainActivity.mBackground, over the whole view.
 */
public class BackgroundView extends View {
	private final Rect clip_rect = new Rect();

	public BackgroundView(Context context) {
		super(context);
	}

	public BackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackgroundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn outside MainActivity, e.g. in a layout editor.
		if (!(getContext() instanceof MainActivity))
			return;

		canvas.getClipBounds(clip_rect);
		// An empty clip rectangle is widened to the whole view.
		if ((clip_rect.left == clip_rect.right) || (clip_rect.top == clip_rect.bottom)) {
			clip_rect.top = clip_rect.left = 0;
			clip_rect.right = getWidth();
			clip_rect.bottom = getHeight();
		}
		((MainActivity)getContext()).mBackground.draw(canvas, clip_rect, getWidth(), getHeight());
	}
}
