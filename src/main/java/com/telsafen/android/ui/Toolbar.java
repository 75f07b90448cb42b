/*
 * Custom view that lays out a row or column of equal-size command buttons over a theme gradient
 * and turns touches into commands. setToolbarButton takes the buttons and measures their text
 * lines with the shared text paint; getVerticalWidth, getHorizontalHeight and drawing then use
 * those cached widths. onSizeChanged and setVertical rebuild the two gradient halves, and onDraw
 * splits the view evenly among the buttons. onTouchEvent tracks a pressed enabled button and calls
 * the command listener when the finger lifts over that same button.
 */
package com.telsafen.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Theme;

import java.util.Vector;

public class Toolbar extends View {
    /**
     * Smallest gap in pixels above the icon and between icon and text, used when the font leading
     * is smaller.
     */
    private final static int MIN_ICON_SPACE = 2;

    private CommandListener mCommandListener;
    /**
     * Whether the tracked button is drawn highlighted. It turns false while the finger drags off
     * the button, whereas mPushedButton keeps the index until release or cancel.
     */
    private boolean mPushed;
    private boolean mVertical;
    private ToolbarButton[] mButton = new ToolbarButton[0];
    private int mPushedButton = -1;
    private final ColorFilter mGrayscaleFilter = Utils.getGrayscaleFilter();
    /**
     * True when any button has a second line; every button is then given two lines of text height
     * so their text blocks line up.
     */
    private boolean mTwoLineText = false;
    private final LinearGradient[] mGradient = new LinearGradient[2];

