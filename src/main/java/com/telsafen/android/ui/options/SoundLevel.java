/*
 * Custom view that shows and edits the sound level as a number followed by a row of bars of rising
 * height. The level is read from the default shared preferences on creation and written back under
 * the same key when a touch or drag lands on a different bar. Drawing and hit-testing share one
 * layout: a text area on the left, then equal slots where slot i holds bar i.
 */
package com.telsafen.android.ui.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MoveSound;

public class SoundLevel extends View {
	private int mPreferredHeight;
	private int mLevel;
	private final Paint paint = new Paint();
	private final Rect rect = new Rect();
	private float mScale;
	private int mPadding;
	private int mTextAreaWidth;
	private float mTextSize;

	public SoundLevel(Context context) {
		super(context);
		init(context);
	}

	public SoundLevel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SoundLevel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private final void init(Context context) {
		mScale = Utils.getScale(context);
		mPreferredHeight = (int)(48f * mScale);
		mPadding = (int)(4f * mScale);
		mTextSize = 18f * mScale;
		
		paint.setTextSize(mTextSize);
		paint.setAntiAlias(true); 
		// The text area is twice as wide as the widest level number, leaving room to centre it.
		mTextAreaWidth = ((int)paint.measureText(Integer.toString(MoveSound.MAX_SOUND_LEVEL)) * 2);
		
		mLevel = PreferenceManager.getDefaultSharedPreferences(context).getInt("SOUND_LEVEL", MoveSound.DEFAULT_SOUND_LEVEL);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mPreferredHeight, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The loop below leaves the paint in stroke or fill style, so it is reset and its text
		// settings restored at the start of each draw.
		paint.reset();
		paint.setTextSize(mTextSize);
		paint.setAntiAlias(true); 
		
		paint.setColor(Theme.NORMAL_TEXT_COLOR.getColor());
		int height = getHeight();
		String text = Integer.toString(mLevel); 
		int text_width = (int)paint.measureText(text);
		canvas.drawText(text, (mTextAreaWidth - text_width) / 2, height - mPadding, paint);
	
		int step = getBarWidth();
		int bar_height = height - mPadding * 2;
		
		rect.set(0, 0, 0, height - mPadding);
		
		paint.setColor(Theme.NORMAL_DISABLED_TEXT_COLOR.getColor());
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(mTextAreaWidth, rect.bottom, mTextAreaWidth + step - mPadding, rect.bottom, paint);
		
		paint.setColor(Theme.NORMAL_TEXT_COLOR.getColor());
		
		for (int i = 1; i <= MoveSound.MAX_SOUND_LEVEL; i++) {
			rect.left = mTextAreaWidth + i * step;
			rect.right = rect.left + step - mPadding;
			// Bar height grows linearly with i, so the last bar spans the full bar height.
			rect.top = rect.bottom - bar_height * i / MoveSound.MAX_SOUND_LEVEL;
			
			paint.setStyle(i <= mLevel ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
			canvas.drawRect(rect, paint);
		}
	}
	
	private final int getBarWidth() {
		// Splits the width right of the text area into 11 equal slots; with width 480 and a 60 px
		// text area each slot is 420 / 11 = 38 px.
		return (getWidth() - mTextAreaWidth) / 11;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int step = getBarWidth();
			// The touched slot index is the level; with a 60 px text area and 38 px slots, x = 200
			// gives 140 / 38 = 3, and the text area or the first slot give 0.
			int level = ((int)event.getX() - mTextAreaWidth) / step;
			if (level < 0)
				level = 0;
			else if (level > MoveSound.MAX_SOUND_LEVEL)
				level = MoveSound.MAX_SOUND_LEVEL;
			
			if (mLevel != level) {
				mLevel = level;
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				editor.putInt("SOUND_LEVEL", mLevel);
				editor.commit();
				
				invalidate();
			}
		}		
		
		// Returning true keeps the view receiving the rest of the gesture, so dragging keeps
		// updating the level.
		return true;
	}
}
