package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * An extra layer that Game.draw paints after the pack and piles.
 */
public interface AdditionalDraw {
	void additionalDraw(Canvas canvas, Rect clip_rect);
}
