/*
 * Runs the options page where the player picks a gradient or image background and sees each
 * setting as a list row with a small preview bitmap. The page is its own list adapter. The spinner
 * swaps mItemTitleIds between the gradient rows (two colors and a fill pattern) and the image rows
 * (image and tiled flag), then tells the registered observers. Row clicks open a color popup, a
 * pattern popup or the gallery page, or toggle tiling; results come back through the ColorListener
 * and GalleryListener callbacks. All previews are redrawn in place in bitmaps shared with the
 * list, so invalidating the list's views is enough to show a change in mActivity.mBackground.
 */
package com.telsafen.android.ui.options;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.theme.Background;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.BaseActivityPage;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.gallery.GalleryListener;
import com.telsafen.android.ui.gallery.GalleryPage;
import com.telsafen.android.ui.popup.ColorListener;
import com.telsafen.android.ui.popup.ColorPopup;
import com.telsafen.android.ui.popup.GradientPatternPopup;
import com.telsafen.android.ui.popup.MenuPopupItem;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

public class BackgroundPage extends BaseActivityPage implements ListAdapter, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, 
                                                                                               ColorListener, GalleryListener {
    /**
     * Position in this array is also the row position, the index into mGradientBitmaps and the
     * case handled in onItemClick.
     */
    private static final int GRADIENT_ITEM_TITLE_ID[] = {R.string.first_color, R.string.second_color, R.string.fill_pattern};
    /**
     * Spinner positions compared in onItemSelected: 0 selects gradient mode, 1 selects image mode.
     */
    private static final int GRADIENT_TYPE_INDEX = 0;
    private static final int FIRST_COLOR_INDEX = 0;
    private static final int SECOND_COLOR_INDEX = 1;
    private static final int FILL_PATTERN_INDEX = 2;

    /**
     * In image mode the IMAGE_INDEX row shows the thumbnail and the TILED_INDEX row shows a
     * checkbox drawable.
     */
    private static final int IMAGE_ITEM_TITLE_ID[] = {R.string.background_image, R.string.background_tiled};
    private static final int IMAGE_TYPE_INDEX = 1;
    private static final int IMAGE_INDEX = 0;
    private static final int TILED_INDEX = 1;

    private final Spinner mSpinner;
    public final ListView mList;
    /**
     * Always one of the two static arrays, so getCount gives 3 rows in gradient mode and 2 in
     * image mode.
     */
    private int mItemTitleIds[];

    private int mColor;
    /**
     * onItemClick sets this before showing ColorPopup, and setColor draws into it, so that order
     * is required.
     */
    private Bitmap mColorBitmap;
    private Bitmap mImageSample;
    private Bitmap mImageThumbnail;
    private Bitmap mGradientBitmaps[] = new Bitmap[GRADIENT_ITEM_TITLE_ID.length];
    /**
     * Shared by fillByColor and updatePatternBitmap; each calls paint.reset() before drawing, so
     * settings do not leak between them.
     */
    private final Paint paint = new Paint();
    private final Rect rect = new Rect();

    /**
     * Filled by registerDataSetObserver; onItemSelected notifies each observer when the row set
     * changes.
     */
    private final Vector<DataSetObserver> mDataSetObservers = new Vector<DataSetObserver>();

    /**
     * Tells storeColor which gradient color to write back, FIRST_COLOR_INDEX or
     * SECOND_COLOR_INDEX.
     */
    private int mColorIndex = 0;

    public BackgroundPage(MainActivity activity) {
        super(activity, R.layout.options_background, R.string.background);
        
        final Background background = activity.mBackground;

        // The sample image fixes the size of every preview and thumbnail bitmap and is drawn
        // underneath colors that are not fully opaque.
        mImageSample = Utils.loadBitmap(activity.getResources(), R.drawable.image_sample);
        final int width = mImageSample.getWidth();
        final int height = mImageSample.getHeight();
        for (int i = 0; i < mGradientBitmaps.length; i++)
            mGradientBitmaps[i] = Utils.createBitmap(width, height);

        fillByColor(mGradientBitmaps[FIRST_COLOR_INDEX], background.getColor1());
        fillByColor(mGradientBitmaps[SECOND_COLOR_INDEX], background.getColor2());
        // Drawn after both color previews, from the colors currently stored in the background.
        updatePatternBitmap();

        mImageThumbnail = Utils.createBitmap(width, height);
        // Returns early when no image path is set and leaves the thumbnail undrawn; getView then
        // shows the pattern preview in its place.
        updateThumbnail();

        mSpinner = getPageView().findViewById(R.id.BackgroundPage_Type);
        if (background.isGradient()) {
            mSpinner.setSelection(GRADIENT_TYPE_INDEX);
            mItemTitleIds = GRADIENT_ITEM_TITLE_ID;
        }
        else {
            mSpinner.setSelection(IMAGE_TYPE_INDEX);
            mItemTitleIds = IMAGE_ITEM_TITLE_ID;
        }

        mSpinner.setOnItemSelectedListener(this);

        mList = getPageView().findViewById(R.id.BackgroundPage_List);

        // The list pulls getCount and getView from this page, so the rows always reflect
        // mItemTitleIds.
        mList.setAdapter(this);
        mList.setOnItemClickListener(this);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // invalidateViews makes getView run again, which picks up the new theme text color.
        mList.setCacheColorHint(Theme.NORMAL_COLOR.getColor());
        mList.invalidateViews();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mList.setSelector(new ColorDrawable(Theme.HIGHLIGHT_COLOR.getColor()));
    }

    @Override
    public MenuPopupItem[] getMenu() {
        return OptionsMainPage.getOptionsPageMenu(mActivity);
    }

    /**
     * Fills the whole bitmap with one color and outlines it with a 1-pixel border in the
     * disabled-text theme color.
     */
    private void fillByColor(Bitmap bitmap, int color) {
        final Canvas canvas = new Canvas(bitmap);

        paint.reset();

        // A color whose alpha byte is below 0xFF lets the sample show through: 0x80FF0000 draws
        // half-transparent red over the sample, while 0xFFFF0000 covers it, so the sample is not
        // drawn.
        if ((color & 0xFF000000) != 0xFF000000)
            canvas.drawBitmap(mImageSample, 0, 0, paint);

        paint.setColor(color); 
        paint.setStyle(Paint.Style.FILL);
        rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRect(rect, paint);
        paint.setColor(Theme.NORMAL_DISABLED_TEXT_COLOR.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(rect, paint);
    }

    /**
     * When the two colors are equal, a solid fill is drawn. Otherwise
     * Background.drawGradientSample draws the current gradient type, with the sample underneath if
     * either color is translucent, and then the same border.
     */
    public void updatePatternBitmap() {
        final Background background = mActivity.mBackground;
        final int color1 = background.getColor1();
        final int color2 = background.getColor2();
        final Bitmap bitmap = mGradientBitmaps[FILL_PATTERN_INDEX];
        if (color1 == color2)
            fillByColor(bitmap, color1);
        else {
            final Canvas canvas = new Canvas(bitmap);
            paint.reset();
            if (((color1 & 0xFF000000) != 0xFF000000) || ((color2 & 0xFF000000) != 0xFF000000))
                canvas.drawBitmap(mImageSample, 0, 0, paint);
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Background.drawGradientSample(canvas, rect, color1, color2, background.getGradientType());
            paint.setColor(Theme.NORMAL_DISABLED_TEXT_COLOR.getColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Looks up the MediaStore id for the background image path and asks for its micro thumbnail.
     * If that fails, it decodes the file at thumbnail size, then center-crops the source to the
     * thumbnail's aspect ratio and scales it into mImageThumbnail.
     */
    public void updateThumbnail() {
        final Background background = mActivity.mBackground;
        if (background.getImagePath() == null)
            return;

        // Stays -1 when no row matches or the query throws, because those exceptions are
        // swallowed; the file decode below is then used.
        long bitmap_id = -1;
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Images.ImageColumns.DATA);
        where.append("=?");

        try {
            final Cursor cursor = MediaStore.Images.Media.query(mActivity.getContentResolver(), 
                                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                                                                new String[] {MediaStore.Images.ImageColumns._ID}, where.toString(),
                                                                new String[] {background.getImagePath()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        final int index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID);
                        bitmap_id = cursor.getLong(index);
                    }
                    catch (IllegalArgumentException ex) {
                        ex.printStackTrace();
                    } 
                }
                cursor.close();
            }
        }
        catch (Exception ex) {}


        Bitmap src_image = null;

        if (bitmap_id >= 0) {
            final ContentResolver resolver = mActivity.getContentResolver();
            final BitmapFactory.Options ops = new BitmapFactory.Options();
            try {
                src_image = MediaStore.Images.Thumbnails.getThumbnail(resolver, bitmap_id,
                                                                      MediaStore.Images.Thumbnails.MICRO_KIND, ops);
            } catch (OutOfMemoryError ex) {
                System.gc();
                try {
                    src_image = MediaStore.Images.Thumbnails.getThumbnail(resolver, bitmap_id,
                                                                          MediaStore.Images.Thumbnails.MICRO_KIND, ops);
                } catch (OutOfMemoryError ex1) {

                }
            }
        }

        final int thumb_width = mImageThumbnail.getWidth();
        final int thumb_height = mImageThumbnail.getHeight();

        if (src_image == null)
            src_image = Utils.loadBitmap(background.getImagePath(), thumb_width, thumb_height);

        if (src_image != null) {
            final int src_width = src_image.getWidth();
            final int src_height = src_image.getHeight();

            // Crop to the thumbnail aspect ratio. For a 100x50 thumbnail and a 300x400 source:
            // width 300, height 150, crop at (0,125). For a 300x100 source, height 150 exceeds
            // 100, so height 100, width 200, crop at (50,0).
            int width = src_width;
            int height = width * thumb_height / thumb_width;
            if (height > src_height) {
                height = src_height;
                width = height * thumb_width / thumb_height;
            }

            final int x = (src_width - width) / 2;
            final int y = (src_height - height) / 2;

            Paint paint = new Paint();          
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            final Canvas canvas = new Canvas(mImageThumbnail);
            // The crop rectangle is scaled over the full thumbnail area, so every earlier pixel is
            // overwritten.
            canvas.drawBitmap(src_image, new Rect(x, y, x + width, y + height), new Rect(0, 0, thumb_width, thumb_height), paint);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final Background background = mActivity.mBackground;      
        // Re-applying the stored values switches the background's type while keeping its colors or
        // image path for the other mode.
        if (position == GRADIENT_TYPE_INDEX) {
            background.setGradient(background.getGradientType(), background.getColor1(), background.getColor2());
            mItemTitleIds = GRADIENT_ITEM_TITLE_ID;
        }
        else {
            background.setImage(background.getImagePath(), background.isTiledImage());
            mItemTitleIds = IMAGE_ITEM_TITLE_ID;
        }
        // The row count may change, which the list must be told of.
        for (DataSetObserver observer : mDataSetObservers)
            observer.onChanged();
        mList.invalidateViews();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Returns false because every mode has at least two rows.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return mItemTitleIds.length;
    }

    /**
     * Rows are built from mItemTitleIds and the preview bitmaps, so no item objects exist.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Reuses convertView when given, sets the title from mItemTitleIds and hides the text value.
     * In gradient mode it shows mGradientBitmaps[position]. In image mode it shows the thumbnail
     * or the checkbox drawable.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Background background = mActivity.mBackground;

        View view = convertView;
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(mActivity);
            view = inflater.inflate(R.layout.options_theme_item, null); 
            if (view == null)
                return null;
        }     

        final TextView title = view.findViewById(R.id.OptionsThemeItem_Name);
        if (title != null) {
            title.setTextColor(Theme.NORMAL_TEXT_COLOR.getColor());
            title.setText(mItemTitleIds[position]);
        }

        view.findViewById(R.id.OptionsThemeItem_TextValue).setVisibility(View.GONE);

        final ImageView image = view.findViewById(R.id.OptionsThemeItem_Image);
        image.setVisibility(View.VISIBLE);
        if (background.isGradient())
            image.setImageBitmap(mGradientBitmaps[position]);
        else
            switch (position) {
            case IMAGE_INDEX:
                // With no image chosen, the gradient pattern preview stands in for the thumbnail.
                image.setImageBitmap((background.getImagePath() == null) ? mGradientBitmaps[FILL_PATTERN_INDEX] : mImageThumbnail);
                break;
            case TILED_INDEX:
                image.setImageResource((background.isTiledImage()) ? R.drawable.btn_check_on : R.drawable.btn_check_off);
                break;
            }

        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservers.remove(observer);
    }

    /**
     * A color row records which color is being edited and its preview before opening ColorPopup,
     * which calls back getColor, setColor and storeColor. The pattern row opens
     * GradientPatternPopup. The image row opens GalleryPage, which reports back through
     * onImageSelected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Background background = mActivity.mBackground;
        if (background.isGradient())
            switch (position) {
            case FIRST_COLOR_INDEX:
                mColorIndex = FIRST_COLOR_INDEX;
                mColor = background.getColor1();
                mColorBitmap = mGradientBitmaps[FIRST_COLOR_INDEX];
                mActivity.mPopupLayer.show(new ColorPopup(mActivity, GRADIENT_ITEM_TITLE_ID[FIRST_COLOR_INDEX], this));
                break;
            case SECOND_COLOR_INDEX:
                mColorIndex = SECOND_COLOR_INDEX;
                mColor = background.getColor2();
                mColorBitmap = mGradientBitmaps[SECOND_COLOR_INDEX];
                mActivity.mPopupLayer.show(new ColorPopup(mActivity, GRADIENT_ITEM_TITLE_ID[SECOND_COLOR_INDEX], this));
                break;
            case FILL_PATTERN_INDEX:
                mActivity.mPopupLayer.show(new GradientPatternPopup(this));
                break;
            }
        else
            switch (position) {
            case IMAGE_INDEX:
                mActivity.showPage(new GalleryPage(mActivity, this), true);
                break;
            case TILED_INDEX:
                // Flips tiling while keeping the current image path.
                background.setImage(background.getImagePath(), !background.isTiledImage());
                mList.invalidateViews();
                break;
            }
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /**
     * Updates only the preview; the background keeps its old color until storeColor.
     */
    @Override
    public void setColor(int color) {
        mColor = color;
        fillByColor(mColorBitmap, mColor);
        mList.invalidateViews();
    }

    /**
     * Writes mColor into the slot chosen by mColorIndex, then redraws the pattern preview, which
     * depends on both colors.
     */
    @Override
    public void storeColor() {
        final Background background = mActivity.mBackground;
        if (mColorIndex == FIRST_COLOR_INDEX)
            background.setGradient(background.getGradientType(), mColor, background.getColor2());
        else
            background.setGradient(background.getGradientType(), background.getColor1(), mColor);

        updatePatternBitmap();
    }

    @Override
    public void onImageSelected(String path) {
        final Background background = mActivity.mBackground;
        // Keeps the current tiling flag; the thumbnail is rebuilt from the new path before the
        // rows are redrawn.
        background.setImage(path, background.isTiledImage());
        updateThumbnail();
        mList.invalidateViews();
    }
}
