/*
 * Base for content placed in the popup layer. A subclass's resize sets mWidth, mHeight and, where
 * it uses them, the anchor point and preferred callout, which the getters expose before draw
 * receives the top-left corner. Touch handlers ignore input by default, and touchDown returns
 * false unless overridden.
 */
package com.telsafen.android.ui.popup;

import android.graphics.Canvas;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.MainActivity;

public abstract class PopupContent {
    protected final MainActivity mActivity;
    protected final float mScale;
    /**
     * An anchor of -1 means the subclass never set one.
     */
    protected int mAnchorX = -1;
    protected int mAnchorY = -1;
    protected int mWidth;
    protected int mHeight;
    protected int mCallout;
    private String mTitle;

    /**
     * Values for getPreferredCallout(). mCallout starts at 0, which is ANY_CALLOUT.
     */
    public static final int NO_CALLOUT = -1;
    public static final int ANY_CALLOUT = 0;
    public static final int LEFT_CALLOUT = 1;
    public static final int RIGHT_CALLOUT = 2;
    public static final int TOP_CALLOUT = 3;
    public static final int BOTTOM_CALLOUT = 4;

    public PopupContent(MainActivity main_activity) {
        mActivity = main_activity;
        // The scale factor comes from Utils; subclasses multiply text sizes by it.
        mScale = Utils.getScale(mActivity);
    }

    public PopupContent(MainActivity main_activity, int title_id) {
        this(main_activity);
        mTitle = main_activity.getString(title_id);
    }

    public abstract void draw(Canvas canvas, int left, int top);
    public abstract void resize(int min_width, int max_width, int max_height);

    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public int getAnchorX() { return mAnchorX; }
    public int getAnchorY() { return mAnchorY; }
    public int getPreferredCallout() { return mCallout; }
    public String getTitle() { return mTitle; }

    public void setTitle(int text_id) { mTitle = mActivity.getString(text_id); }
    public void setTitle(String title) { mTitle = title; }

    public boolean touchDown(int x, int y) { return false; }
    public void touchUp(int x, int y) {}
    public void touchMove(int x, int y) {}
    public void touchCancel() {}
    public boolean outsideTouchDown(int x, int y) { return false; }

    public boolean isCancelable() { return true; }
    public boolean onCancel() { return false; }
    /**
     * Returns true unless a subclass overrides it, as MenuPopup does with false.
     */
    public boolean hasVerticalPadding() { return true; }
}
