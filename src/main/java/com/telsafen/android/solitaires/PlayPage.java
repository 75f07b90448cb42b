/*
 * Shows a GamePlay: it starts or resumes the game when the page becomes visible and stores it when
 * hidden. It handles the back key, optionally requiring a second press within 4 seconds to leave.
 * A toast is shown after the first press.
 */
package com.telsafen.android.solitaires;

import android.widget.Toast;

import com.telsafen.android.select.GameListElement;
import com.telsafen.android.ui.MainActivity;
import com.jaldalia.spidersolitaires.R;

public class PlayPage extends GamePage
{
	private GamePlay mGamePlay;
	private long mBackKeyTime = 0;
	private Toast mExitToast = null;

	public PlayPage(MainActivity activity) {
		super(activity, R.id.PlayPage);
	}

	public void resetGameData(GameListElement element) {
		// Drops the held game when the list element has the same game id.
		if (mGame != null && mGame.getGameInfo().getId() == element.getId())
			mGame = null;
	}

	public void setGame(GamePlay game) {
		mGamePlay = game;
		super.setGame(mGamePlay);
		if (mTitle != null)
			mTitle.setTitle(mGamePlay.getGameName());
		invalidateGameView();
	}

	/**
	 * An unstarted game starts, and a won game restarts only while no popup content is shown.
	 * Otherwise the timer resumes, and card settings appear after super.onVisible.
	 */
	@Override public void onVisible() {
		boolean show_cards_settings = false;
		if (mGamePlay != null) {
			if (!mGamePlay.isStarted())
				mGamePlay.Start(false);
			else if (mGamePlay.isWinFinish()) {
				if (mActivity.mPopupLayer.getContent() == null)
					mGamePlay.Start(false);
			} else {
				mGamePlay.ResumeTime();
				show_cards_settings = true;
			}
		}
		
		super.onVisible();
		
		if (show_cards_settings)
			showCardsSettings();
	}

	@Override public void onInvisible() {
		if (mGamePlay != null) {
			mGamePlay.isEnableEvent();
			mGamePlay.Store();
		}

		super.onInvisible();
	}

	/**
	 * False is returned only on the paths that also delete the current game id; every other path
	 * consumes the key.
	 */
	@Override public boolean onBackKey() {
		if (mGamePlay != null && mGamePlay.isAvailableMovesMode())
			mGamePlay.AvailableMovesFinish();
		else if (!mActivity.mSettings.isDoubleBackToExit()) {
			mActivity.mSettings.deleteCurrentGameId();
			return false;
		} else {
			if (mExitToast != null) {
				mExitToast.cancel();
				mExitToast = null;
			}
			
			long time = System.currentTimeMillis();
			// A first press, or one 4000 ms or more after the last, records the time and shows the
			// toast; a quicker second press clears the time and exits.
			if (mBackKeyTime == 0 || time - mBackKeyTime >= 4000) {
				mBackKeyTime = time;
				mExitToast = Toast.makeText(mActivity, R.string.press_again_to_exit, Toast.LENGTH_SHORT);
				mExitToast.show();
			} else {
				mBackKeyTime = 0;
				mActivity.mSettings.deleteCurrentGameId();
				return false;
			}
		}

		return true;
	}

	@Override
	public void resetBackKeyTime() {
		mBackKeyTime = 0;
		if (mExitToast != null) {
			mExitToast.cancel();
			mExitToast = null;
		}
	}

	@Override
	public void showMenu() {
		if (mGamePlay != null) 
			mGamePlay.doCommand(Command.MORE_MENU, mGamePlay);
	}
}
