package com.telsafen.android.solitaires;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.AppTest;
import com.telsafen.android.ui.MainActivity;
import com.telsafen.android.ui.Toolbar;
import com.telsafen.android.ui.ToolbarButton;
import com.telsafen.android.ui.popup.Menus;

import org.robolectric.Robolectric;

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
		mGame = play(0);
		mTableau = mGame.mGroup[0].mPile;
		mFoundations = mGame.mGroup[1].mPile;
	}

	/**
	 * Leaves the app and starts it again; it goes back to the game that was played.
	 */
	protected void restartApp() throws InterruptedException {
		mController.pause().stop().destroy();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		waitFor(() -> mActivity.getPlayPage().getGame() != null);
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
	 * The cards of every pile and then of the stock, face-down ones in brackets.
	 */
	protected String table() {
		StringBuilder out = new StringBuilder();
		for (Pile pile : mGame.mPiles) {
			for (Card card : pile)
				out.append(card.mOpen ? " " : " [").append(card.mSuit).append(':').append(card.mValue).append(card.mOpen ? "" : "]");
			out.append(" |");
		}
		for (Card card : mGame.mPack.mWorkPack)
			out.append(' ').append(card.mSuit).append(':').append(card.mValue);
		return out.toString();
	}

	/**
	 * Runs the looper until the cards stand still.
	 */
	protected void settle() throws InterruptedException {
		idle();
		waitFor(() -> !mGame.mGamePage.getCardMoveView().isAnimation());
	}

	protected void tap(int x, int y) throws InterruptedException {
		tap(mGame.getGameView(), x, y);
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
	 * Touches a toolbar button by its place; the looper is not run on.
	 */
	protected static void tapButton(Toolbar toolbar, int index) {
		Point pos = new Point();
		toolbar.getButtonCenter(index, pos);
		touch(toolbar, MotionEvent.ACTION_DOWN, pos.x, pos.y);
		touch(toolbar, MotionEvent.ACTION_UP, pos.x, pos.y);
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
		tapButton(mGame.mGamePage.getToolbar(), index);
		settle();
	}

	/**
	 * Opens the game menu and taps its row of the command.
	 */
	protected void gameMenu(int command) throws InterruptedException {
		press(131);
		Menus.tap(mActivity, command);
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
