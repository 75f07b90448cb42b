package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.telsafen.android.ui.popup.MoveSelectPopup;
import com.telsafen.android.ui.popup.PopupContent;
import com.telsafen.android.ui.popup.ShowPilePopup;

import org.junit.Before;
import org.junit.Test;

/**
 * Playing Spider on the play page: moves by drag and tap, the stock, the foundations, undo,
 * redo, bookmarks, available moves and collect; the win is in StatisticsTest.
 */
public class PlayTest extends PlayTestBase {

	@Before
	public void dealt() throws InterruptedException {
		startGame();
	}

	/**
	 * Tableau: 8♣ | K♦ (face down) 7♠ 6♠ | 8♠ — the rest stays in the stock.
	 */
	private void layRunAndTargets() {
		clearTable();
		lay(mTableau[0], CLUBS, 8);
		lay(mTableau[1], DIAMONDS, 13);
		mTableau[1].lastElement().mOpen = false;
		lay(mTableau[1], SPADES, 7, 6);
		lay(mTableau[2], SPADES, 8);
	}

	@Test
	public void dragPutsARunOnAPileAndTurnsUpTheCardBelow() throws InterruptedException {
		layRunAndTargets();
		drag(mTableau[1], mTableau[0]);

		assertEquals(3, mTableau[0].size());
		assertEquals(7, mTableau[0].getCard(1).mValue);
		assertEquals(1, mTableau[1].size());
		assertTrue(mTableau[1].lastElement().mOpen);
	}

	/**
	 * A press just below 7♠ | 7♥, nearer the 7♥, drags the 7♥ onto the 8♣.
	 */
	@Test
	public void dragFromNearTwoPilesTakesTheNearerOne() throws InterruptedException {
		clearTable();
		lay(mTableau[0], SPADES, 7);
		lay(mTableau[1], HEARTS, 7);
		lay(mTableau[3], CLUBS, 8);
		Rect near = mTableau[1].mCardBounds, eight = mTableau[3].mCardBounds;
		View view = mGame.getGameView();
		touch(view, MotionEvent.ACTION_DOWN, near.left + 4, near.bottom + 2);
		touch(view, MotionEvent.ACTION_MOVE, eight.centerX(), eight.bottom);
		touch(view, MotionEvent.ACTION_UP, eight.centerX(), eight.bottom);
		settle();

		assertEquals(1, mTableau[0].size());
		assertEquals(HEARTS, mTableau[3].lastElement().mSuit);
	}

	@Test
	public void dragOntoAnEmptyPileAsksHowManyCards() throws InterruptedException {
		clearTable();
		lay(mTableau[0], SPADES, 7, 6, 5);
		drag(mTableau[0], mTableau[1]);
		PopupContent popup = mActivity.mPopupLayer.getContent();
		assertTrue(popup instanceof MoveSelectPopup);

		// One cell for each run that fits, the longest first: 3, 2 and 1 cards.
		int x = 3 * popup.getWidth() / 6;
		popup.touchDown(x, popup.getHeight() / 2);
		popup.touchUp(x, popup.getHeight() / 2);
		settle();
		assertEquals(1, mTableau[0].size());
		assertEquals(2, mTableau[1].size());
	}

	@Test
	public void cardsMovedOneByOneAreShownInTheOrderTheyLand() throws InterruptedException {
		clearTable();
		lay(mTableau[0], SPADES, 5, 6, 7);
		drag(mTableau[0], mTableau[1]);
		// The 7 alone, then 7, 6, 5 and 7, 6 one by one; each card draws its value twice.
		assertTrue(drawnText(mActivity.mPopupLayer).endsWith("|7|7|7|7|6|6|5|5|7|7|6|6|"));
	}

	@Test
	public void tapMovesARunToThePileOfItsSuit() throws InterruptedException {
		mActivity.mSettings.putBoolean(Settings.MOVE_BY_TAPPING_KEY, true);
		layRunAndTargets();
		Card seven = mTableau[1].getCard(1);
		// The top card lies over all but the top strip of the 7.
		tap(seven.xPos + mGame.getCardData().Width / 2, seven.yPos + 1);

		assertEquals(3, mTableau[2].size());
		assertEquals(1, mTableau[0].size());
	}

	/**
	 * 7♠ 6♠ dragged from the 8♠ onto the 8♥: a tap on the 7♠ takes the run on to the 8♣, not
	 * back to the 8♠ of its suit. Then 7♥ dragged from an 8♥ onto the 8♠: a tap on it takes it
	 * to the other 8♥.
	 */
	@Test
	public void tapDoesNotSendCardsBackWhereTheyCameFrom() throws InterruptedException {
		mActivity.mSettings.putBoolean(Settings.MOVE_BY_TAPPING_KEY, true);
		clearTable();
		lay(mTableau[0], SPADES, 8, 7, 6);
		lay(mTableau[1], HEARTS, 8);
		lay(mTableau[2], CLUBS, 8);
		drag(mTableau[0], mTableau[1]);
		assertEquals(3, mTableau[1].size());

		int w = mGame.getCardData().Width;
		Card seven = mTableau[1].getCard(1);
		tap(seven.xPos + w / 2, seven.yPos + 1);
		assertEquals(1, mTableau[0].size());
		assertEquals(3, mTableau[2].size());

		lay(mTableau[1], HEARTS, 7);
		lay(mTableau[3], HEARTS, 8);
		drag(mTableau[1], mTableau[0]);
		seven = mTableau[0].lastElement();
		tap(seven.xPos + w / 2, seven.yPos + 1);
		assertEquals(1, mTableau[1].size());
		assertEquals(2, mTableau[3].size());
	}

