/*
 * Holds the background, either a two-color linear gradient in one of five layouts or a bitmap that
 * is tiled or cropped to fill the view, keeps the choice in the activity's Settings and paints it.
 * load reads the saved values (or converts one semicolon-separated setting), setGradient and
 * setImage change the choice and call store, and update rebuilds the cached shaders and sized
 * bitmap for a view size. draw calls update whenever the size changes, then fills only the clip
 * rectangle. load must run first, since store reaches the settings through mActivity.
 */
package com.telsafen.android.theme;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;

import com.telsafen.android.solitaires.Settings;
import com.telsafen.android.solitaires.Utils;
import com.telsafen.android.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class Background {
	/**
	 * Gradient layout codes stored under BACKGROUND_GRADIENT; update and drawGradientSample draw
	 * any code outside 1..4 as vertical.
	 */
	public static final int GRADIENT_VERTICAL = 0;
	public static final int GRADIENT_HORIZONTAL = 1;
	public static final int GRADIENT_DIAGONAL = 2;
	public static final int GRADIENT_DIAGONAL2 = 3;
	public static final int GRADIENT_CENTER = 4;
	public static final int GRADIENT_COUNT = 5;

	private static final String BACKGROUND_TYPE_KEY = "BACKGROUND_TYPE";
	private static final String GRADIENT_TYPE_KEY = "BACKGROUND_GRADIENT";
	private static final String COLOR1_KEY = "BACKGROUND_COLOR1";
	private static final String COLOR2_KEY = "BACKGROUND_COLOR2";
	private static final String IMAGE_PATH_KEY = "BACKGROUND_PATH";
	private static final String TILED_IMAGE_KEY = "BACKGROUND_TILED";

	/**
	 * Single-string setting that loadBackground_v1 reads and then removes.
	 */
	private static final String BACKGROUND_V1_KEY = "Background";

	private MainActivity mActivity;

	private boolean mGradient = true;
	private int mGradientType = GRADIENT_VERTICAL;	
	private int mColor1 = 0xFF007F00;
	private int mColor2 = 0xFF000000; 
	private Bitmap mImage = null;
	private String mImagePath = null;
	private boolean mTiledImage = false;
	/**
	 * Size last given to update with both sides positive; both stay 0 until then, so setGradient
	 * and setImage skip rebuilding until a real size is known.
	 */
	private int mWidth;
	private int mHeight;

	/**
	 * Slot 0 serves the linear layouts, and all four slots (one per quadrant) serve
	 * GRADIENT_CENTER; update nulls every slot first, so unused slots and the equal-color case
	 * stay null.
	 */
	private final Shader[] mShaders = new Shader[4]; 
	/**
	 * Scratch objects reused by draw and update rather than allocated per frame.
	 */
	private final Paint paint = new Paint();
	private final Rect rect = new Rect();
	private final Rect src_rect = new Rect();

	/**
	 * When the single-string setting exists it wins and is consumed; otherwise each field is read
	 * with the same defaults as its initialiser. The closing update returns at once on the first
	 * load, while mWidth and mHeight are still 0.
	 */
	public void load(MainActivity activity) {
		mActivity = activity;

		if (!loadBackground_v1()) {
			Settings settings = activity.mSettings;

			mGradient = settings.getBoolean(BACKGROUND_TYPE_KEY, true);
			mGradientType = settings.getInt(GRADIENT_TYPE_KEY, GRADIENT_VERTICAL);
			mColor1 = settings.getInt(COLOR1_KEY, 0xFF007F00);
			mColor2 = settings.getInt(COLOR2_KEY, 0xFF000000);
			mImagePath = settings.getString(IMAGE_PATH_KEY);
			mTiledImage = settings.getBoolean(TILED_IMAGE_KEY, false);
		}

		update(mWidth, mHeight);
	}

	/**
	 * Returns false only when the key is missing. The key is removed before parsing, so a bad
	 * value is tried just once. Tokens are type;value;..., e.g. "0;2;100;200" calls setGradient(2,
	 * 100, 200) and "3;/some/path" calls setImage. Those setters persist under the newer keys,
	 * which load then does not read. Truncated data returns true early with the defaults kept, and
	 * a parse error is printed and also yields true.
	 */
	private boolean loadBackground_v1() {
		String data = mActivity.mSettings.getString(BACKGROUND_V1_KEY);
		if (data == null)
			return false;

		mActivity.mSettings.remove(BACKGROUND_V1_KEY);

		try {
			Scanner scanner = new Scanner(data);
			scanner.useDelimiter(";");

			if (!scanner.hasNext())
				return true;

			int type = Integer.parseInt(scanner.next());
			if (!scanner.hasNext())
				return true;

			data = scanner.next();

			switch (type) {
			case 0: { // Gradient
				int gradientType = Integer.parseInt(data);
				if (!scanner.hasNext())
					return true;

				int color1 = Integer.parseInt(scanner.next());
				if (!scanner.hasNext())
					return true;

				int color2 = Integer.parseInt(scanner.next());
				setGradient(gradientType, color1, color2);
				break;
			}
			case 1: {
				int color = Integer.parseInt(data);

				break;
			}
			case 2: {
				int color = Integer.parseInt(data);

				break;
			}
			case 3: // Image
				setImage(data, false);
				break;
			}

		} // try
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return true;
	}

	public boolean isGradient() {
		return mGradient;
	}

	public int getGradientType() {
		return mGradientType;
	}

	public int getColor1() {
		return mColor1;
	}

	public int getColor2() {
		return mColor2;
	}

	public String getImagePath() {
		return mImagePath;
	}

	public boolean isTiledImage() {
		return mTiledImage;
	}

	/**
	 * Drops any cached image, persists, and rebuilds shaders only if a positive size is known;
	 * otherwise the next update or draw builds them.
	 */
	public void setGradient(int type, int color1, int color2) {
		mGradient = true;
		mGradientType = type;
		mColor1 = color1;
		mColor2 = color2;

		if (mImage != null) {
			mImage.recycle();
			mImage = null;
		}

		store();

		if ((mWidth > 0) && (mHeight > 0))
			update(mWidth, mHeight);
	}

	/**
	 * A non-tiled image bigger than the display is decoded downsampled and saved as background.jpg
	 * in the home folder, and mImagePath then points at that copy. scale is the smaller per-side
	 * ratio, floored at 1: e.g. a 4000x3000 picture with a 1280 max side gives min(3000/1280=2,
	 * 4000/1280=3) = 2. Tiled images keep their own path.
	 */
	public void setImage(String path, boolean is_tiled) {
		mGradient = false;
		mImagePath = path;
		mTiledImage = is_tiled;

		if (mImage != null) {
			mImage.recycle();
			mImage = null;
		}

		if (!is_tiled) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Fills only opts.outWidth and opts.outHeight; no pixels are allocated.
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, opts);

			int size = Utils.getMaxDisplaySide(mActivity);
			int scale = Math.min(Math.max(1, opts.outHeight / size), Math.max(1, opts.outWidth / size));
			if (scale > 1) {

				opts.inJustDecodeBounds = false;
				opts.inSampleSize = scale;
				Bitmap image = null;
				try {
					image = BitmapFactory.decodeFile(path, opts);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					System.gc();
					try {
						image = BitmapFactory.decodeFile(path, opts);
					} catch (OutOfMemoryError e2) {
						e2.printStackTrace();
					}
				}

				if (image != null) {
					try {
						File dst_file = new File(Utils.getHomeFolder(), "background.jpg");
						if (dst_file.exists())
							dst_file.delete();

						dst_file.createNewFile();
						FileOutputStream os = new FileOutputStream(dst_file);

						image.compress(CompressFormat.JPEG, 95, os);
						os.close();

						mImagePath = dst_file.getAbsolutePath();

					} catch (IOException e) {
						e.printStackTrace();
					}

					// Freed either way, because update reloads the picture from mImagePath.
					image.recycle();
				}
			}
		}

		store();

		if ((mWidth > 0) && (mHeight > 0))
			update(mWidth, mHeight);
	}

	/**
	 * Writes every field through one editor and commits synchronously; a null path leaves any path
	 * stored earlier in place.
	 */
	public void store() {
		SharedPreferences.Editor editor = mActivity.mSettings.getEditor();

		editor.putBoolean(BACKGROUND_TYPE_KEY, mGradient);
		editor.putInt(GRADIENT_TYPE_KEY, mGradientType);
		editor.putInt(COLOR1_KEY, mColor1);
		editor.putInt(COLOR2_KEY, mColor2);
		if (mImagePath != null)
			editor.putString(IMAGE_PATH_KEY, mImagePath);
		editor.putBoolean(TILED_IMAGE_KEY, mTiledImage);

		editor.commit();
	}

	/**
	 * Ignores non-positive sizes. Shaders are rebuilt each call; in image mode the cached bitmap
	 * is kept if it is tiled or already the view size, else it is reloaded from mImagePath.
	 */
	public void update(int width, int height) {
		if ((width <= 0) || (height <= 0))
			return;

		mWidth = width;
		mHeight = height;

		for (int i = 0; i < mShaders.length; i++)
			mShaders[i] = null;

		if (mColor1 != mColor2) {
			switch (mGradientType) {
			case GRADIENT_HORIZONTAL:
				mShaders[0] = new LinearGradient(0, 0, width, 0, mColor1, mColor2, TileMode.CLAMP);
				break;

			case GRADIENT_DIAGONAL:
				mShaders[0] = new LinearGradient(0, 0, width, height, mColor1, mColor2, TileMode.CLAMP);
				break;

			case GRADIENT_DIAGONAL2:
				mShaders[0] = new LinearGradient(width, 0, 0, height, mColor1, mColor2, TileMode.CLAMP);
				break;

			case GRADIENT_CENTER: {
				int x = width / 2;
				int y = height / 2;
				// Each quadrant runs from its corner in mColor2 to the center in mColor1, the
				// reverse of the other layouts' color order.
				mShaders[0] = new LinearGradient(0, 0, x, y, mColor2, mColor1, TileMode.CLAMP);
				mShaders[1] = new LinearGradient(width, 0, x, y, mColor2, mColor1, TileMode.CLAMP);
				mShaders[2] = new LinearGradient(0, height, x, y, mColor2, mColor1, TileMode.CLAMP);
				mShaders[3] = new LinearGradient(width, height, x, y, mColor2, mColor1, TileMode.CLAMP);
				break;
			}

			case GRADIENT_VERTICAL:
			default:
				mShaders[0] = new LinearGradient(0, 0, 0, height, mColor1, mColor2, TileMode.CLAMP);
				break;
			}
		} // if (mColor1 != mColor2) {

		if (mGradient) {
			if (mImage != null) {
				mImage.recycle();
				mImage = null;
			}
			return;
		}

		if (mImage != null) {
			if ((mTiledImage) || ((width == mImage.getWidth()) && (height == mImage.getHeight())))
				return;

			mImage.recycle();
			mImage = null;
		}

		Bitmap src_image = Utils.loadBitmap(mImagePath);

		// A tiled image, or one that equals the view on one side and is at least as large on the
		// other, is used as is and centered by draw; anything else is cropped to the view's aspect
		// ratio and scaled into a new view-sized bitmap.
		if (src_image != null) {
			if ((mTiledImage)
					|| (((width == src_image.getWidth()) && (height <= src_image.getHeight()) || ((width <= src_image.getWidth()) && (height == src_image
							.getHeight()))))) {
				mImage = src_image;
			} else {
				mImage = Utils.createBitmap(width, height);
				// If no target bitmap could be made, the source is kept unscaled and draw centers
				// it.
				if (mImage == null) {
					mImage = src_image;
					return;
				}

				Rect dst_rect = new Rect(0, 0, width, height);
				Rect src_rect = new Rect();
				int src_width = src_image.getWidth();
				int src_height = src_image.getHeight();
				// correctionHeight is the source height matching the view's aspect at full source
				// width. E.g. source 1000x1000, view 500x800: 1000*800/500 = 1600 > 1000, so
				// correctionWidth = 1000*500/800 = 625 and dx = 187, keeping columns 187..812.
				int correctionHeight = src_width * height / width;
				if (correctionHeight < src_height) {
					int dy = (src_height - correctionHeight) / 2;
					src_rect.set(0, dy, src_width, dy + correctionHeight);
				} else if (correctionHeight > src_height) {
					int correctionWidth = src_height * width / height;
					int dx = (src_width - correctionWidth) / 2;
					src_rect.set(dx, 0, dx + correctionWidth, src_height);
				} else {
					src_rect.set(0, 0, src_width, src_height);
				}

				paint.reset();
				paint.setAntiAlias(true);
				paint.setFilterBitmap(true);

				Canvas canvas = new Canvas(mImage);
				canvas.drawBitmap(src_image, src_rect, dst_rect, paint);

				src_image.recycle();
			}
		}
	}

	public void draw(Canvas canvas, final Rect clip_rect, int width, int height) {
		if ((mWidth != width) || (mHeight != height))
			update(width, height);

		paint.reset();

		// Image mode with no bitmap (the path failed to load) falls back to the stored colors.
		if ((mGradient) || (mImage == null)) {

			paint.setStyle(Style.FILL);

			if (mColor1 == mColor2) {
				paint.setColor(mColor1);
				canvas.drawRect(clip_rect, paint);
			} else {
				// Each quadrant is cut to the clip and painted with its own shader.
				if (mGradientType == GRADIENT_CENTER) {
					int x = mWidth / 2;
					int y = mHeight / 2;

					rect.set(0, 0, x, y);
					if (rect.intersect(clip_rect)) {
						paint.setShader(mShaders[0]);
						canvas.drawRect(rect, paint);
					}

					rect.set(x, 0, mWidth, y);
					if (rect.intersect(clip_rect)) {
						paint.setShader(mShaders[1]);
						canvas.drawRect(rect, paint);
					}

					rect.set(0, y, x, mHeight);
					if (rect.intersect(clip_rect)) {
						paint.setShader(mShaders[2]);
						canvas.drawRect(rect, paint);
					}

					rect.set(x, y, mWidth, mHeight);
					if (rect.intersect(clip_rect)) {
						paint.setShader(mShaders[3]);
						canvas.drawRect(rect, paint);
					}

					paint.setShader(null);

				} else {
					paint.setShader(mShaders[0]);
					canvas.drawRect(clip_rect, paint);
					paint.setShader(null);
				}
			}
		} else { // if ((mGradient) || (mImage == null)) {
			if (mTiledImage) {
				int image_width = mImage.getWidth();
				int image_height = mImage.getHeight();
				// Snaps the clip's left and top down to tile boundaries so tiles stay aligned to
				// the view origin; e.g. clip.left 250 with 100-wide tiles starts at 200. Each tile
				// is cut to the clip, and src_rect is that same region shifted back into tile
				// coordinates.
				int start_x = (clip_rect.left / image_width) * image_width;
				int start_y = (clip_rect.top / image_height) * image_height;

				for (int y = start_y; y < clip_rect.bottom; y += image_height)
					for (int x = start_x; x < clip_rect.right; x += image_width) {
						rect.set(x, y, x + image_width, y + image_height);
						if (rect.intersect(clip_rect)) {
							src_rect.left = rect.left - x;
							src_rect.right = rect.right - x;
							src_rect.top = rect.top - y;
							src_rect.bottom = rect.bottom - y;
							canvas.drawBitmap(mImage, src_rect, rect, paint);
						}
					}
			} else {
				src_rect.set(clip_rect);
				// Shifts the source by half the size surplus so the bitmap's center meets the
				// view's center; e.g. an 1100-wide image on a 1000-wide view reads from x+50.
				src_rect.offset((mImage.getWidth() - mWidth) / 2, (mImage.getHeight() - mHeight) / 2);
				canvas.drawBitmap(mImage, src_rect, clip_rect, paint);
			}
		}
	}

	/**
	 * Overload that allocates its own Paint and Rect for one-off previews.
	 */
	public static void drawGradientSample(Canvas canvas, Rect draw_rect, int color1, int color2, int gradient_type) {
		Paint paint = new Paint();
		Rect rect = new Rect();

		drawGradientSample(canvas, draw_rect, color1, color2, gradient_type, paint, rect);
	}

	/**
	 * Same layouts as update, but laid out relative to draw_rect instead of the view origin, with
	 * shaders built on each call; a caller drawing many samples can pass a reused paint and rect.
	 */
	public static void drawGradientSample(Canvas canvas, Rect draw_rect, int color1, int color2, int gradient_type, Paint paint, Rect rect) {
		paint.reset();

		if (color1 == color2) {
			paint.setColor(color1);
			paint.setStyle(Style.FILL);
			canvas.drawRect(draw_rect, paint);
		} else {
			Shader shader;
			switch (gradient_type) {
			case GRADIENT_HORIZONTAL:
				shader = new LinearGradient(draw_rect.left, draw_rect.top, draw_rect.right, draw_rect.top, color1, color2, TileMode.CLAMP);
				break;
			case GRADIENT_DIAGONAL:
				shader = new LinearGradient(draw_rect.left, draw_rect.top, draw_rect.right, draw_rect.bottom, color1, color2, TileMode.CLAMP);
				break;
			case GRADIENT_DIAGONAL2:
				shader = new LinearGradient(draw_rect.right, draw_rect.top, draw_rect.left, draw_rect.bottom, color1, color2, TileMode.CLAMP);
				break;
			case GRADIENT_CENTER: {
				int cx = (draw_rect.left + draw_rect.right) / 2;
				int cy = (draw_rect.top + draw_rect.bottom) / 2;
				rect.set(draw_rect.left, draw_rect.top, cx, cy);
				paint.setShader(new LinearGradient(draw_rect.left, draw_rect.top, cx, cy, color2, color1, TileMode.CLAMP));
				canvas.drawRect(rect, paint);

				rect.set(cx, draw_rect.top, draw_rect.right, cy);
				paint.setShader(new LinearGradient(draw_rect.right, draw_rect.top, cx, cy, color2, color1, TileMode.CLAMP));
				canvas.drawRect(rect, paint);

				rect.set(draw_rect.left, cy, cx, draw_rect.bottom);
				paint.setShader(new LinearGradient(draw_rect.left, draw_rect.bottom, cx, cy, color2, color1, TileMode.CLAMP));
				canvas.drawRect(rect, paint);

				rect.set(cx, cy, draw_rect.right, draw_rect.bottom);
				paint.setShader(new LinearGradient(draw_rect.right, draw_rect.bottom, cx, cy, color2, color1, TileMode.CLAMP));
				canvas.drawRect(rect, paint);
				return;
			}
			case GRADIENT_VERTICAL:
			default:
				shader = new LinearGradient(draw_rect.left, draw_rect.top, draw_rect.left, draw_rect.bottom, color1, color2, TileMode.CLAMP);
				break;
			}

			paint.setShader(shader);
			canvas.drawRect(draw_rect, paint);
		}
	}
}
