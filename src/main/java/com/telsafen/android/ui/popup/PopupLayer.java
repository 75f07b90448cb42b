/*
 * Draws a PopupContent as a floating box over a translucent backdrop that covers the whole view,
 * with an optional title row, a cancel cross and, when there is room, a callout pointing at the
 * content's anchor. show() stores the content, lays it out through resize() and fades the layer
 * in; hide() fades it out, and the content is dropped only when the fade ends. resize() fills
 * mContentRect and path, which onDraw() and onTouchEvent() both read, so it reruns on every size
 * change, rebuild() and updateContent(). Touches reach the content in its own coordinates, below
 * the title and inside the padding.
 */
package com.telsafen.android.ui.popup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;

public class PopupLayer extends View {
	static final private int ANIMATION_DURATION = 100;

	/**
	 * Box bounds in layer coordinates, covering border, padding, title row and content; set only
	 * by resize().
	 */
	final private Rect mContentRect = new Rect();
	
	private PopupContent mContent;
	/**
	 * mTitleHeight is 0 when the content has no title, which also turns off the cross hit test in
	 * onTouchEvent().
	 */
	private int         mTitleHeight, mTitleBaseline;
	/**
	 * True when the box is centered without a callout; makePath() then draws only the rounded
	 * rectangle.
	 */
	private boolean     mCenter = true;
	private float       mScale = 1.0f;

	final private AlphaAnimation mShowAnimation = new AlphaAnimation(0.0f, 1.0f);
	final private AlphaAnimation mHideAnimation = new AlphaAnimation(1.0f, 0.0f);
	
	final private Paint paint = new Paint();
	final private Path  path = new Path();
	final private RectF rectF = new RectF();
	
	/**
	 * Set while the content has accepted the last down event, so moves, ups and cancels are routed
	 * to it.
	 */
	private boolean mCapture;
	
