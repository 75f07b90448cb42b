/*
 * Base for sources of card artwork. Subclasses supply the picture, suit and joker bitmaps, the
 * gradient colors with their positions, and the drawer for card values. This class holds the
 * default colors and a helper that cuts the bottom corners of a bitmap.
 */
package com.telsafen.android.cards;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.ui.MainActivity;

public abstract class CardDataResources {
	
	static final int DEFAULT_SUBSTRATE_COLOR = 0xFFFFFFFF, DEFAULT_MARK_COLOR = 0xFFFFF47F;

	abstract public Bitmap getPicture(int value, int suit, int width, int angle);
	abstract public int getMaxPictureHeight(int width);
	
	abstract public Bitmap getSuit(int suit, int width, int height);
	abstract public Bitmap getJoker(int width, int height);
	
	abstract public int[] getSubstrateColors();
	abstract public float[] getSubstratePositions();
	
	abstract public CardValueData getValueData(MainActivity activity, CardSize size, Typeface font);
	
	abstract public int[] getMarkColors();
	abstract public float[] getMarkPositions();
	
	/**
	 * Makes a right triangle of pixels transparent at each bottom corner, angle pixels on a side:
	 * row h-angle+i loses i+1 pixels from each edge, so angle 3 clears 1, 2 and 3 pixels in the
	 * last three rows. setPixel needs a mutable bitmap at least angle pixels tall and wide.
	 */
	protected void makeTransparentAngle(Bitmap src_image, int angle) {
		if((src_image == null)||(angle <= 0))
			return;
		
		int h = src_image.getHeight(), 
				w = src_image.getWidth();
		for(int i = 0; i < angle; i++)
			for(int k = 0; k <= i; k++) {
				src_image.setPixel(k, h - angle + i, Color.TRANSPARENT);
				src_image.setPixel(w - 1 - k, h - angle + i, Color.TRANSPARENT);
			}			
	}
}