	@Test
	public void tapOnTheStockDealsACardToEachPile() throws InterruptedException {
		Pack pack = mGame.mPack;
		tap(pack.mBounds.centerX(), pack.mBounds.centerY());
		assertEquals(40, pack.mWorkPack.size());
		for (Pile pile : mTableau)
			assertTrue(pile.lastElement().mOpen);
		assertEquals(6, mTableau[9].size());
	}

	/**
	 * Tableau: K♠..2♠ | A♠, the rest in the stock.
	 */
	private void layRunButTheAce() {
		clearTable();
		lay(mTableau[0], SPADES, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2);
		lay(mTableau[1], SPADES, 1);
	}

	/**
	 * The Ace completes two King-to-Ace runs, one of spades and one with the 7♥ among spades.
	 */
	@Test
	public void sameSuitKingToAceGoesToAFoundationAndAMixedRunStays() throws InterruptedException {
		layRunButTheAce();
		lay(mTableau[2], SPADES, 13, 12, 11, 10, 9, 8);
		lay(mTableau[2], HEARTS, 7);
		lay(mTableau[2], SPADES, 6, 5, 4, 3, 2);
		lay(mTableau[3], SPADES, 1);
		drag(mTableau[1], mTableau[0]);
		drag(mTableau[3], mTableau[2]);

		assertEquals(0, mTableau[0].size());
		assertEquals(13, mFoundations[0].size());
		assertEquals(13, mTableau[2].size());
	}

	@Test
	public void collectAllTakesTheRunThatAutoplayLeft() throws InterruptedException {
		mActivity.mSettings.putInt(Settings.AUTOPLAY_KEY, Settings.AUTOPLAY_OFF);
		layRunButTheAce();
		drag(mTableau[1], mTableau[0]);
		assertEquals(13, mTableau[0].size());

		moveMenu(105);
		assertEquals(0, mTableau[0].size());
		assertEquals(13, mFoundations[0].size());
	}

	@Test
	public void tapOnAFoundationShowsItsCardsWhenItGivesCardsBack() throws InterruptedException {
		mActivity.setCustomization(mGame.getGameInfo().getId(), Customization.FOUNDATION_ENABLE_REMOVE.MASK);
		mActivity.mSettings.putBoolean(Settings.DONT_ASK_RESTART_KEY, true);
		mGame.doCommand(103, null);
		settle();
		clearTable();
		lay(mFoundations[0], SPADES, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);

		Card ace = mFoundations[0].lastElement();
		tap(ace.xPos + 2, ace.yPos + 2);
		assertTrue(mActivity.mPopupLayer.getContent() instanceof ShowPilePopup);
	}

	@Test
	public void undoTakesTheMoveBackAndRedoMakesItAgain() throws InterruptedException {
		layRunAndTargets();
		drag(mTableau[1], mTableau[0]);

		press(129);
		assertEquals(1, mTableau[0].size());
		assertEquals(3, mTableau[1].size());
		assertFalse(mTableau[1].firstElement().mOpen);

		press(130);
		assertEquals(3, mTableau[0].size());
		assertEquals(1, mTableau[1].size());
		assertTrue(mTableau[1].lastElement().mOpen);
	}

	@Test
	public void backToTheBookmarkUndoesTheMovesAfterIt() throws InterruptedException {
		layRunAndTargets();
		lay(mTableau[4], HEARTS, 9);
		drag(mTableau[1], mTableau[0]);
		moveMenu(106);
		// 8♠ onto an empty pile, and from there onto the 9♥.
		drag(mTableau[2], mTableau[3]);
		drag(mTableau[3], mTableau[4]);
		assertEquals(2, mTableau[4].size());

		moveMenu(107);
		assertEquals(3, mTableau[0].size());
		assertEquals(1, mTableau[2].size());
		assertEquals(0, mTableau[3].size());
		assertEquals(1, mTableau[4].size());
	}

	/**
	 * Tableau: K♠ K♣ K♦ K♥ K♠ K♣ K♦ K♥ | Q♥ | J♣ — the only moves are Q♥ onto a king, best
	 * the K♥, and J♣ onto Q♥.
	 */
	@Test
	public void availableMovesStepThroughTheMovesAndMakeOne() throws InterruptedException {
		clearTable();
		for (int i = 0; i < 8; i++)
			lay(mTableau[i], i % 4, 13);
		lay(mTableau[8], HEARTS, 12);
		lay(mTableau[9], CLUBS, 11);

		moveMenu(108);
		assertTrue(mGame.isAvailableMovesMode());
		press(128);
		press(127);
		press(126);
		assertFalse(mGame.isAvailableMovesMode());
		assertEquals(2, mTableau[3].size());
		assertEquals(0, mTableau[8].size());

		moveMenu(108);
		press(128);
		press(126);
		assertEquals(3, mTableau[3].size());
		assertEquals(0, mTableau[9].size());

		moveMenu(108);
		press(125);
		assertFalse(mGame.isAvailableMovesMode());
		assertEquals(5, mGame.mGamePage.getToolbar().getButtonCount());
	}
}
