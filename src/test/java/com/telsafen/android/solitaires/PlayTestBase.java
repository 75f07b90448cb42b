package com.telsafen.android.solitaires;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jaldalia.spidersolitaires.R;
import com.telsafen.android.AppTest;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.ToolbarButton;
import com.telsafen.android.ui.popup.Menus;

/**
 * Starts Spider Four Suits from the game list, lays cards where a test needs them and plays them
 * with touches on the game view and the toolbar.
 */
public abstract class PlayTestBase extends AppTest {
	static final int SPADES = 0, CLUBS = 1, DIAMONDS = 2, HEARTS = 3;

	protected GamePlay mGame;
	protected Pile[] mTableau;
	protected Pile[] mFoundations;

	/**
	 * Plays the first game of the list and waits until it is dealt.
	 */
	protected void startGame() throws InterruptedException {
		// The first game offers the cards page once; these tests don't need it.
		mActivity.mSettings.putBoolean("CARDS_SETTINGS", true);
		ListView list = (ListView)mActivity.findViewById(R.id.ListPage_List);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();
		Menus.tap(mActivity, 102);
		PlayPage page = mActivity.getPlayPage();
		waitFor(() -> page.getPageView().isShown() && page.getGame() != null
				&& page.getGame().mPack.mWorkPack.size() == 50 && !page.getCardMoveView().isAnimation());
		mGame = (GamePlay)page.getGame();
		mTableau = mGame.mGroup[0].mPile;
		mFoundations = mGame.mGroup[1].mPile;
	}

	/**
	 * Puts every card back in the stock, face down.
	 */
	protected void clearTable() {
		for (Pile pile : mGame.mPiles)
			while (pile.size() > 0) {
				Card card = pile.removeLast();
				card.mOpen = false;
				mGame.mPack.mWorkPack.add(card);
			}
		mGame.mNeedCorrect = true;
		mGame.CorrectAndRedrawIfNeed();
	}

	/**
	 * Lays cards of one suit from the stock on the pile, bottom first and face up.
	 */
	protected void lay(Pile pile, int suit, int... values) {
		for (int value : values) {
			Card card = mGame.mPack.mWorkPack.remove(value, suit);
			card.mOpen = true;
			pile.add(card);
		}
		mGame.mNeedCorrect = true;
		mGame.CorrectAndRedrawIfNeed();
	}

	/**
	 * Runs the looper until the cards stand still.
	 */
	protected void settle() throws InterruptedException {
		idle();
		waitFor(() -> !mGame.mGamePage.getCardMoveView().isAnimation());
	}

	private void touch(View view, int action, int x, int y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	protected void tap(int x, int y) throws InterruptedException {
		touch(mGame.getGameView(), MotionEvent.ACTION_DOWN, x, y);
		touch(mGame.getGameView(), MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/**
	 * Takes the top card of from in the middle and drops the dragged card right on the top card
	 * of to (the pen holds the dragged card by its bottom middle).
	 */
	protected void drag(Pile from, Pile to) throws InterruptedException {
		int w = mGame.getCardData().Width;
		int h = mGame.getCardData().Height;
		View view = mGame.getGameView();
		Card top = from.lastElement();
		int y = to.size() == 0 ? to.yPos : to.lastElement().yPos;
		touch(view, MotionEvent.ACTION_DOWN, top.xPos + w / 2, top.yPos + h / 2);
		touch(view, MotionEvent.ACTION_MOVE, to.xPos + w / 2, y + h);
		touch(view, MotionEvent.ACTION_UP, to.xPos + w / 2, y + h);
		settle();
	}

	/**
	 * Taps the toolbar button of the command where GamePlay puts it.
	 */
	protected void press(int command) throws InterruptedException {
		int index = 0;
		if (mGame.isAvailableMovesMode())
			index = command - 125;
		else {
			ToolbarButton[] buttons = GamePlay.getPlayToolbarButtons(mActivity, 0);
			while (buttons[index].mCommand != command)
				index++;
		}
		Toolbar toolbar = mGame.mGamePage.getToolbar();
		Point pos = new Point();
		toolbar.getButtonCenter(index, pos);
		touch(toolbar, MotionEvent.ACTION_DOWN, pos.x, pos.y);
		touch(toolbar, MotionEvent.ACTION_UP, pos.x, pos.y);
		settle();
	}

	/**
	 * Opens the move menu and taps its row of the command.
	 */
	protected void moveMenu(int command) throws InterruptedException {
		press(132);
		Menus.tap(mActivity, command);
		settle();
	}
}
