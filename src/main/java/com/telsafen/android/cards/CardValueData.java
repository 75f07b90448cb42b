/*
 * Measures and draws a card's value mark and the joker onto a Canvas, giving sizes per value plus
 * maxima for layout.
 */
package com.telsafen.android.cards;

import android.graphics.Canvas;

import com.telsafen.android.ui.MainActivity;

public interface CardValueData {
	void setMaxWidth(int width);
	boolean isFontChanged(MainActivity context);
	int getWidth(int value);
	int getMaxHeight();
	int getTop(int value);
	int getBottom(int value);
	int getMaxTop();
	int getMaxWidth();
	void drawValue(Canvas canvas, int value, int color, int x, int y, int x_text_off);
	void drawJoker(Canvas canvas, int x, int y, int max_width);
}
