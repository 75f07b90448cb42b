/*
 * Custom view that paints a header with the toolbar colours, a title on the left and an optional
 * timer string on the right. setTimer formats seconds and extra info into mTimer and redraws
 * through postInvalidate. onSizeChanged builds the two-half background gradient from the theme
 * colours. onDraw fills the background, puts the timer on the title line or below it, and shortens
 * the title with an ellipsis when it does not fit.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;

public class Title extends View {
	/**
	 * setTimer treats any negative value as "no timer".
	 */
	public static final int NO_TIMER = -1;
	private String mTitle = "";
	private String mTimer = null;
	private final Rect rect = new Rect();

	
	public Title(Context context)
	{
		super(context);
		init(context);
	}
	
	public Title(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}
	
	public Title(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}
	
	@SuppressWarnings("unused")
	private void init(Context context)
	{
	}
	
	public void updateTheme()
	{
		// The shaders hold the theme's colours, so they are rebuilt for the new ones.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
		invalidate();
	}

	public void setTitle(String title)
	{
		mTitle = title == null ? "" : title;
		invalidate();
	}

	public void setTitle(int title_id)
	{
		setTitle(getContext().getString(title_id));
	}

	public void setTimer(int timer, String add_info)
	{
		// The timer is cleared only when both parts are absent, and no redraw is posted if it was
		// already cleared.
		if (timer < 0 && add_info == null) {
			if (mTimer != null) {
				mTimer = null;
				postInvalidate();
			}
		}
		else {
			StringBuilder builder = new StringBuilder();

			if (add_info != null) {
				builder.append(add_info);				
				builder.append("  ");				
			}
			
			if (timer >= 0) {
				// Example: 3725 seconds gives hour 1, rest 125, minute 2 and seconds 5, shown as
				// 1:02:05. 125 seconds gives 2:05, because minutes are padded only when there is
				// an hour.
				int hour = timer / 3600;
				int rest = timer % 3600;
				
				if (hour > 0) {
					builder.append(hour);
					builder.append(':');
				}

				int minute = rest / 60;
				int seconds = rest % 60;
				if (hour > 0 && minute < 10)
					builder.append('0');
				builder.append(minute);
				
				builder.append(':');
				if (seconds < 10)
					builder.append('0');
				builder.append(seconds);
			}
			
			mTimer = builder.toString();
			postInvalidate();
		}
	}

	private final StringBuilder mStringBuilder = new StringBuilder();
	private final Shader[] mGradient = new Shader[2];
	
	private final Paint bk_paint = new Paint();
	private final Paint paint = new Paint();
	
	private void initTextPaint()
	{
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(18 * Utils.getScale(getContext()));		
	}
	
	public int getMinHeight()
	{
		initTextPaint();
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.bottom - fm.top;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		int color1 = Theme.TOOLBAR_FIRST_COLOR.getColor();
		int color2 = Theme.TOOLBAR_SECOND_COLOR.getColor();
		// Equal colours need no shader, so onDraw fills the background with a flat colour instead.
		if (color1 == color2)
			mGradient[0] = mGradient[1] = null;
		else {
			int[] colors = Utils.getGradientColors(color1, color2);
			mGradient[0] = new LinearGradient(0, 0, 0, h / 2, colors[0], colors[1], Shader.TileMode.MIRROR);
			mGradient[1] = new LinearGradient(0, h / 2, 0, h, colors[2], colors[3], Shader.TileMode.MIRROR);
		}
	}

	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
 
		rect.set(0, 0, width, height);
		
		bk_paint.reset();
		bk_paint.setStyle(Paint.Style.FILL);
		
		if (mGradient[0] == null || mGradient[1] == null)
			bk_paint.setColor(Theme.TOOLBAR_FIRST_COLOR.getColor());
		else {
			bk_paint.setShader(mGradient[0]);
			// The upper half is drawn here with the first shader; the lower half is drawn by the
			// shared drawRect below.
			rect.set(0, 0, width, height / 2);
			canvas.drawRect(rect, bk_paint);
			rect.set(0, height / 2, width, height);
			bk_paint.setShader(mGradient[1]);
		}

		canvas.drawRect(rect, bk_paint);
		
		initTextPaint();

		paint.setColor(Theme.TOOLBAR_TEXT_COLOR.getColor());		
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		String label = mTitle;

		paint.getTextBounds(mTitle, 0, mTitle.length(), rect);
		// Raises the box top to the font ascent, so the vertical position does not shift with the
		// particular glyphs in the title.
		if (rect.top > fm.ascent)
			rect.top = fm.ascent;
						
		// Baseline that centres the text box vertically: the top offset minus the box's negative
		// top.
		int y = (height - rect.height()) / 2 - rect.top;

		int width_limit = width;
		// Read once, as setTimer may clear it from another thread meanwhile.
		String timer = mTimer;
		if (timer != null) {
			int timer_width = (int) paint.measureText(timer);
			int title_width = (int) paint.measureText(label); 
			int timer_y;
			// Both fit on one line when the two widths plus one font height of gap are narrower
			// than the view. The title limit then drops by the timer width plus an ascent-sized
			// gap, since ascent is negative.
			if (timer_width + title_width + fm.bottom - fm.top < getWidth()) {
				timer_y = y;
				width_limit -= timer_width - fm.ascent;
			}
			else if (rect.height() - fm.ascent + 2 <= getHeight()) {
				// not enough room on one line: title goes above the timer
				timer_y = (getHeight()*2 + rect.height() - fm.ascent) / 3;
				y = (getHeight() - rect.height() + fm.ascent) / 3 - fm.ascent;
			}
			else {
				timer_y = y;
				width_limit -= timer_width - fm.ascent;
			}
			canvas.drawText(timer, getWidth() - timer_width - 1, timer_y, paint);
		}

		// Here rect holds the title bounds. The limit first loses the ellipsis width, then the
		// longest prefix narrower than that limit is kept; if no prefix fits, only the ellipsis is
		// drawn.
		if (rect.width() > width_limit) {
			width_limit -= (int) paint.measureText("\u2026");
			
			int n;
			for (n = label.length() - 1; n > 0; n--)
				if (((int)paint.measureText(label, 0, n)) < width_limit)
					break;
			if (n > 0) {
				mStringBuilder.setLength(0);
				mStringBuilder.append(label.substring(0, n));
				mStringBuilder.append('\u2026');
				label = mStringBuilder.toString();
			}
			else label = "\u2026";
		}

		canvas.drawText(label, 1, y, paint);
	}
}
