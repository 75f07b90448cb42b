package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The Spider move rules that play rests on: what may leave a pile, what a pile takes, and what
 * undo puts back.
 */
public class MoveRulesTest extends PlayTestBase {

	@Before
	public void dealt() throws InterruptedException {
		startGame();
		clearTable();
	}

	@Test
	public void onlyAnOpenSameSuitRunUpToTheTopLeavesAPile() {
		Pile pile = mTableau[0];
		lay(pile, DIAMONDS, 5);
		pile.lastElement().mOpen = false;
		lay(pile, HEARTS, 9);
		lay(pile, SPADES, 8, 7, 6);

		assertTrue(pile.isEnableRemove(4, 1));
		assertTrue(pile.isEnableRemove(2, 3));
		// 9♥ breaks the suit, 8♠ 7♠ leaves the 6♠ behind, the 5♦ is face down.
		assertFalse(pile.isEnableRemove(1, 4));
		assertFalse(pile.isEnableRemove(2, 2));
		assertFalse(pile.isEnableRemove(0, 5));

		lay(mTableau[1], DIAMONDS, 4);
		mTableau[1].lastElement().mOpen = false;
		assertFalse(mTableau[1].isEnableRemove(0, 1));

		// A foundation gives nothing back.
		lay(mFoundations[0], HEARTS, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		assertFalse(mFoundations[0].isEnableRemove(12, 1));
		assertFalse(mFoundations[0].isEnableRemove(0, 13));
	}

	@Test
	public void aPileTakesOneLowerAndAFoundationOnlyAFullRun() {
		Pile nine = mTableau[0], empty = mTableau[9];
		lay(nine, HEARTS, 9);
		lay(mTableau[1], SPADES, 8);
		lay(mTableau[2], CLUBS, 7);
		lay(mTableau[3], CLUBS, 10);
		lay(mTableau[4], CLUBS, 8, 7);
		lay(mTableau[5], DIAMONDS, 8);
		lay(mTableau[5], HEARTS, 7);

		// Any suit one lower, a run only of one suit.
		assertTrue(nine.isEnableAdd(mTableau[1], 1, mTableau[1].firstElement()));
		assertFalse(nine.isEnableAdd(mTableau[2], 1, mTableau[2].firstElement()));
		assertFalse(nine.isEnableAdd(mTableau[3], 1, mTableau[3].firstElement()));
		assertTrue(nine.isEnableAdd(mTableau[4], 2, mTableau[4].firstElement()));
		assertFalse(nine.isEnableAdd(mTableau[5], 2, mTableau[5].firstElement()));

		// An empty pile takes any card or run of one suit.
		assertTrue(empty.isEnableAdd(mTableau[3], 1, mTableau[3].firstElement()));
		assertTrue(empty.isEnableAdd(mTableau[4], 2, mTableau[4].firstElement()));
		assertFalse(empty.isEnableAdd(mTableau[5], 2, mTableau[5].firstElement()));

		// A foundation takes the whole K..A of one suit and nothing else.
		Pile full = mTableau[6], mixed = mTableau[7];
		lay(full, SPADES, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		lay(mixed, DIAMONDS, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2);
		lay(mixed, CLUBS, 1);
		assertTrue(mFoundations[0].isEnableAdd(full, 13, full.firstElement()));
		assertFalse(mFoundations[0].isEnableAdd(full, 12, full.firstElement()));
		assertFalse(mFoundations[0].isEnableAdd(full, 1, full.lastElement()));
		assertFalse(mFoundations[0].isEnableAdd(mixed, 13, mixed.firstElement()));

		lay(mFoundations[1], HEARTS, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		assertFalse(mFoundations[1].isEnableAdd(full, 13, full.firstElement()));
	}

	@Test
	public void undoPutsBackTheDealAndTheCollectedRun() throws InterruptedException {
		Pack pack = mGame.mPack;
		Card top = pack.mWorkPack.lastElement();

		// The dealt cards go back to the stock face down, the top one on top again.
		tap(pack.mBounds.centerX(), pack.mBounds.centerY());
		assertEquals(1, mTableau[9].size());
		press(129);
		assertEquals(104, pack.mWorkPack.size());
		assertSame(top, pack.mWorkPack.lastElement());
		for (Card card : pack.mWorkPack)
			assertFalse(card.mOpen);

		lay(mTableau[0], SPADES, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2);
		lay(mTableau[1], SPADES, 1);
		// The run autoplay took comes back first, then the ace.
		drag(mTableau[1], mTableau[0]);
		assertEquals(13, mFoundations[0].size());
		press(129);
		assertEquals(0, mFoundations[0].size());
		assertEquals(13, mTableau[0].size());
		press(129);
		assertEquals(12, mTableau[0].size());
		assertEquals(1, mTableau[1].size());
	}
}