    public Toolbar(Context context) {
        super(context);
        init(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressWarnings("unused")
    private void init(Context context) {
    }

    public void updateTheme() {
        // The shaders hold the theme's colours, so they are rebuilt for the new ones.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        invalidate();
    }

    public void setToolbarButton(ToolbarButton[] buttons) {
        // Press state is reset because the old index may be out of range for the new array.
        mButton = buttons;
        mPushed = false;
        mPushedButton = -1;
        mTwoLineText = false;

        initTextPaint();
        // Widths are cached once here, so drawing can centre text without measuring it every
        // frame.
        for (ToolbarButton button : buttons) {
            if (button.mLine0 != null) {
                button.mLine0Width = (int) mTextPaint.measureText(button.mLine0);
            }
            if (button.mLine1 != null) {
                button.mLine1Width = (int) mTextPaint.measureText(button.mLine1);
                mTwoLineText = true;
            }
        }
    }

    public void setToolbarButton(Vector<ToolbarButton> buttons) {
        ToolbarButton[] buttons_array;
        // A null or empty vector becomes an empty array, which leaves only the background to draw.
        if (buttons == null || buttons.size() == 0)
            buttons_array = new ToolbarButton[0];
        else {
            buttons_array = new ToolbarButton[buttons.size()];
            buttons.toArray(buttons_array);
        }
        setToolbarButton(buttons_array);
    }

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mTextPaint = new Paint();
    private final Rect mRect = new Rect();

    private void initTextPaint() {
        mTextPaint.reset();
        mTextPaint.setTextSize(Theme.TOOLBAR_TEXT_SIZE.getSize() * Utils.getScale(getContext()));
        mTextPaint.setAntiAlias(true);
    }

    public int getVerticalWidth() {
        int width = 0;

        if (mButton != null) {
            initTextPaint();
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();

            for (ToolbarButton button : mButton) {
                // Width for vertical layout: the widest text line plus one ascent of padding
                // (ascent is negative, so subtracting it adds), or 7/4 of the widest icon.
                // Example: a 40 px line with ascent -14 needs 54.
                width = Math.max(width, (int) (button.mLine0Width - fm.ascent));
                width = Math.max(width, (int) (button.mLine1Width - fm.ascent));

                if (button.mIcon != null)
                    width = Math.max(width, button.mIcon.getWidth() * 7 / 4);
            }
        }

        return width;
    }

    public int getHorizontalHeight() {
        int height = 0;

        if (mButton != null) {
            for (ToolbarButton button : mButton) {
                if (button.mIcon != null) {
                    height = Math.max(height, button.mIcon.getHeight());
                }
            }

            initTextPaint();
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();

            // Height for horizontal layout: the tallest icon, the icon gap twice, and one or two
            // text line heights. Example: a 32 px icon, leading 0 so a gap of 2, and a 20 px line
            // with two lines gives 32 + 4 + 40 = 76.
            height += (int) (Math.max(fm.leading, MIN_ICON_SPACE) * 2);

            if (mTwoLineText)
                height += (int) ((fm.descent - fm.ascent) * 2);
            else
                height += (int) (fm.descent - fm.ascent);
        }

        return height;
    }

    public void setVertical(boolean vertical) {
        mVertical = vertical;
        // The gradient axis depends on orientation, so the shaders are rebuilt at the current
        // size.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        int color1 = Theme.TOOLBAR_FIRST_COLOR.getColor();
        int color2 = Theme.TOOLBAR_SECOND_COLOR.getColor();

        if (color1 == color2)
            mGradient[0] = mGradient[1] = null;
        else {
            int x2, y2;
            if (mVertical) {
                // A vertical toolbar at its parent's left edge gets the two colours swapped, which
                // reverses the gradient direction.
                if (getLeft() == 0) {
                    int swap = color2;
                    color2 = color1;
                    color1 = swap;
                }
                x2 = width;
                y2 = 0;
            } else {
                x2 = 0;
                y2 = height;
            }

            int[] colors = Utils.getGradientColors(color1, color2);
            // Each shader covers one half, split at the midpoint of the gradient axis: across the
            // width when vertical, down the height otherwise.
            mGradient[0] = new LinearGradient(0, 0, x2 / 2, y2 / 2, colors[0], colors[1], Shader.TileMode.MIRROR);
            mGradient[1] = new LinearGradient(x2 / 2, y2 / 2, x2, y2, colors[2], colors[3], Shader.TileMode.MIRROR);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        mBackgroundPaint.reset();
        mBackgroundPaint.setStyle(Paint.Style.FILL);

        // A flat colour fills the whole view in one draw. Otherwise the first half is drawn here
        // and the second half by the shared drawRect below.
        if (mGradient[0] == null || mGradient[1] == null) {
            mBackgroundPaint.setColor(Theme.TOOLBAR_FIRST_COLOR.getColor());
            mRect.set(0, 0, width, height);
        } else {
            mBackgroundPaint.setShader(mGradient[0]);
            if (mVertical) {
                mRect.set(0, 0, width / 2, height);
                canvas.drawRect(mRect, mBackgroundPaint);
                mRect.set(width / 2, 0, width, height);
            } else {
                mRect.set(0, 0, width, height / 2);
                canvas.drawRect(mRect, mBackgroundPaint);
                mRect.set(0, height / 2, width, height);
            }
            mBackgroundPaint.setShader(mGradient[1]);
        }

        canvas.drawRect(mRect, mBackgroundPaint);

        if (mButton == null || mButton.length <= 0)
            return;

        int x = 0, y = 0;
        int x_step = 0, y_step = 0;
        initTextPaint();
        if (mVertical) {
            // Each button gets an equal slice. Integer division can leave pixels at the end, e.g.
            // 100 px over 3 buttons gives 33 px slices and one spare pixel.
            height /= mButton.length;
            y_step = height;
        } else {
            width /= mButton.length;
            x_step = width;
        }

        int index = 0;
        for (ToolbarButton button : mButton) {
            mRect.set(x, y, x + width, y + height);
            drawButton(canvas, button, mRect, mPushed && mPushedButton == index);
            index++;
            x += x_step;
            y += y_step;
        }
    }

    private final Paint mHighlightPaint = new Paint();

    private void drawButton(Canvas canvas, ToolbarButton button, Rect rect, boolean pressed) {
        int text_color;
        if (pressed) {
            mHighlightPaint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
            mHighlightPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, mHighlightPaint);

            if (button.mEnabled)
                text_color = Theme.HIGHLIGHT_TEXT_COLOR.getColor();
            else
                text_color = Theme.HIGHLIGHT_DISABLED_TEXT_COLOR.getColor();

        } else {
            if (button.mEnabled)
                text_color = Theme.TOOLBAR_TEXT_COLOR.getColor();
            else
                text_color = Theme.TOOLBAR_DISABLED_TEXT_COLOR.getColor();
        }

        int icon_height;
        Bitmap icon = button.mIcon;
        if (icon != null) {
            icon_height = icon.getHeight();
        } else
            icon_height = 0;

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();

        int icon_space = (int) Math.max(fm.leading, MIN_ICON_SPACE);
        int y = rect.top;
        int text_height;

        if (mTwoLineText)
            text_height = (int) ((fm.descent - fm.ascent) * 2);
        else
            text_height = (int) (fm.descent - fm.ascent);

        // Vertical buttons centre the icon, gap and text block in their slot; horizontal buttons
        // start one gap below the top.
        if (mVertical)
            y += (rect.height() - icon_height - icon_space - text_height) / 2;
        else
            y += icon_space;

        // The icon is drawn opaque, whatever the alpha of the text colour before it.
        mTextPaint.setAlpha(255);
        if (icon != null) {
            // Disabled buttons draw their icon through the grayscale filter, which is then removed
            // so the text is not filtered.
            if (!button.mEnabled) {
                mTextPaint.setColorFilter(mGrayscaleFilter);
                canvas.drawBitmap(icon, rect.left + (rect.width() - icon.getWidth()) / 2, y, mTextPaint);
                mTextPaint.setColorFilter(null);
            } else
                canvas.drawBitmap(icon, rect.left + (rect.width() - icon.getWidth()) / 2, y, mTextPaint);
        }

        if (button.mLine0 != null) {
            // Moves to the first baseline: below the icon and gap, then down by the ascent.
            y += icon_height + icon_space - (int) fm.ascent;

            mTextPaint.setColor(text_color);

            if (mTwoLineText) {
                // In two-line mode, a one-line label drops half a line so it sits centred in the
                // two-line text area.
                if (button.mLine1 == null)
                    y += ((int) (fm.descent - fm.ascent) / 2);

                canvas.drawText(button.mLine0, rect.left + (rect.width() - button.mLine0Width) / 2, y, mTextPaint);

                if (button.mLine1 != null) {
                    y += (int) (fm.descent - fm.ascent);
                    canvas.drawText(button.mLine1, rect.left + (rect.width() - button.mLine1Width) / 2, y, mTextPaint);
                }
            } else {
                canvas.drawText(button.mLine0, rect.left + (rect.width() - button.mLine0Width) / 2, y, mTextPaint);
            }
        }
    }

    /**
     * Maps a point to the index of the slice under it, or -1 when the point is outside the view.
     * The final bound check catches the spare end pixels: width 100, 3 buttons and x 99 gives 3,
     * which becomes -1.
     */
    private int getButtonNumber(int x, int y) {
        int result = -1;

        int width = getWidth();
        int height = getHeight();

        if (x >= 0 && x < width && y >= 0 && y < height && mButton != null && mButton.length > 0) {
            if (mVertical) {
                height /= mButton.length;
                result = y / height;
            } else {
                width /= mButton.length;
                result = x / width;
            }
            if (result >= mButton.length)
                result = -1;
        }

        return result;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (mButton != null && mButton.length != 0) {
            int number = getButtonNumber((int) event.getX(), (int) event.getY());

            switch (event.getAction()) {
                // A press on a disabled button or outside every slice starts no tracking.
                case MotionEvent.ACTION_DOWN:
                    if (number >= 0 && mButton[number].mEnabled) {
                        mPushedButton = number;
                        mPushed = true;
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A command fires only if the release lands on the button where the press
                    // started; press state is cleared whether or not a command ran.
                    number = getButtonNumber((int) event.getX(), (int) event.getY());
                    if (number == mPushedButton && number >= 0 && mCommandListener != null)
                        mCommandListener.doCommand(mButton[number].mCommand, null);
                    mPushedButton = -1;
                    mPushed = false;
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // While dragging, the highlight follows whether the finger is over the pressed
                    // button, but the tracked button does not change.
                    if (mPushedButton >= 0) {
                        number = getButtonNumber((int) event.getX(), (int) event.getY());

                        if (mPushed) {
                            if (number != mPushedButton) {
                                mPushed = false;
                                invalidate();
                            }
                        } else if (number == mPushedButton) {
                            mPushed = true;
                            invalidate();
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    mPushedButton = -1;
                    if (mPushed) {
                        mPushed = false;
                        invalidate();
                    }
                    break;
            }
        }

        // Always consumes the event, so the later move and up events of the gesture are delivered
        // to this view.
        return true;
    }

    public void setCommandListener(CommandListener listener) {
        mCommandListener = listener;
    }

    public CommandListener getCommandListener() {
        return mCommandListener;
    }

    /**
     * Centre of a button's slice in view coordinates, using the same even split as drawing; it
     * expects at least one button.
     */
    public void getButtonCenter(int button_number, Point pos) {
        if (mVertical) {
            int h = getHeight() / mButton.length;
            pos.x = getWidth() / 2;
            pos.y = h * button_number + h / 2;
        } else {
            int w = getWidth() / mButton.length;
            pos.x = w * button_number + w / 2;
            pos.y = getHeight() / 2;
        }
    }

    public int getButtonCount() {
        return mButton.length;
    }

    public static boolean isTransparent() {
        int first_color = Theme.TOOLBAR_FIRST_COLOR.getColor();
        int second_color = Theme.TOOLBAR_SECOND_COLOR.getColor();
        // Transparent when either toolbar colour has an alpha byte below 255. The unsigned shift
        // reads the top byte without sign extension.
        return (first_color >>> 24) < 255 || (second_color >>> 24) < 255;
    }
}
