/*
 * Builds a vertical list of commands, each row with an optional icon and a text label, and shows
 * it as popup content. Items are added before showing. resize measures every item to fix the text
 * column offset, the popup size and one shared row height, and draw paints the rows top to bottom
 * using those values. Touch handlers keep the row under the finger in mCurrent and repaint the
 * popup layer on each change. Releasing on an enabled row hides the popup and passes its command
 * and the stored data object to the listener.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.MainActivity;

import java.util.Vector;

public abstract class MenuPopup extends PopupContent {
    protected final Vector<MenuPopupItem> mMenuItems = new Vector<>();
    private final CommandListener mListener;
    private final Object mData;

    private int mItemHeight;
    /**
     * Index of the highlighted row, or -1 when none; the touch handlers set it and draw reads it.
     */
    private int mCurrent = -1;
    /**
     * Left edge of the text column relative to the popup; icons are centred in the band to its
     * left.
     */
    private int mTextOffset;

    private final Paint text_paint = new Paint();
    private final Paint paint = new Paint();
    private final RectF rect = new RectF();

    public MenuPopup(MainActivity main_activity, CommandListener listener) {
        super(main_activity);
        mListener = listener;
        // With no extra data, doCommand receives null.
        mData = null;
    }

    public MenuPopup(MainActivity main_activity, CommandListener listener, Object data) {
        super(main_activity);
        mListener = listener;
        mData = data;
    }

    public void show() {
        mActivity.mPopupLayer.show(this);
    }

    public void addItem(int command, int text_id, int icon_id) {
        mMenuItems.add(new MenuPopupItem(text_id, icon_id, command, true));
    }

    public void addItem(int command, int text_id, int icon_id, boolean enabled) {
        mMenuItems.add(new MenuPopupItem(text_id, icon_id, command, enabled));
    }

    public void  addItems(MenuPopupItem[] items) {
        for (MenuPopupItem item : items)
            mMenuItems.add(item);
    }

    public void addItems(Vector<MenuPopupItem> items) {
        mMenuItems.addAll(items);
    }

    @Override
    public void resize(int min_width, int max_width, int max_height) {
        // The text paint is rebuilt first so the measurements use the current scale and theme text
        // size.
        makeTextPaint();

        Paint.FontMetrics fm = text_paint.getFontMetrics();
        int icon_width = 0;
        int icon_height = 0;
        int text_width = 0;

        for (MenuPopupItem item : mMenuItems) {
            if (item.getIcon(mActivity) != null) {
                icon_width = Math.max(icon_width, item.getIcon(mActivity).getWidth());
                icon_height = Math.max(icon_height, item.getIcon(mActivity).getHeight());
            }

            if (item.getText(mActivity) != null && item.getText(mActivity).length() > 0)
                text_width = Math.max(text_width, (int) text_paint.measureText(item.getText(mActivity)));
        }

        // Padding is half the font's ascent: with an ascent of -20 the padding is 10, and a widest
        // icon of 32 with a widest text of 100 gives a text offset of 52 and a width of 162.
        final int item_padding = (int) (-fm.ascent / 2f);
        mTextOffset = item_padding * 2 + icon_width;
        mWidth = mTextOffset + text_width + item_padding;
        if (mWidth < min_width)
            mWidth = min_width;
        else if (mWidth > max_width) {
            mWidth = max_width;
            // When clamped, the text is moved so it ends at the right edge: with max_width 150 and
            // text 100 the offset becomes 50, and it stays at least one pixel past the widest
            // icon.
            mTextOffset = max_width - text_width;
            if (mTextOffset <= icon_width)
                mTextOffset = icon_width + 1;
        }

        // Rows are at least three ascents tall (60 for an ascent of -20) even when the icons are
        // small.
        mItemHeight = Math.max(item_padding * 2 + icon_height, (int) -fm.ascent * 3);
        mHeight = mMenuItems.size() * mItemHeight;
        if (mHeight > max_height) {
            mHeight = max_height;
            // If the rows do not fit, the height is capped and split evenly, so 5 rows of 60 with
            // max_height 250 become rows of 50.
            mItemHeight = max_height / mMenuItems.size();
        }
    }

    private void makeTextPaint() {
        text_paint.reset();
        text_paint.setAntiAlias(true);
        text_paint.setTextSize(Theme.TEXT_SIZE * mScale);
        text_paint.setTypeface(Typeface.DEFAULT);
        text_paint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
    }

    @Override
    public void draw(Canvas canvas, int left, int top) {
        makeTextPaint();
        Paint.FontMetrics fm = text_paint.getFontMetrics();

        int n = 0;
        final int text_x = left + mTextOffset;
        // Baseline that centres text in the first row: with row height 60, ascent -20 and descent
        // 5 it is (60 - 5 + 20) / 2 = 37 below the top; each later row adds the row height.
        int text_y = top + (int) (mItemHeight - fm.descent - fm.ascent) / 2;
        final float r = -fm.ascent / 4f;

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Theme.POPUP_SEPARATOR.getColor());

        for (MenuPopupItem item : mMenuItems) {
            if (n == mCurrent) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
                rect.set(left, top, mWidth + left, mItemHeight + top);
                canvas.drawRoundRect(rect, r, r, paint);
                // The separator stroke settings are restored after the fill, because the same
                // paint draws the lines between rows.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1);
                paint.setColor(Theme.POPUP_SEPARATOR.getColor());
            }

            if (item.getIcon(mActivity) != null) {
                // Icons are centred horizontally in the mTextOffset band and vertically in the
                // row.
                int x = left + (mTextOffset - item.getIcon(mActivity).getWidth()) / 2;
                int y = top + (mItemHeight - item.getIcon(mActivity).getHeight()) / 2;
                canvas.drawBitmap(item.getIcon(mActivity), x, y, text_paint);
            }

            if (item.getText(mActivity) != null && item.getText(mActivity).length() > 0) {
                 // The color is set for each item because the text paint keeps the last color
                 // across rows.
                 if (n == mCurrent)
                    text_paint.setColor(item.isEnabled() ? Theme.HIGHLIGHT_TEXT_COLOR.getColor() :
                            Theme.HIGHLIGHT_DISABLED_TEXT_COLOR.getColor());
                 else
                    text_paint.setColor(item.isEnabled() ? Theme.POPUP_TEXT_COLOR.getColor() :
                            Theme.POPUP_DISABLED_TEXT_COLOR.getColor());

                canvas.drawText(item.getText(mActivity), text_x, text_y, text_paint);
            }

            top += mItemHeight;
            text_y += mItemHeight;
            n++;

            // Separators go between rows but not after the last one; the half-pixel offset keeps
            // the 1-pixel stroke on the pixel row just above the next row's top.
            if (n < mMenuItems.size())
                canvas.drawLine(left, top - 0.5f, mWidth + left, top - 0.5f, paint);
        }
    }

    @Override
    public boolean hasVerticalPadding() { return false; }

    private int getItemNumber(int x, int y) {
        // Coordinates are relative to the popup; the row is y divided by the row height, and
        // positions below the last item give -1.
        if (x < 0 || x >= mWidth || y < 0) return -1;
        int n = y / mItemHeight;
        return (n < mMenuItems.size()) ? n : -1;
    }

    @Override
    public boolean touchDown(int x, int y) {
        mCurrent = getItemNumber(x, y);
        if (mCurrent >= 0)
            mActivity.mPopupLayer.postInvalidate();
        // Returns true even outside any row, so the popup keeps the touch sequence.
        return true;
    }

    @Override
    public void touchUp(int x, int y) {
        // The highlight moves to the release point first, so the row under the finger when it
        // lifts decides the action.
        touchMove(x, y);
        if (mCurrent >= 0) {
            MenuPopupItem item = mMenuItems.get(mCurrent);
            if (item.isEnabled()) {
                mActivity.mPopupLayer.hide(this, false);
                mListener.doCommand(item.getCommand(), mData);
            } else
                touchCancel();
        }
    }

    @Override
    public void touchMove(int x, int y) {
        int n = getItemNumber(x, y);
        if (n == mCurrent) return;
        mCurrent = n;
        mActivity.mPopupLayer.postInvalidate();
    }

    @Override
    public void touchCancel() {
        if (mCurrent < 0) return;
        mCurrent = -1;
        mActivity.mPopupLayer.postInvalidate();
    }
}
