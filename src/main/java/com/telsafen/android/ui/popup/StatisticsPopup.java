package com.telsafen.android.ui.popup;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.telsafen.android.solitaires.Command;
import com.telsafen.android.solitaires.GamePlay;
import com.telsafen.android.solitaires.Statistics;
import com.telsafen.android.theme.Theme;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

import java.util.Vector;

/**
 * The game's statistics as label/value rows. The win message adds the time of this game on top
 * and a row of two buttons at the bottom: a new game, and OK, which only closes the popup.
 */
public class StatisticsPopup extends PopupContent {
	private final GamePlay mGame;
	private final Vector<String> mLabels = new Vector<>();
	private final Vector<String> mValues = new Vector<>();
	private final String[] mButtons;

	private final Paint text_paint = new Paint();
	private final Paint paint = new Paint();
	private final RectF rect = new RectF();

	private int mPadding, mRowHeight, mButtonHeight;
	private int mCurrent = -1;

	private StatisticsPopup(GamePlay game, boolean win) {
		super(game.getActivity(), win ? R.string.you_won : R.string.statistics);
		mGame = game;

		if (win) {
			// mCurrentTime is in ms. 125400 is shown as "2:05".
			int time = (int) (game.mCurrentTime / 1000L);
			addRow(R.string.stat_time, String.format("%d:%02d", time / 60, time % 60));
			mButtons = new String[] {mActivity.getString(R.string.start_menu_item), mActivity.getString(R.string.ok_button)};
		} else
			mButtons = new String[0];

		Statistics statistics = game.mStatistics;
		addRow(R.string.stat_wins, statistics.getWins());
		addRow(R.string.stat_losses, statistics.getLosses());
		addRow(R.string.stat_total, statistics.getTotal());
		addRow(R.string.stat_best_time, statistics.getBestTime());
		addRow(R.string.stat_current_series, statistics.getCurrentSeries());
		addRow(R.string.stat_best_series, statistics.getBestSeries());
	}

	private void addRow(int label_id, String value) {
		mLabels.add(mActivity.getString(label_id));
		mValues.add(value);
	}

	public static void showStatistics(GamePlay game) {
		show(game, false);
	}

	public static void showWinMessage(GamePlay game) {
		show(game, true);
	}

	private static void show(GamePlay game, boolean win) {
		MainActivity activity = game.getActivity();
		if (activity.mPopupLayer != null)
			activity.mPopupLayer.show(new StatisticsPopup(game, win));
	}

	private void makeTextPaint() {
		text_paint.reset();
		text_paint.setAntiAlias(true);
		text_paint.setTextSize(Theme.TEXT_SIZE * mScale);
		text_paint.setTypeface(Typeface.DEFAULT);
		text_paint.setColor(Theme.POPUP_TEXT_COLOR.getColor());
	}

	@Override
	public void resize(int min_width, int max_width, int max_height) {
		makeTextPaint();
		Paint.FontMetrics fm = text_paint.getFontMetrics();

		// As in MenuPopup, the padding is half the font ascent.
		mPadding = (int) (-fm.ascent / 2f);
		mRowHeight = (int) (fm.descent - fm.ascent) + mPadding;

		int label_width = 0;
		int value_width = 0;
		for (int i = 0; i < mLabels.size(); i++) {
			label_width = Math.max(label_width, (int) text_paint.measureText(mLabels.get(i)));
			value_width = Math.max(value_width, (int) text_paint.measureText(mValues.get(i)));
		}
		mWidth = label_width + mPadding * 2 + value_width;

		// Buttons share the width equally, so the box is at least twice the widest button.
		int button_width = 0;
		for (String button : mButtons)
			button_width = Math.max(button_width, (int) text_paint.measureText(button) + mPadding * 2);
		mWidth = Math.max(mWidth, button_width * mButtons.length);

		if (mWidth < min_width)
			mWidth = min_width;
		else if (mWidth > max_width)
			mWidth = max_width;

		// The button row is as tall as a menu row. Half a padding is left above the first and
		// below the last text row.
		mButtonHeight = mButtons.length > 0 ? (int) -fm.ascent * 3 : 0;
		mHeight = mLabels.size() * mRowHeight + mPadding + mButtonHeight;
		if (mHeight > max_height) {
			mHeight = max_height;
			mRowHeight = (max_height - mPadding - mButtonHeight) / mLabels.size();
		}
	}

