/*
 * Works out the size of a playing card from the smaller display side and prepares the bitmaps and
 * paints used to draw it. The constructor derives Width, Height, the corner offsets and the
 * border, then, when asked, loads the corner suits, the pip images, the pictures and the card
 * back. The draw methods rely on those values to place corner values, corner suits and the card
 * centre, falling back to pip layouts where no picture was loaded. release recycles every bitmap,
 * and isNeedReload and updateCardBack keep the back image in step with the stored preferences.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public final class CardData {
	public final CardSize 	   mSizeType;
	public final int 		   Width;
	public final int		   Height;
	public final int		   xOffset;
	public final int		   yOffset;
	public final int		   Angle;
	public Bitmap 			   mBorderImage;
	/**
	 * Joker and back images stay null when the constructor runs with loadImage false; mBackImage
	 * is replaced by each updateCardBack call.
	 */
	public Bitmap	  mJokerImage = null;
	public Bitmap	  mBackImage = null;
	public int 		  mBackType = 0;
	public int 		  mBackNumber = 0;
	/**
	 * Suit arrays are indexed by suit 0..3; mPictureImage is indexed by suit and then by value
	 * minus one, and entries may be null when no picture exists.
	 */
	public final Bitmap[]	  mSuitImage = new Bitmap[4];
	public final Bitmap[] 	  mSuit3hImage = new Bitmap[4];
	public final Bitmap[] 	  mSuit4hImage = new Bitmap[4];
	public final Bitmap[][]   mPictureImage = new Bitmap[4][13];
	public final int[] 		  mBaseColors;
	/**
	 * Base colours with the alpha byte ANDed with 0xc0, so an opaque 0xffffffff becomes
	 * 0xc0ffffff.
	 */
	public final int[] 		  mDragColors;
	public final float[] 	  mBasePositions;
	public final int[] 		  mMarkColors;
	public final float[] 	  mMarkPositions;
	public final int 		  mBorder;
	final int   mTextOffsetX;
	final int   mTextOffsetY;
	public final Rect    	mTempRect1 = new Rect();
	public final Rect    	mTempRect2 = new Rect();
	/**
	 * mTempRectF is overwritten on each drawEmpty call.
	 */
	public final RectF      mTempRectF = new RectF();
	public final Paint		mBitmapPaint = new Paint();
	public final Paint		mNormalPaint = new Paint();
	public final Paint		mMarkedPaint = new Paint();
	public final Paint		mDragPaint = new Paint();
	public final Paint		mBorderPaint = new Paint();
	public final Paint		mBorderPaint2 = new Paint();
	public final Paint		mEmptyBorderPaint = new Paint();
	private final CardValueData  mValueData;
	private final MainActivity mActivity;

	public static final int CARD_TYPE_NORMAL = 0;
	public static final int CARD_TYPE_MARKED = 1;
	public static final int CARD_TYPE_DRAG   = 2;

	public static final String CARDS_NUMBER_KEY = "CARDS_NUMBER";
	public static final String CARDS_PATH_KEY = "CARDS_PATH";
	public static final String CARD_BACK_KEY = "CardBack";
	public static final String CARD_BACK_TYPE_KEY = "CARD_BACK_TYPE";
	public static final int CUSTOM_CARDS_ID = 65536;
	public static final String NORMAL_VALUE_FONT_KEY = "NORMAL_VALUE_FONT";
	public static final String SMALL_VALUE_FONT_KEY = "SMALL_VALUE_FONT";
	public static final String USE_AJQK_KEY = "USE_AJQK";
	
	private static final int BASE_DIMENSION = 480;
	private static final int BASE_ANGLE = 4;
	private static final int BASE_TEXT_OFFSET = 2;

	private static final int PICTURE_SCHEME_3 = 0; 
	private static final int PICTURE_SCHEME_4 = 1;
	private static final int PICTURE_SCHEME_ACE = 2;

	/**
	 * Indexed by card value minus one: ace and the last three values use the single centred suit,
	 * values 2 to 8 use the three-row pip grid, and 9 and 10 use the taller grid.
	 */
	private static final int[] PICTURE_SCHEME = {PICTURE_SCHEME_ACE, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_3, PICTURE_SCHEME_4, PICTURE_SCHEME_4, PICTURE_SCHEME_ACE, PICTURE_SCHEME_ACE, PICTURE_SCHEME_ACE}; 
	// Suit positions: column in the high nibble, row in the low nibble
	private static final int[][] PICTURE_DATA = {{0x00}, 
		  									     {0x10, 0x14},
		  									     {0x10, 0x12, 0x14},
		  									     {0x00, 0x04, 0x20, 0x24},
		  									     {0x00, 0x04, 0x20, 0x24, 0x12},
		  									     {0x00, 0x02, 0x04, 0x20, 0x22, 0x24},
		  									     {0x00, 0x02, 0x04, 0x20, 0x22, 0x24, 0x11},
		  									     {0x00, 0x02, 0x04, 0x20, 0x22, 0x24, 0x11, 0x13},
		  									     {0x00, 0x02, 0x04, 0x06, 0x20, 0x22, 0x24, 0x26, 0x13},
		  									     {0x00, 0x02, 0x04, 0x06, 0x20, 0x22, 0x24, 0x26, 0x11, 0x15},
		  									     {0x00}, {0x00}, {0x00}};
	
	private static final int[] FONT_SIZE_LIST = {7,8,9,10,11,12,13,14,15,16,18,20,22,24,26,28,30,32,34,36,38,40,44,48,52,56,60};
	
	/**
	 * Rounds a size down to the nearest list entry, e.g. 17.5 gives 16. Sizes at or below 7 are
	 * only truncated. The loop stops before the last entry, so any size above 56 that is not
	 * exactly 56 returns 60.
	 */
	private static int normalizeFontSize(float size) {
		if (size <= FONT_SIZE_LIST[0])
			return (int)size;
		
		for (int i = 1; i < FONT_SIZE_LIST.length - 1; i++) {
			if (size == FONT_SIZE_LIST[i])
				return (int)size;
			
			if (size < FONT_SIZE_LIST[i])
				return FONT_SIZE_LIST[i - 1];
		}
		
		return FONT_SIZE_LIST[FONT_SIZE_LIST.length - 1];
	}
	
	/**
	 * Rewrites a font size stored as a string of pixels into an int of scale-independent size,
	 * normalised to the list. The key is removed in every case, so a missing, non-string or
	 * unparsable value leaves it absent after the commit.
	 */
	public static void convertFontSizeKey(Context context, String key) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String sSize = null;
		try {
			// getString throws ClassCastException when the key already holds an int; sSize then
			// stays null.
			sSize = preferences.getString(key, null);
		} catch (Exception e) {}
		
		final Editor editor = preferences.edit();
		editor.remove(key);
		if (sSize != null) {
			try {
				int size = Integer.parseInt(sSize);
				float fsize = size/Utils.getScale(context);
				editor.putInt(key, normalizeFontSize(fsize));
			} catch (NumberFormatException e) {}
		}
			
		editor.commit();
	}
		
	public CardData(MainActivity activity, CardSize size, Typeface font, boolean loadImage) {
		mActivity = activity;
		mSizeType = size;

		// A null font means the font currently selected in the activity is used.
		if (font == null)
			font = mActivity.mValueFonts.getCurrent();
		
		CardDataResources resources = mActivity.getCardResources();
		Settings settings = mActivity.mSettings;
		
		mValueData = resources.getValueData(mActivity, size, font);
		
		int min_side = Utils.getMinDisplaySide(activity);
		// SMALL cards take a tenth of the smaller side and all other sizes an eighth, e.g. 480
		// gives 48 or 60.
		switch (size) {
		case SMALL:  Width = min_side/10;  break;
		default: Width = min_side/8;
		}
		
		// Scales 4 pixels at a 480 side, so 720 gives 6; it also sets the corner radius.
		Angle = min_side*BASE_ANGLE/BASE_DIMENSION;
		
		mBorder = (min_side < 480) ? 1 : 2;
		
		// Sides 240 and 320 get fixed offsets; others scale 2 pixels per 480, so 720 gives 3.
		switch (min_side) {
		case 240: mTextOffsetY = 1; break;
		case 320: mTextOffsetY = (size == CardSize.NORMAL) ? 2 : 1; break;
		default: mTextOffsetY = min_side*BASE_TEXT_OFFSET/BASE_DIMENSION;
		}

		mBaseColors = resources.getSubstrateColors();
		mBasePositions = resources.getSubstratePositions();
		
		mMarkColors = resources.getMarkColors();
		mMarkPositions = resources.getMarkPositions();

		int valueWidth = mValueData.getMaxWidth();
		int valueHeight = mValueData.getMaxHeight();
		int top = mValueData.getMaxTop();
		
		// Keeps the value column within half the card width. With Width 60, border 2 and offset 2,
		// a width of 20 keeps offset 2. A width of 25 passes the first test (29 <= 30) but fails
		// the second (31 > 30), giving (30 - 27)/2 = 1. A width over 26 is clamped to 26 and the
		// offset set to 1.
		if (mBorder + valueWidth + 2 > Width/2) {
			valueWidth = Width/2 - (mBorder + 2);
			mValueData.setMaxWidth(valueWidth);
			mTextOffsetX = 1;
		}
		else if (mBorder + valueWidth + mTextOffsetY*2 > Width/2) {
			mTextOffsetX = (Width/2 - (mBorder + valueWidth))/2;
		}
		else
			mTextOffsetX = mTextOffsetY;

		xOffset = valueWidth + mTextOffsetX*2 + mBorder;
		
		// yOffset is the height of the top value band: the border plus the taller of the glyph
		// height plus 2 and the top ascent plus padding.
		yOffset = mBorder + Math.max(valueHeight + 2, top + mTextOffsetY*2 );
		
		final int pictureWidth = Width - mBorder*2;
		final int maxPicHeight = resources.getMaxPictureHeight(pictureWidth);
		// At least 4:3 of the width (Width 60 gives 80), or taller when the largest picture does
		// not fit below the value band.
		Height = Math.max(Width*4/3, yOffset + mBorder + maxPicHeight);

		final int defPicHeight = Height - (mTextOffsetY + mBorder)*2 - top;
		final int pictureHeight = Math.max(maxPicHeight, defPicHeight);
		
		mDragColors = new int[mBaseColors.length];
		for (int i = 0; i < mBaseColors.length; i++)
			mDragColors[i] = (mBaseColors[i]&0xc0ffffff);
			
		// Without images only the stored back type and number are read, so no bitmap is built.
		if (loadImage) {		
			mBorderImage = Utils.loadBitmap(activity.getResources(), R.drawable.border);
			mJokerImage = resources.getJoker(Width - (mBorder + mTextOffsetY)*2, Height - (mBorder + mTextOffsetY)*2);
			
  			for (int s = 0; s < 4; s++) {
				for (int v = 0; v < 13; v++)
					mPictureImage[s][v] = resources.getPicture(v, s, pictureWidth, Angle);
			}
			
			int symbolHeight = 0;
			for (int s = 0; s < 4; s++) {
				mSuitImage[s] = resources.getSuit(s, valueWidth, top);
				if (mSuitImage[s] != null)
					symbolHeight = Math.max(symbolHeight, mSuitImage[s].getHeight());
			}
			
			// Centre pips are at most 90% of the tallest corner suit and fit a third of the inner
			// width. h3 and h4 also cap them to a third or quarter of the area below the value
			// band.
			int imgHeight = symbolHeight*9/10;
			int imgWidth = (Width - (mBorder + mTextOffsetY)*2)/3 - (mTextOffsetY)*2;
			int h3 = Math.min(imgHeight, (Height - (yOffset + mBorder))/3 - mTextOffsetY);
			for (int s = 0; s < 4; s++) {
				mSuit3hImage[s] = resources.getSuit(s, imgWidth, h3); 
			}
			int h4 = Math.min(imgHeight, (Height - (yOffset + mBorder))/4 - mTextOffsetY);
			for (int s = 0; s < 4; s++) {
				mSuit4hImage[s] = resources.getSuit(s, imgWidth, h4); 
			}
			
			updateCardBack();
			
			mBitmapPaint.setAntiAlias(true);

			mNormalPaint.setAntiAlias(true);
			mNormalPaint.setStyle(Paint.Style.FILL);
			
			mDragPaint.setAntiAlias(true);
			mDragPaint.setStyle(Paint.Style.FILL);
			// Paint colours are set only for a single-colour list; with more colours none is set
			// here.
			if (mBaseColors.length == 1) {
				mNormalPaint.setColor(mBaseColors[0]);
				mDragPaint.setColor(mDragColors[0]);
			}
			
			mMarkedPaint.setAntiAlias(true);
			mMarkedPaint.setStyle(Paint.Style.FILL);
			if (mMarkColors.length == 1)
				mMarkedPaint.setColor(mMarkColors[0]);
			
			mBorderPaint.setAntiAlias(true);
			mBorderPaint.setStyle(Paint.Style.STROKE);
			mBorderPaint.setColor(0xff000000);
			// Since mBorder is 1 or 2, this yields a 1-pixel stroke in both cases.
			mBorderPaint.setStrokeWidth((mBorder > 1) ? mBorder - 1f : 1f);
			
			mBorderPaint2.setAntiAlias(true);
			mBorderPaint2.setStyle(Paint.Style.STROKE);
			mBorderPaint2.setStrokeWidth(1f);
			mBorderPaint2.setColor(0xffa0a0a0);
			
			mEmptyBorderPaint.setAntiAlias(true);
			mEmptyBorderPaint.setStyle(Paint.Style.STROKE);
			// The empty-slot outline tiles the border bitmap along its stroke when that bitmap
			// loaded.
			if (mBorderImage != null) 
				mEmptyBorderPaint.setShader(new BitmapShader(mBorderImage, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));		
			mEmptyBorderPaint.setStrokeWidth(mBorder);
		}
		else {
		    mBackType = settings.getInt(CARD_BACK_TYPE_KEY, 0);
		    mBackNumber = settings.getInt(CARD_BACK_KEY, 0);
		}
	}
	
	/**
	 * Nulls each slot after recycling, so a second release skips it and draw methods see null.
	 */
	private void recycleImages(Bitmap[] images) {
		for (int i = 0; i < images.length; i++)
			if (images[i] != null) {
				images[i].recycle();
				images[i] = null;
			}
	}	

	/**
	 * After this the corner suits, pips and pictures are null, so the draw methods that test for
	 * null draw nothing.
	 */
	public void release() {
		if (mJokerImage != null) {
			mJokerImage.recycle();
			mJokerImage = null;
		}
		
		recycleImages(mSuitImage);
		
		recycleImages(mSuit3hImage);			
		recycleImages(mSuit4hImage);	
		
		for (int i = 0; i < mPictureImage.length; i++)
			recycleImages(mPictureImage[i]);
		
		if (mBorderImage != null) {
			mBorderImage.recycle();
			mBorderImage = null;
		}
		
		if (mBackImage != null) {
			mBackImage.recycle();
			mBackImage = null;
		}
	}
	
	/**
	 * Returns true only when the value font changed. Otherwise the back is refreshed in place, and
	 * false tells the caller the existing data can stay.
	 */
	public boolean isNeedReload() {
		if (mValueData.isFontChanged(mActivity))
			return true;
		
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    int type = settings.getInt(CARD_BACK_TYPE_KEY, 0);
	    int back = settings.getInt(CARD_BACK_KEY, 0);

		// Back type 1 is a custom image, which is always reloaded
		if (type != mBackType || type == 1 || back != mBackNumber) 
			updateCardBack();
					    	
		return false;
	}
	
	/**
	 * Matches Width for any size other than SMALL, without building a CardData.
	 */
	static public final int getNormalWidth(Context context) {
		int min_side = Utils.getMinDisplaySide(context);
		return min_side/8;
	}
	
	/**
	 * The old back is recycled before the new one is made. For the custom type 1 mBackNumber is
	 * left unchanged.
	 */
	public final void updateCardBack() {
		if (mBackImage != null) {
			mBackImage.recycle();
			mBackImage = null;
		}
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
	    mBackType = settings.getInt(CARD_BACK_TYPE_KEY, 0);
	    CardBack back;
	    if (mBackType == 1) 
		   back = new CardBack(mActivity);
	    else { 
		    mBackNumber = settings.getInt(CARD_BACK_KEY, 0);
		   	back = new CardBack(mBackNumber);
	    }
		mBackImage = back.createBitmap(mActivity, this);
	}
	
	public void drawTopLeftValue(Canvas canvas, int x, int y, int index, int color) {
		// Normally the value sits below the border and padding. If its descent would cross
		// yOffset, it is moved up so its bottom ends one pixel above the band.
		int offset = mBorder + mTextOffsetY + mValueData.getTop(index) + mValueData.getBottom(index) + 1 > yOffset
				   ? yOffset - mValueData.getBottom(index) - 1
				   : mBorder + mTextOffsetY + mValueData.getTop(index);

		mValueData.drawValue(canvas, index, color, x + mBorder + mTextOffsetX, y + offset, mTextOffsetX);			
	}
	
	public void drawBottomRightValue(Canvas canvas, int x, int y, int index, int color) {
		// The bottom margin is mTextOffsetY, or the glyph descent plus one when that is larger;
		// the value is right-aligned using the widest value.
		int offset = mValueData.getBottom(index) > mTextOffsetY - 1 ? mValueData.getBottom(index) + 1 : mTextOffsetY;
		
		mValueData.drawValue(canvas, index, color, x + Width - (mBorder + mTextOffsetX + mValueData.getMaxWidth()), 
			y + Height - mBorder - offset, mTextOffsetX);			
	}
	
	/**
	 * Mirrors drawBottomLeftSuit: both sit inside the border and padding at opposite corners.
	 */
	public void drawTopRightSuit(Canvas canvas, int x, int y, int suit) {
		Bitmap image = mSuitImage[suit];
		if (image != null) 
			canvas.drawBitmap(image, x + Width - mBorder - mTextOffsetX - image.getWidth(), y + mBorder + mTextOffsetY, mBitmapPaint);
	}
	
	public void drawBottomLeftSuit(Canvas canvas, int x, int y, int suit) {
		Bitmap image = mSuitImage[suit];
		if (image != null) 
			canvas.drawBitmap(image, x + mBorder + mTextOffsetX, y + Height - mBorder - mTextOffsetY - image.getHeight(), mBitmapPaint);
	}
	
	/**
	 * value is 1-based (1..13) and is shifted to index the picture and scheme tables. A loaded
	 * picture is centred horizontally and bottom-aligned on the inner border.
	 */
	public void drawPicture(Canvas canvas, int x, int y, int suit, int value) {
		value--;
		Bitmap image = mPictureImage[suit][value];
		Paint paint = mBitmapPaint;
		if (image != null) {
			canvas.drawBitmap(image, x + (Width - image.getWidth())/2, y + Height - mBorder - image.getHeight(), paint);
			return;
		}

		int[] data = PICTURE_DATA[value];
		switch (PICTURE_SCHEME[value]) {
		case PICTURE_SCHEME_3:
			image = mSuit3hImage[suit];
			if (image != null) {				 
				final int w = image.getWidth();
				final int h = image.getHeight();
				final int left = x + (Width - w)/2;
				final int bottom = y + Height - mBorder - mTextOffsetY - h;
				// The area below the band is split into four steps. For value 3 the entries 0x10,
				// 0x12 and 0x14 give one centred column at bottom-4*offset, bottom-2*offset and
				// bottom.
				final int offset = (Height - yOffset - mBorder - mTextOffsetY - h)/4; 
				for (int n : data) {
					int nx = n >> 4;
					int ny = n & 0x0f;
					// Column 1 is the centre, and columns 0 and 2 are one pip width to the left
					// and right.
					int px = left + (nx - 1)*w;
					int py = bottom - (4 - ny)*offset;
					canvas.drawBitmap(image, px, py, paint);
				}				
			}
			break;
		case PICTURE_SCHEME_4:
			image = mSuit4hImage[suit];
			if (image != null) {				 
				final int w = image.getWidth();
				final int h = image.getHeight();
				// Columns are one pip width plus mTextOffsetX apart, and six row steps cover the
				// area.
				final int dx = w + mTextOffsetX;
				final int left = x + (Width - w)/2;
				final int bottom = y + Height - mBorder - mTextOffsetY - h;
				final int offset = (Height - yOffset - mBorder - mTextOffsetY - h)/6; 
				for (int n : data) {
					int nx = n >> 4;
					int ny = n & 0x0f;
					int px = left + (nx - 1)*dx;
					int py = bottom - (6 - ny)*offset;
					canvas.drawBitmap(image, px, py, paint);
				}				
			}
			break;
		default:
			image = mSuitImage[suit];
			if (image != null) {
				// The single suit sits a third of the way down the free space below the value
				// band.
				final int offset = yOffset + (Height - yOffset - image.getHeight())/3; 
				canvas.drawBitmap(image, x + (Width - image.getWidth())/2, y + offset, paint);
			}
		}
	}
	
	public void drawEmpty(Canvas canvas, int x, int y, int value) {
		final float r = getBorderRadius();
		// Inset by half the border so the stroke stays inside the card rectangle.
		final float off = mBorder/2f;
		mTempRectF.set(x + off, y + off, x + Width - off, y + Height - off);
		canvas.drawRoundRect(mTempRectF, r, r, mEmptyBorderPaint);
		
		// Values 1..13 draw a white corner value and 0 draws the joker label; any other value
		// draws only the outline.
		if (value >= 1 && value <= 13)
			drawTopLeftValue(canvas, x, y, value, 0xffffffff);
		else if (value == 0) {
			final int width = Width - (mBorder + mTextOffsetX)*2;
			final int left = x + mBorder + mTextOffsetX;
			final int top = y + mBorder + mTextOffsetY + mValueData.getMaxTop();
			mValueData.drawJoker(canvas, left, top, width);
		}
	}
	
	final public int getBorderWidth() {
		return mBorder;
	}
	
	/**
	 * Twice Angle, e.g. 8 at a 480 side.
	 */
	final public float getBorderRadius() {
		return Angle*2;
	}
}
