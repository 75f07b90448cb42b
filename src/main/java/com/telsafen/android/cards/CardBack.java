/*
 * Describes how a card back looks (its image source, how the image fits the card, an outer border
 * color and an optional frame) and renders it into a card-sized bitmap. The constructors choose
 * where the image comes from: an entry in a zip file named by a manifest node, a custom file kept
 * in shared preferences, or a numbered built-in drawable. createBitmap loads that image, falls
 * back to built-in back 0 when a zip or custom image cannot be loaded, and paints the frame, the
 * image and the border in layers. save writes a custom back under the same preference keys that
 * the Context constructor reads.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.preference.PreferenceManager;

import com.telsafen.android.solitaires.Utils;
import com.jaldalia.spidersolitaires.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CardBack {
	/**
	 * The three fit modes. Their numeric values are also accepted as digits in a manifest "type"
	 * attribute and are stored as-is in preferences.
	 */
	public final static int TILE = 0;
	public final static int STRETCH = 1;
	public final static int STRETCH_AND_CUT = 2;
	
	private static final String IMAGE_FILE_KEY = "CARDBACK_IMAGE_FILE";
	private static final String TYPE_KEY = "CARDBACK_IMAGE_TYPE";
	private static final String BORDER_COLOR_KEY = "CARDBACK_BORDER";
	private static final String FRAME_KEY = "CARDBACK_FRAME";
	private static final String FRAME_COLOR_KEY = "CARDBACK_FRAME_COLOR";

	/**
	 * Holds either a drawable resource id or one of the two negative markers below, and
	 * createBitmap picks its loading path by this value.
	 */
	public final int mImageId;
	private ZipFile mZipFile;
	private int mType;
	private String mImageFile;
	private int mBorderColor;
	private boolean mFrame;
	private int mFrameColor;

	private static final String ATTR_FILENAME = "filename";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_VALUE_TILE = "TILE";
	private static final String ATTR_VALUE_STRETCH = "STRETCH";
	private static final String ATTR_VALUE_STRETCH_AND_CUT = "STRETCH AND CUT";
	private static final String ATTR_ADDITIONAL_COLOR = "additional_color";
	private static final String ATTR_BORDER_COLOR = "border";

	private static final int ZIP_FILE_BITMAP = -1;
	private static final int CUSTOM_BITMAP = -2;

	/**
	 * With no zip file or image name, createBitmap finds nothing to load and draws built-in back 0
	 * instead.
	 */
	public CardBack() {
		mImageId = ZIP_FILE_BITMAP;
	}

	/**
	 * Reads the custom settings. With nothing stored, there is no image file, the type is STRETCH,
	 * the border is black and the frame is off with a white color, so createBitmap falls back to
	 * back 0.
	 */
	public CardBack(Context context) {
		mImageId = CUSTOM_BITMAP;
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		mImageFile = pref.getString(IMAGE_FILE_KEY, null);
		mType = pref.getInt(TYPE_KEY, STRETCH);
		mBorderColor = pref.getInt(BORDER_COLOR_KEY, Color.BLACK);
		mFrame = pref.getBoolean(FRAME_KEY, false);
		mFrameColor = pref.getInt(FRAME_COLOR_KEY, Color.WHITE);
	}

	/**
	 * Numbers 0 and 1 are framed tiles, and 2 to 7 have no frame, so mFrame keeps its false
	 * default. Any other number gets the zip marker with no file and type TILE, which renders as
	 * back 0.
	 */
	public CardBack(int cardBackNumber) {
        switch (cardBackNumber) {
        case 0:
            mImageId = R.drawable.back0;
            mBorderColor = Color.BLACK;
            mFrame = true;
            mFrameColor = Color.WHITE;
            mType = TILE;
            break;
        case 1:
            mImageId = R.drawable.back1;
            mBorderColor = Color.BLACK;
            mFrame = true;
            mFrameColor = Color.WHITE;
            mType = TILE;
            break;
        case 2:
            mImageId = R.drawable.back2;
            mBorderColor = 0xFFBC9D00;
            mType = STRETCH_AND_CUT;
            break;
        case 3:
            mImageId = R.drawable.back3;
            mBorderColor = 0xFFC4A300;
            mType = STRETCH_AND_CUT;
            break;
        case 4:
            mImageId = R.drawable.back4;
            mBorderColor = 0xFF7777D6;
            mType = STRETCH;
            break;
        case 5:
            mImageId = R.drawable.back5;
            mBorderColor = 0xffffd800;
            mType = STRETCH;
            break;
        case 6:
            mImageId = R.drawable.back6;
            mBorderColor = 0xFF0026FF;
            mType = STRETCH;
            break;
        case 7:
            mImageId = R.drawable.back7;
            mBorderColor = 0xFF7777D6;
            mType = STRETCH;
            break;
        default:
        	mImageId = ZIP_FILE_BITMAP;
            break;
        }
    }

	/**
	 * mZipFile is set only after parse succeeds, so a failed manifest entry throws and leaves no
	 * half-built back.
	 */
	public CardBack(ZipFile zipFile, Node cardbackNode)
			throws ManifestParseException {
		mImageId = ZIP_FILE_BITMAP;
		if (!parse(zipFile, cardbackNode))
			throw new ManifestParseException();

		mZipFile = zipFile;
	}

	/**
	 * Returns false only when the node has no attributes, no filename, or the filename is not an
	 * entry of the zip. Type and colors are optional, and an unrecognized type leaves mType at its
	 * default of TILE.
	 */
	private boolean parse(ZipFile zipFile, Node cardbackNode) {
		NamedNodeMap attr = cardbackNode.getAttributes();
		if (attr == null)
			return false;

		Node node = attr.getNamedItem(ATTR_FILENAME);
		if (node == null)
			return false;

		mImageFile = node.getNodeValue();
		if (zipFile.getEntry(mImageFile) == null)
			return false;

		node = attr.getNamedItem(ATTR_TYPE);
		if (node != null) {
			// Upper-casing lets "tile" or "Stretch and cut" match, and the digits "0", "1" and "2"
			// match too.
			String type = node.getNodeValue().toUpperCase(Locale.getDefault());

			if (type.equals(ATTR_VALUE_TILE)
					|| type.equals(Integer.toString(TILE))) {
				mType = TILE;
			} else if (type.equals(ATTR_VALUE_STRETCH)
					|| type.equals(Integer.toString(STRETCH))) {
				mType = STRETCH;
			} else if (type.equals(ATTR_VALUE_STRETCH_AND_CUT)
					|| type.equals(Integer.toString(STRETCH_AND_CUT))) {
				mType = STRETCH_AND_CUT;
			}
		}

		node = attr.getNamedItem(ATTR_BORDER_COLOR);
		if (node != null) {
			try {
				// A color that fails to parse is only printed, and the border keeps its previous
				// value.
				mBorderColor = ParseUtil.parseColor(node.getNodeValue());
			} catch (DOMException ex) {
				ex.printStackTrace();
			} catch (ManifestParseException ex) {
				ex.printStackTrace();
			}
		}

		// The presence of additional_color turns the frame on, but only if that color parses.
		node = attr.getNamedItem(ATTR_ADDITIONAL_COLOR);
		if (node != null) {
			try {
				mFrameColor = ParseUtil.parseColor(node.getNodeValue());
				mFrame = true;
			} catch (DOMException ex) {
				ex.printStackTrace();
			} catch (ManifestParseException ex) {
				ex.printStackTrace();
			}

		} else {
			mFrame = false;
		}
		return true;
	}

	/**
	 * Values outside the three modes are rejected with false, and mType stays unchanged.
	 */
	public boolean setType(int type) {
		switch (type) {
		case TILE:
		case STRETCH:
		case STRETCH_AND_CUT:
			mType = type;
			return true;

		default:
			return false;
		}
	}

	public int getType() {
		return mType;
	}

	public void setImageFile(String file) {
		mImageFile = file;
	}

	public String getImageFile() {
		return mImageFile;
	}

	public void setFrameBorder(boolean on, int color) {
		mFrame = on;
		mFrameColor = color;
	}

	public boolean isFrame() {
		return mFrame;
	}

	public int getFrameColor() {
		return mFrameColor;
	}

	public void setBorderColor(int color) {
		mBorderColor = color;
	}

	public int getBorderColor() {
		return mBorderColor;
	}

	/**
	 * Returns null when decoding a resource runs out of memory twice, or when the target bitmap
	 * cannot be created.
	 */
	public Bitmap createBitmap(Context context, CardData data) {

		int resId = R.drawable.back0;

		Bitmap back = null;
		float scale = Utils.getScale(context);
		
		// On any zip failure this calls back 0, which has a resource id, so the fallback ends
		// after one step.
		if (mImageId == ZIP_FILE_BITMAP) {
			if((mZipFile != null) && (mImageFile != null)) {
				ZipEntry backEntry = mZipFile.getEntry(mImageFile);
				if (backEntry != null) {
					InputStream input = null;
					try {
						input = mZipFile.getInputStream(backEntry);
					} catch (IOException ex) {
						ex.printStackTrace();
					}

					if (input != null) {
						try {
							// After an OutOfMemoryError, a garbage collection is requested and the
							// decode is tried once more.
							back = BitmapFactory.decodeStream(input);
						} catch (OutOfMemoryError ex) {
							System.gc();
							try {
								// the first attempt has read the stream: the entry is opened again
								input.close();
								input = mZipFile.getInputStream(backEntry);
								back = BitmapFactory.decodeStream(input);
							} catch (OutOfMemoryError ex1) {
							} catch (IOException ex1) {
								ex1.printStackTrace();
							}
						}
					}

					if (input != null)
						try {
							input.close();
						} catch (IOException ex) {
						}
				}
			}
	
			if (back == null)
				return (new CardBack(0)).createBitmap(context, data);
		}

		if (mImageId == CUSTOM_BITMAP) {
			if(mImageFile != null) {
				// The requested size is the card size less 2 pixels in each direction.
				back = Utils.loadBitmap(mImageFile, data.Width - 2, data.Height - 2);
			}
			
			if (back == null)
				return (new CardBack(0)).createBitmap(context, data);
		} else resId = mImageId;
		
		// Built-in backs decode their resource here, retrying once after a garbage collection.
		if (back == null)
			try {
				back = BitmapFactory.decodeResource(context.getResources(), resId);
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
				System.gc();
				try {
					back = BitmapFactory.decodeResource(context.getResources(), resId);
				} catch (OutOfMemoryError ex1) {
					ex1.printStackTrace();
					return null;
				}
			}

		Bitmap bitmap = Utils.createBitmap(data.Width, data.Height);
		if (bitmap == null)
			return null;

		// Clearing to transparent keeps the corners outside the rounded rectangles empty.
		bitmap.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);
		float radius = data.getBorderRadius();
		// The inset of half the scale keeps the border stroke of width scale, drawn at the end,
		// inside the bitmap. For example, scale 2 and width 100 give x from 1 to 99.
		RectF boundRect = new RectF(scale / 2, scale/ 2, data.Width - scale / 2, data.Height - scale / 2);
		// The whole rounded area is filled with the frame color, then the image area shrinks by
		// scale plus the border width. The radius shrinks by the border width with a minimum of 1:
		// radius 8 with border 3 becomes 5.
		if (mFrame) {
			paint.setColor(mFrameColor);
			canvas.drawRoundRect(boundRect, radius, radius, paint);
			float indent = scale + data.getBorderWidth();
			boundRect.set(indent, indent, data.Width - indent, data.Height - indent);
			radius -= data.getBorderWidth();
			if (radius < 1)
				radius = 1;

		} else if (mType != TILE) {
			float indent = scale;
			boundRect.set(indent, indent, data.Width - indent, data.Height - indent);
		}

		Bitmap backBitmap = null;
		if (back != null)
			switch (mType) {
			case STRETCH:
				backBitmap = Utils.createBitmap(data.Width, data.Height);
				if (backBitmap != null) {
					Canvas cnv = new Canvas(backBitmap);
					Rect sourceRect = new Rect(0, 0, back.getWidth(), back.getHeight());
					cnv.drawBitmap(back, sourceRect, boundRect, paint);
				}
				back.recycle();
				break;

			case STRETCH_AND_CUT:
				backBitmap = Utils.createBitmap(data.Width, data.Height);
				if (backBitmap != null) {
					Canvas cnv = new Canvas(backBitmap);

					int width = back.getWidth();
					int height = back.getHeight();

					// take a centered part of the image with the aspect ratio of the target
					int srcHeight = width * (int) boundRect.height() / (int) boundRect.width();
					int srcWidth;
					if (srcHeight <= height)
						srcWidth = width;
					else {
						srcHeight = height;
						srcWidth = srcHeight * (int) boundRect.width() / (int) boundRect.height();
					}

					int x = (width - srcWidth) / 2;
					int y = (height - srcHeight) / 2;
					Rect sourceRect = new Rect(x, y, x + srcWidth, y + srcHeight);
					cnv.drawBitmap(back, sourceRect, boundRect, paint);
				}
				back.recycle();
				break;

			case TILE:
				backBitmap = back;
				break;
			}

		if (backBitmap != null) {
			// The card-sized image bitmaps line up with the canvas, so the repeat only matters for
			// TILE. The previous shader is restored afterwards so that later strokes are plain.
			BitmapShader shader = new BitmapShader(backBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			Shader curShader = paint.setShader(shader);
			canvas.drawRoundRect(boundRect, radius, radius, paint);
			paint.setShader(curShader);
		}

		// The reset drops the fill and filter settings before the outlines are stroked.
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);

		if (mFrame) {
			// The stroke is centered half a border width plus 1 pixel from the edge, and its
			// radius shrinks by the same amount to follow the outer corner.
			float indent = 1 + data.getBorderWidth() / 2f;
			boundRect.set(indent, indent, data.Width - indent, data.Height	- indent);
			paint.setStrokeWidth(data.getBorderWidth());
			paint.setColor(mFrameColor);
			radius = data.getBorderRadius() - indent;
			canvas.drawRoundRect(boundRect, radius, radius, paint);
		}

		// The outer border is drawn last, so it covers the edges of both the frame and the image.
		paint.setStrokeWidth(scale);
		paint.setColor(mBorderColor);
		boundRect.set(scale / 2, scale / 2, data.Width - scale / 2, data.Height - scale / 2);
		radius = data.getBorderRadius();
		canvas.drawRoundRect(boundRect, radius, radius, paint);

		return bitmap;
	}

	/**
	 * Only custom backs are persisted. commit writes synchronously.
	 */
	public void save(Context context) {
		if (mImageId != CUSTOM_BITMAP)
			return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(IMAGE_FILE_KEY, mImageFile);
		editor.putInt(TYPE_KEY, mType);
		editor.putInt(BORDER_COLOR_KEY, mBorderColor);
		editor.putBoolean(FRAME_KEY, mFrame);
		editor.putInt(FRAME_COLOR_KEY, mFrameColor);
		editor.commit();
	}
}