	@Override
	public void draw(Canvas canvas, int left, int top) {
		makeTextPaint();
		Paint.FontMetrics fm = text_paint.getFontMetrics();

		// Labels are left-aligned and values right-aligned, each centred in its row.
		int y = top + mPadding / 2 + (int) (mRowHeight - fm.descent - fm.ascent) / 2;
		for (int i = 0; i < mLabels.size(); i++) {
			canvas.drawText(mLabels.get(i), left, y, text_paint);
			String value = mValues.get(i);
			canvas.drawText(value, left + mWidth - text_paint.measureText(value), y, text_paint);
			y += mRowHeight;
		}

		if (mButtons.length == 0)
			return;

		final int button_top = top + mHeight - mButtonHeight;
		final int button_width = mWidth / mButtons.length;
		final float r = -fm.ascent / 4f;

		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Theme.HIGHLIGHT_COLOR.getColor());
		if (mCurrent >= 0) {
			rect.set(left + button_width * mCurrent, button_top, left + button_width * (mCurrent + 1), button_top + mButtonHeight);
			canvas.drawRoundRect(rect, r, r, paint);
		}

		y = button_top + (int) (mButtonHeight - fm.descent - fm.ascent) / 2;
		for (int i = 0; i < mButtons.length; i++) {
			text_paint.setColor(i == mCurrent ? Theme.HIGHLIGHT_TEXT_COLOR.getColor() : Theme.POPUP_TEXT_COLOR.getColor());
			float x = left + button_width * i + (button_width - text_paint.measureText(mButtons[i])) / 2f;
			canvas.drawText(mButtons[i], x, y, text_paint);
		}

		// A separator above the buttons and one between them.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(Theme.POPUP_SEPARATOR.getColor());
		canvas.drawLine(left, button_top + 0.5f, left + mWidth, button_top + 0.5f, paint);
		for (int i = 1; i < mButtons.length; i++)
			canvas.drawLine(left + button_width * i + 0.5f, button_top, left + button_width * i + 0.5f, top + mHeight, paint);
	}

	@Override
	public boolean hasVerticalPadding() { return false; }

	/**
	 * Returns -1 outside the button row, or when there are no buttons.
	 */
	private int getButtonNumber(int x, int y) {
		if ((mButtons.length == 0) || (x < 0) || (x >= mWidth) || (y < mHeight - mButtonHeight) || (y >= mHeight))
			return -1;
		return x * mButtons.length / mWidth;
	}

	@Override
	public boolean touchDown(int x, int y) {
		mCurrent = getButtonNumber(x, y);
		if (mCurrent >= 0)
			mActivity.mPopupLayer.postInvalidate();
		return true;
	}

	@Override
	public void touchUp(int x, int y) {
		touchMove(x, y);
		if (mCurrent >= 0) {
			int button = mCurrent;
			mCurrent = -1;
			// The popup is hidden first. Button 0 starts a new game, which needs no confirmation
			// once the game is won; OK only closes.
			mActivity.mPopupLayer.hide(this, false);
			if (button == 0)
				mGame.doCommand(Command.START, null);
		}
	}

	@Override
	public void touchMove(int x, int y) {
		int n = getButtonNumber(x, y);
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

	/**
	 * The caller paused the clock. Closing the popup resumes it; ResumeTime keeps a won game's
	 * clock stopped.
	 */
	@Override
	public boolean onCancel() {
		mGame.ResumeTime();
		return false;
	}
}
