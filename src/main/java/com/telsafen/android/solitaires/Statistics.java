/*
 * Keeps one game's win/loss tally, current and best winning streaks and best time, and formats
 * them as display strings. setGameStartedFlag arms the counter, and the next win or lose call
 * records one result, clears the flag and passes the game to Storage.store, so repeated calls
 * count only once. Values are read from and written to database rows by column name through load
 * and getContentValues.
 */
package com.telsafen.android.solitaires;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

@SuppressLint("DefaultLocale")
public class Statistics {
	private boolean mGameStarted = false;
	private int mBestSeries, mCurrentSeries, mBestTime, mLosses, mWins;

	/**
	 * Resets only the counters; a game already flagged as started stays flagged.
	 */
	public void clear() {
		mBestSeries = 0;
		mCurrentSeries = 0;
		mBestTime = 0;
		mLosses = 0;
		mWins = 0;
	}

	public String getWins() {
		if (mWins == 0)
			return (mLosses == 0)? "0" : "0 (0.00%)";

        if (mLosses == 0)
			return String.format("%d (100.00%%)", mWins);

		// The percentage is kept in hundredths using integer math: 2 wins and 1 loss give 20000 /
		// 3 = 6666, shown as "2 (66.66%)".
		int percent = (mWins * 10000) / (mWins + mLosses);
		return String.format("%d (%d.%02d%%)", mWins,
							 percent / 100, percent % 100);
	}

	public String getLosses() {
		if (mLosses == 0)
			return (mWins == 0)? "0" : "0 (0.00%)";

        if (mWins == 0)
			return String.format("%d (100.00%%)", mLosses);

		// Taken as the complement of the win share, so the two always add up to 100.00%: 10000 -
		// 6666 = 3334 gives "1 (33.34%)".
		int percent = 10000 - (mWins * 10000) / (mWins + mLosses);
		return String.format("%d (%d.%02d%%)", mLosses,
                				 percent / 100, percent % 100);
	}

	public String getTotal() {
		return Integer.toString(mWins + mLosses);
	}

	public String getBestTime() {
		if (mBestTime == 0)
			return "-";

		// A time of 0 means none is recorded. Otherwise it is shown as minutes and two-digit
		// seconds, so 125 gives "2:05".
		return String.format("%d:%02d", mBestTime / 60, mBestTime % 60);
	}
	
	public String getCurrentSeries() {
		return Integer.toString(mCurrentSeries);
	}
	
	public String getBestSeries() {
		return Integer.toString(mBestSeries);
	}
	
	public void win(GamePlay game, int time) {
		if (mGameStarted) {
			mWins++;
			mCurrentSeries++;
			if (mCurrentSeries > mBestSeries)
				mBestSeries = mCurrentSeries;
			// A time of 0 or less is never recorded; otherwise it replaces the best time when none
			// exists yet or when it is faster.
			if ((time > 0) && ((mBestTime <= 0) || (time < mBestTime)))
				mBestTime = time;
			mGameStarted = false;
			Storage.store(game, false);
		}

	    // The scheduled backup check runs on every win call, even one that recorded nothing.
	    Backup.backupBySchedule(game.getActivity());
	}
	
	public void lose(GamePlay game) {
		if (mGameStarted) {
			mLosses++;
			mCurrentSeries = 0;
			mGameStarted = false;
			Storage.store(game, false);
		}
	}

	/**
	 * The column names used here must match the ones that load reads.
	 */
	public void getContentValues(ContentValues values) {
		values.put("wins", mWins);
		values.put("losses", mLosses);
		values.put("best_time", mBestTime);
		values.put("series", mCurrentSeries);
		values.put("best_series", mBestSeries);
	}

	public void load(Cursor cursor) {
		mWins = cursor.getInt(cursor.getColumnIndexOrThrow("wins"));
		mLosses = cursor.getInt(cursor.getColumnIndexOrThrow("losses"));
		mBestTime = cursor.getInt(cursor.getColumnIndexOrThrow("best_time"));
		mCurrentSeries = cursor.getInt(cursor.getColumnIndexOrThrow("series"));
		mBestSeries = cursor.getInt(cursor.getColumnIndexOrThrow("best_series"));		
	}

	public void setGameStartedFlag() {
		mGameStarted = true;
	}
}
