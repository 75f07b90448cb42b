/*
 * Loads low-resolution card artwork from drawable resources into per-suit, per-rank face bitmaps,
 * suit icons and joker images. It keeps a small set and a normal set, and the QVGA flag decides
 * which source sheets fill them. The constructor slices every sheet once through createPictures
 * and createSuits. The getters then pick one of the two prepared sets, either by fixed width
 * thresholds or by comparing the request with the normal bitmaps' own size. Value text goes to
 * LoResCardValueData, built with the same QVGA flag.
 */
package com.telsafen.android.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.CardSize;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class LoResCardData extends CardDataResources {

	/**
	 * Each table holds 13 (left, width) pairs, one per rank in the noted order, marking a
	 * horizontal slice of a picture sheet. createPictures reads entry k as data[2k] and
	 * data[2k+1], so a table must keep exactly 26 numbers.
	 */
	private static final int SMALL_QVGA_PICTURE_DATA[] = { 0, 9, // A
			9, 5, // 2
			34, 5, // 3
			9, 15, // 4
			19, 15, // 5
			34, 15, // 6
			44, 15, // 7
			54, 15, // 8
			69, 12, // 9
			77, 12, // 10
			89, 22, // J
			111, 22, // Q
			133, 22, // K
	};

	private static final int NORMAL_QVGA_PICTURE_DATA[] = { 199, 11, // A
			0, 7, // 2
			35, 7, // 3
			0, 21, // 4
			14, 21, // 5
			35, 21, // 6
			49, 21, // 7
			63, 21, // 8
			84, 15, // 9
			94, 15, // 10
			110, 28, // J
			170, 28, // Q
			140, 28, // K
	};

	private static final int SMALL_HVGA_PICTURE_DATA[] = { 199, 11, // A
			0, 7, // 2
			35, 7, // 3
			0, 21, // 4
			14, 21, // 5
			35, 21, // 6
			49, 21, // 7
			63, 21, // 8
			84, 15, // 9
			94, 15, // 10
			109, 30, // J
			169, 30, // Q
			139, 30, // K
	};

	private static final int NORMAL_HVGA_PICTURE_DATA[] = { 257, 13, // A
			0, 9, // 2
			45, 9, // 3
			0, 27, // 4
			18, 27, // 5
			45, 27, // 6
			63, 27, // 7
			81, 27, // 8
			108, 21, // 9
			122, 21, // 10
			143, 38, // J
			181, 38, // Q
			219, 38, // K
	};

	/**
	 * Indexed [suit][rank]; all bitmaps in one array share the same height, a quarter of their
	 * sheet.
	 */
	private final Bitmap mSmallPicture[][];
	private final Bitmap mNormalPicture[][];
	private final Bitmap mSmallSuit[];
	private final Bitmap mNormalSuit[];
	private final Bitmap mSmallJoker;
	private final Bitmap mNormalJoker;
	/**
	 * Cached from suit 0, which stands for all four because createSuits cuts equal-width cells.
	 */
	private final int mNormalSuitWidth;
	private final int mNormalSuitHeight;
	private final boolean mQVGA;

	public LoResCardData(Context context, boolean qvga) {
		mSmallPicture = new Bitmap[4][13];
		mNormalPicture = new Bitmap[4][13];
		mSmallSuit = new Bitmap[4];
		mNormalSuit = new Bitmap[4];

		Resources res = context.getResources();

		mQVGA = qvga;

		// In QVGA mode the hvga_small sheets serve as the normal set; otherwise they serve as the
		// small set and hvga_normal supplies the normal one.
		if (qvga) {
			createPictures(res, R.drawable.rus_pictures_qvga_small,
					mSmallPicture, SMALL_QVGA_PICTURE_DATA);
			createPictures(res, R.drawable.rus_pictures_hvga_small,
					mNormalPicture, NORMAL_QVGA_PICTURE_DATA);
			createSuits(res, R.drawable.rus_suit_qvga_small, mSmallSuit);
			createSuits(res, R.drawable.rus_suit_hvga_small, mNormalSuit);
			mSmallJoker = BitmapFactory.decodeResource(res,
					R.drawable.rus_joker_qvga_small);
			mNormalJoker = BitmapFactory.decodeResource(res,
					R.drawable.rus_joker_hvga_small);
		} else {
			createPictures(res, R.drawable.rus_pictures_hvga_small,
					mSmallPicture, SMALL_HVGA_PICTURE_DATA);
			createPictures(res, R.drawable.rus_pictures_hvga_normal,
					mNormalPicture, NORMAL_HVGA_PICTURE_DATA);
			createSuits(res, R.drawable.rus_suit_hvga_small, mSmallSuit);
			createSuits(res, R.drawable.rus_suit_hvga_normal, mNormalSuit);
			mSmallJoker = BitmapFactory.decodeResource(res,
					R.drawable.rus_joker_hvga_small);
			mNormalJoker = BitmapFactory.decodeResource(res,
					R.drawable.rus_joker_hvga_normal);
		}
		mNormalSuitWidth = mNormalSuit[0].getWidth();
		mNormalSuitHeight = mNormalSuit[0].getHeight();
	}

	/**
	 * Cuts a sheet into 4 equal-height rows, one per suit, and each row into cells whose left edge
	 * and width come from the table. For example, with SMALL_QVGA_PICTURE_DATA, k = 1 copies
	 * columns 9 to 13 (left 9, width 5). Integer division drops any leftover pixel rows at the
	 * bottom of the sheet.
	 */
	private void createPictures(Resources res, int pic_res,
			Bitmap[][] pictures, int[] data) {
		Bitmap src = BitmapFactory.decodeResource(res, pic_res);

		final int height = src.getHeight() / 4;
		final Paint paint = new Paint();
		final Rect src_rect = new Rect();
		final Rect dst_rect = new Rect();
		dst_rect.top = 0;
		dst_rect.left = 0;
		dst_rect.bottom = height;

		for (int i = 0; i < pictures.length; i++) {

			src_rect.top = i * height;
			src_rect.bottom = src_rect.top + height;

			for (int k = 0; k < pictures[i].length; k++) {
				final int width = data[k * 2 + 1];
				pictures[i][k] = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
				pictures[i][k].eraseColor(0);

				src_rect.left = data[k * 2];
				src_rect.right = src_rect.left + width;

				dst_rect.right = width;
				Canvas canvas = new Canvas(pictures[i][k]);
				canvas.drawBitmap(src, src_rect, dst_rect, paint);
			}
		}

		// Released only after every cell has been drawn into its own bitmap.
		src.recycle();
	}

	/**
	 * Splits a horizontal strip into four equal columns, with suit i taken from column i; a
	 * 48-pixel-wide strip gives 12-pixel icons.
	 */
	private void createSuits(Resources res, int pic_res, Bitmap[] suits) {
		Bitmap src = BitmapFactory.decodeResource(res, pic_res);

		final int height = src.getHeight();
		final int width = src.getWidth() / 4;
		final Paint paint = new Paint();
		final Rect src_rect = new Rect();
		final Rect dst_rect = new Rect();
		dst_rect.top = 0;
		dst_rect.left = 0;
		dst_rect.right = width;
		dst_rect.bottom = height;
		src_rect.top = 0;
		src_rect.bottom = height;

		for (int i = 0; i < suits.length; i++) {
			suits[i] = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			suits[i].eraseColor(0);

			src_rect.left = i * width;
			src_rect.right = src_rect.left + width;

			Canvas canvas = new Canvas(suits[i]);
			canvas.drawBitmap(src, src_rect, dst_rect, paint);
		}

		src.recycle();
	}

	@Override
	public Bitmap getPicture(int value, int suit, int width, int angle) {
		// Widths up to 24 pixels in QVGA mode, or 32 otherwise, get the small set; value selects
		// the table entry at that position.
		if (mQVGA) {
			if (width <= 24)
				return mSmallPicture[suit][value];
			else
				return mNormalPicture[suit][value];
		} else {
			if (width <= 32)
				return mSmallPicture[suit][value];
			else
				return mNormalPicture[suit][value];
		}
	}

	@Override
	public int getMaxPictureHeight(int width) {
		// Every picture in a set has the same height, so the first cell stands for the whole set.
		if (mQVGA) {
			if (width <= 24)
				return mSmallPicture[0][0].getHeight();
			else
				return mNormalPicture[0][0].getHeight();
		} else {
			if (width <= 32)
				return mSmallPicture[0][0].getHeight();
			else
				return mNormalPicture[0][0].getHeight();
		}
	}

	@Override
	public Bitmap getSuit(int suit, int width, int height) {
		// The normal icon is chosen when either of its dimensions fits, e.g. a 12x12 icon for a
		// 10x14 request. The small icon comes back only when both dimensions exceed the request.
		if (mNormalSuitWidth <= width || mNormalSuitHeight <= height)
			return mNormalSuit[suit];

		return mSmallSuit[suit];
	}

	@Override
	public Bitmap getJoker(int width, int height) {
		// Unlike getSuit, the normal joker needs both dimensions to fit; exceeding either one
		// falls back to the small joker.
		if (mNormalJoker.getWidth() > width
				|| mNormalJoker.getHeight() > height)
			return mSmallJoker;

		return mNormalJoker;
	}

	@Override
	public int[] getMarkColors() {
		return new int[] { 0xFFFFF47F };
	}

	@Override
	public int[] getSubstrateColors() {
		return new int[] { 0xFFFFFFFF };
	}

	@Override
	public float[] getSubstratePositions() {
		return null;
	}

	@Override
	public float[] getMarkPositions() {
		return null;
	}

	@Override
	public CardValueData getValueData(MainActivity activity, CardSize size,
			Typeface font) {
		// The typeface plays no part here because values are drawn from bitmap strips.
		return new LoResCardValueData(activity, size, mQVGA);
	}

}
