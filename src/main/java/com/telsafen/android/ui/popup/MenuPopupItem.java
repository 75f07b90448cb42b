/*
 * Describes one menu row by resource ids for its label and icon, a command number and an enabled
 * flag. The label and icon are loaded from resources on first request and kept for later calls.
 */
package com.telsafen.android.ui.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.telsafen.android.solitaires.Utils;

public class MenuPopupItem {
    private final int mTextId;
    private final int mIconId;
    private final int mCommand;
    private final boolean mEnabled;

    private String mText = null;
    private Bitmap mIcon = null;

    public MenuPopupItem(int text_id, int icon_id, int command) {
        mTextId = text_id;
        mIconId = icon_id;
        mCommand = command;
        mEnabled = true;
    }

    public MenuPopupItem(int text_id, int icon_id, int command, boolean enabled) {
        mTextId = text_id;
        mIconId = icon_id;
        mCommand = command;
        mEnabled = enabled;
    }

    public String getText(Context context) {
        if (mText == null)
            mText = context.getString(mTextId);
        return mText;
    }

    public Bitmap getIcon(Context context) {
        // An icon id of 0 or less means no icon, so null is returned on every call.
        if (mIcon == null && mIconId > 0) {
            mIcon = Utils.loadBitmap(context.getResources(), mIconId);
            // A disabled item's icon is redrawn through a grayscale color filter into a new
            // bitmap, and that copy replaces the loaded icon in the cache.
            if (!mEnabled && (mIcon != null)) {
                Bitmap src_icon = mIcon;
                mIcon = Utils.createBitmap(src_icon.getWidth(), src_icon.getHeight());
                Paint paint = new Paint();
                paint.setColorFilter(Utils.getGrayscaleFilter());
                new Canvas(mIcon).drawBitmap(src_icon, 0, 0, paint);
            }
        }
        return mIcon;
    }

    public int getCommand() {
        return mCommand;
    }

    public boolean isEnabled() { return mEnabled; }
}