	public PopupLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PopupLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PopupLayer(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mScale = Utils.getScale(context);

		mShowAnimation.setDuration(ANIMATION_DURATION);
		mHideAnimation.setDuration(ANIMATION_DURATION);
		
		mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Dropping the content here rather than in hide() lets onDraw() keep painting it
				// during the fade.
				mContent = null;
				setVisibility(INVISIBLE);
			}
		});
		setVisibility(INVISIBLE);
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		// resize() returns false when there is no content, so nothing is redrawn then.
		if (resize(w, h))
			invalidate();
	}
	
	/**
	 * Builds the outline clockwise from the top-left corner, inset by half the border width so the
	 * stroke stays inside mContentRect. A triangle of base c is spliced into whichever edge the
	 * anchor lies beyond; on the top edge, anchor_x 100 with c 20 gives points (90, top), (100,
	 * anchor_y), (110, top). The straight lead-in is skipped when the triangle starts inside the
	 * corner arc.
	 */
	private void makePath(int anchor_x, int anchor_y) {
		int c = getCalloutSize();
		int r = getRound();
		int d = 2 * r;

		float line_width = getBorderWidth();

		float left = mContentRect.left + line_width / 2f;
		float top = mContentRect.top + line_width / 2f;
		float right = mContentRect.right - line_width / 2f;
		float bottom = mContentRect.bottom - line_width / 2f;
		
		int x = 0;

		path.reset();

		rectF.set(left, top, left + d, top + d);
		path.arcTo(rectF, 180, 90);

		if (!mCenter && (anchor_y < top)) {
			x = anchor_x - c / 2;

			if (x > r + left)
				path.lineTo(x, top);

			path.lineTo(anchor_x, anchor_y);

			path.lineTo(x + c, top);
		} 

		// If the top callout's far end reaches into the top-right corner, the arc shrinks to fit:
		// with right 200, d 20 and x + c 195, the end lies past 190, so d2 is 10. An end exactly
		// at right needs no joint; past it a straight line is used.
		if (mCenter || (anchor_y >= top) || (x + c <= right - d / 2)) {
			rectF.set(right - d, top, right, top + d);
			path.arcTo(rectF, 270, 90);
		} else if (x + c < right) {
			float d2 = (right - x - c) * 2f;
			rectF.set(right - d2, top, right, top + d2);
			path.arcTo(rectF, 270, 90);
		} else if (x + c != right) 
			path.lineTo(right, top);

		if (!mCenter && (anchor_x > right)) {
			int y = anchor_y - c / 2;

			if (y > r + top)
				path.lineTo(right, y);

			path.lineTo(anchor_x, anchor_y);

			path.lineTo(right, y + c);
		} 

		rectF.set(right - d, bottom - d, right, bottom);
		path.arcTo(rectF, 0, 90);

		// Bottom and left callouts list their points in reverse because the path runs clockwise.
		if (!mCenter && (anchor_y > bottom)) {
			x = anchor_x + c / 2;

			if (x < right - r)
				path.lineTo(x, bottom);

			path.lineTo(anchor_x, anchor_y);

			path.lineTo(x - c, bottom);
		} 

		rectF.set(left, bottom - d, left + d, bottom);
		path.arcTo(rectF, 90, 90);

		if (!mCenter && (anchor_x < left)) {
			int y = anchor_y + c / 2;

			if (y < bottom - r)
				path.lineTo(left, y);

			path.lineTo(anchor_x, anchor_y);

			path.lineTo(left, y - c);
		} 

		path.close();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// hide() makes the layer invisible as its fade-out starts; it is still drawn while fading.
		if ((mContent == null) || ((getVisibility() != VISIBLE) && (getAnimation() != mHideAnimation)))
			return;

		paint.reset();
		paint.setAntiAlias(true);
		paint.setColor(0x80000000);
		paint.setStyle(Paint.Style.FILL);
		rectF.set(0, 0, getWidth(), getHeight());
		canvas.drawRect(rectF, paint);

		if (mContent != null) {
			int hp = getContentPadding();
			int vp = mContent.hasVerticalPadding() ? hp : (int)getBorderWidth();
			float line_width = getBorderWidth();

			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(Theme.POPUP_COLOR.getColor());
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(line_width);

			canvas.drawPath(path, paint);
			
			paint.setColor(Theme.POPUP_BORDER_COLOR.getColor());
			paint.setStyle(Paint.Style.STROKE);

			canvas.drawPath(path, paint);
			
			String title = mContent.getTitle();
			if (title != null) {
				makeTitlePaint();
				// The cross takes a square of mTitleHeight at the right of the title row, so that
				// width is not available to the text.
				int max_title_width = mContentRect.width();
				if (mContent.isCancelable())
					max_title_width -= mTitleHeight;
				// The ellipsis width is reserved, then characters are dropped from the end until
				// the prefix fits, keeping at least one; a space left before the ellipsis is
				// removed too.
				if (paint.measureText(title) > max_title_width) {
					max_title_width -= paint.measureText("…");
					
					int len = title.length() - 1;
					while (len > 1)
						if (paint.measureText(title, 0, len) > max_title_width)
							len--;
						else
							break;
					if (title.charAt(len - 1) == ' ')
						len--;
					title = title.substring(0, len) + "…";
				}
				
				// Text starts a quarter title height in from the box edge, matching the margin
				// reserved in resize().
				canvas.drawText(title, mContentRect.left + mTitleHeight / 4, mContentRect.top + mTitleBaseline, paint);
				// n insets the cross within its square and the separator from the box sides; both
				// are drawn in the title text color.
				int n = mTitleHeight / 4;
				if (mContent.isCancelable()) {
					paint.setStrokeWidth(2 * mScale);
					canvas.drawLine(mContentRect.right - mTitleHeight + n, mContentRect.top + n, mContentRect.right - n, mContentRect.top + mTitleHeight - n, paint);
					canvas.drawLine(mContentRect.right - n, mContentRect.top + n, mContentRect.right - mTitleHeight + n, mContentRect.top + mTitleHeight - n, paint);
				}
				paint.setStrokeWidth(1f);
				canvas.drawLine(mContentRect.left + n, mContentRect.top + mTitleHeight + 0.5f, mContentRect.right - n, mContentRect.top + mTitleHeight + 0.5f, paint);
			}
			// Content origin: inside the horizontal padding, below the title row plus vertical
			// padding, which is only the border width when the content asks for none.
			mContent.draw(canvas, mContentRect.left + hp, mContentRect.top + vp + mTitleHeight);
		}
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// With no content the layer passes touches on by returning false.
		if (mContent == null)
			return false;

		boolean done = false;
		int x = (int)event.getX();
		int y = (int)event.getY();
		// The content is drawn inside the padding, as in onDraw.
		int hp = getContentPadding();
		int vp = mContent.hasVerticalPadding() ? hp : (int)getBorderWidth();

		// Every down event is consumed while content is shown. A down on the cross square hides
		// the popup unless onCancel() returns true. Other downs inside the box go to the content
		// relative to where it is drawn below the title.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			done = true;
			if (mContentRect.contains(x, y)) {
				if ((mTitleHeight > 0) && mContent.isCancelable()  
					&& (x >= mContentRect.right - mTitleHeight) && (x < mContentRect.right) 
					&& (y >= mContentRect.top) && (y < mContentRect.top + mTitleHeight)) {
					if (!mContent.onCancel()) 
						hide(mContent, true);
				} else {
					x -= mContentRect.left + hp;
					y -= mContentRect.top + vp + mTitleHeight;
					mCapture = mContent.touchDown(x, y);
				}
			} else if (mContent.outsideTouchDown(x, y)) {
				mCapture = false;
			} else if (mContent.isCancelable() && !mContent.onCancel())
				hide(mContent, true);				
		} else if (mCapture) {
			x -=  mContentRect.left + hp;
			y -= mContentRect.top + vp + mTitleHeight;
			done = true;
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					mContent.touchUp(x, y);
					mCapture = false;
					break;
					
				case MotionEvent.ACTION_MOVE:
					mContent.touchMove(x, y);
					break;
					
				case MotionEvent.ACTION_CANCEL:
					mContent.touchCancel();
					mCapture = false;
					break;
					
				default:
					done = false;
			}
		}

		if (!done)
			return super.onTouchEvent(event);

		return true;
	}

	/**
	 * Before the view has a size this resize works with 0 x 0, and onSizeChanged() lays it out
	 * again once sized. Passing null clears the content without changing visibility, so onDraw()
	 * draws nothing.
	 */
	public void show(PopupContent content) {
		mContent = content;
		if (content != null) {
			resize(getWidth(), getHeight());
			setVisibility(VISIBLE);
			setAnimation(mShowAnimation);
			mShowAnimation.start();
		}
	}

	public PopupContent getContent() {
		return mContent;
	}
	
	/**
	 * Ignored unless content is the one shown, so a call for an earlier popup cannot close a newer
	 * one. The animated path hides at once but keeps mContent until the fade's listener clears it.
	 */
	public void hide(PopupContent content, boolean animated) {
		if (mContent == content) {
			if (animated) {
				setVisibility(INVISIBLE);
				setAnimation(mHideAnimation);
				mHideAnimation.start();
			} else {
				setVisibility(INVISIBLE);
				mContent = null;
			}
		}
	}

	/**
	 * Shared by resize() and onDraw() so measuring and drawing use the same text size and
	 * typeface.
	 */
	private void makeTitlePaint() {
		paint.reset();
		paint.setAntiAlias(true);
		paint.setTextSize(Theme.TEXT_SIZE * mScale);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
	}
	
	public void rebuild() {
		resize(getWidth(), getHeight());
		invalidate();
	}
	
	/**
	 * hp and vp below cover both sides of the box.
	 */
	private boolean resize(int layer_width, int layer_height) {
		if (mContent == null)
			return false;

		int hp = getContentPadding() * 2;
		int vp = mContent.hasVerticalPadding() ? hp : (int)(getBorderWidth() * 2);

		String title = mContent.getTitle();
		mTitleHeight = 0;
		int title_width = 0;
		if (title != null) {
			makeTitlePaint();
			Paint.FontMetrics fm = paint.getFontMetrics();
			// ascent is negative, so the row is descent plus twice the ascent height: ascent -20
			// and descent 5 give 45, and a baseline of 11 + 20 = 31, leaving a quarter-height gap
			// above the text.
			mTitleHeight = (int)(fm.descent - 2f * fm.ascent);
			mTitleBaseline = mTitleHeight / 4 - (int)fm.ascent;
			// Text plus a quarter-height margin on each side, plus a square for the cross; never
			// wider than the layer.
			title_width = (int)paint.measureText(title) + mTitleHeight / 2;
			if (mContent.isCancelable()) 
				title_width += mTitleHeight;
			if (title_width > layer_width)
				title_width = layer_width;
		}

		// The content gets the title width as its minimum and the layer, less padding and title,
		// as its maximum.
		mContent.resize(title_width - hp, layer_width - hp, layer_height - vp -mTitleHeight);

		int context_width = Math.max(title_width, mContent.getWidth() +  hp);
		int context_height = mContent.getHeight() + mTitleHeight + vp;
		int callout = getCalloutSize();

		int anchor_x = mContent.getAnchorX();
		int anchor_y = mContent.getAnchorY();
		int preferred_callout = mContent.getPreferredCallout();
		
		// Preferred callout: -1 centered, 0 below or above, 1 right, 2 left, 3 below, 4 above the anchor
		int x, y;
		// Centers without a callout when the anchor is unset (negative), no callout is wanted, or
		// none of the four gaps around the anchor, less the callout, can hold the box.
		if ((anchor_x < 0) || (anchor_y < 0) || (preferred_callout == PopupContent.NO_CALLOUT) 
			|| ((anchor_x - callout < context_width) 
				&& (layer_width - anchor_x - callout < context_width)
				&& (anchor_y - callout < context_height) 
				&& (layer_height - anchor_y - callout < context_height))) {
			mCenter = true;
			x = (layer_width  - context_width) / 2;
			y = (layer_height - context_height) / 2;
		} else {
			mCenter = false;
			y = Integer.MAX_VALUE;
			x = y;
			
			// By the code, LEFT_CALLOUT places the box right of the anchor and RIGHT_CALLOUT left
			// of it; TOP_CALLOUT places it below and BOTTOM_CALLOUT above, ANY_CALLOUT trying
			// below first. LEFT and RIGHT fall back to below, then above, when their side is too
			// narrow. Integer.MAX_VALUE marks a coordinate not yet chosen.
			if ((preferred_callout == PopupContent.LEFT_CALLOUT) && (layer_width - anchor_x - callout >= context_width))
				x = anchor_x + callout;
			else if ((preferred_callout == PopupContent.RIGHT_CALLOUT) && (anchor_x - callout >= context_width))
				x = anchor_x - callout - context_width;
			else if (((preferred_callout == PopupContent.TOP_CALLOUT) || (preferred_callout == PopupContent.ANY_CALLOUT) 
					|| (preferred_callout == PopupContent.LEFT_CALLOUT && x == Integer.MAX_VALUE) 
					|| (preferred_callout == PopupContent.RIGHT_CALLOUT && x == Integer.MAX_VALUE)) 
					&& (layer_height - anchor_y - callout >= context_height))
				y = anchor_y + callout;
			else if (((preferred_callout == PopupContent.BOTTOM_CALLOUT) || (preferred_callout == PopupContent.ANY_CALLOUT) 
					|| (preferred_callout == PopupContent.LEFT_CALLOUT && x == Integer.MAX_VALUE) 
					|| (preferred_callout == PopupContent.RIGHT_CALLOUT && x == Integer.MAX_VALUE)) 
					&& (anchor_y - callout >= context_height))
				y = anchor_y - callout - context_height;
			// A vertical choice with no vertical room tries right of the anchor, then left.
			if ((y == Integer.MAX_VALUE) && ((preferred_callout == PopupContent.TOP_CALLOUT) 
					|| (preferred_callout == PopupContent.BOTTOM_CALLOUT)
					|| (preferred_callout == PopupContent.ANY_CALLOUT))) {
				if (layer_width - anchor_x - callout >= context_width)
					x = anchor_x + callout;
				else if (anchor_x - callout >= context_width)
					x = anchor_x - callout - context_width;
			}
			// With neither coordinate chosen the box is centered; with only y chosen it is
			// centered on anchor_x and clamped into the layer. Example: layer 480 x 800, anchor
			// (100, 200), callout 10, box 200 x 150, ANY: 590 is free below, so y is 210 and x is
			// 100 - 100 = 0.
			if (x == Integer.MAX_VALUE)
				if (y == Integer.MAX_VALUE) {
					mCenter = true;
					x = (layer_width  - context_width) / 2;
					y = (layer_height - context_height) / 2;
				} else  {
					x = anchor_x - context_width / 2;
					if (x < 0) 
						x = 0;
					else if (x + context_width > layer_width)
						x = layer_width - context_width;
				}
			// Only x chosen: center on anchor_y, clamped the same way.
			if (y == Integer.MAX_VALUE) {
				y = anchor_y - context_height / 2;
				if (y < 0) 
					y = 0;
				else if (y + context_height > layer_height)
					y = layer_height - context_height;
			}
		}
		mContentRect.set(x, y, x + context_width, y + context_height);
		makePath(anchor_x, anchor_y);
		return true;
	}

	public int getContentPadding() {
		// Padding plus border, scaled and truncated to whole pixels; applied once per side.
		return (int)((Theme.POPUP_PADDING.getSize() + Theme.POPUP_BORDER.getSize()) * mScale);
	}
	
	public int getCalloutSize() {
		return (int)(Theme.POPUP_CALLOUT.getSize() * mScale);
	}

	public int getRound() {
		return (int)(Theme.POPUP_RADIUS.getSize() * mScale);
	}

	public float getBorderWidth() {
		return Theme.POPUP_BORDER.getSize() * mScale;
	}
	
	/**
	 * Returns true whenever content is shown, so the key is consumed even when the popup stays
	 * open.
	 */
	public boolean onBackKey() {
		if (mContent != null) {
			if (mContent.isCancelable() && !mContent.onCancel()) 
				hide(mContent, true);
			return true;
		} 
		return false;
	}

	/**
	 * Reruns layout after the content changed, as when ShowPilePopup switches to another pile.
	 */
	public void updateContent() {
		resize(getWidth(), getHeight());
		invalidate();
	}
}
