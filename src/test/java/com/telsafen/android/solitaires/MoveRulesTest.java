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

	/**
	 * Tableau: 5♦ (face down) 9♥ 8♠ 7♠ 6♠ | 4♦ (face down) | Q♣ 10♣ | 9♥ | 8♦ 7♥ | A♠ | K♠..A♠ |
	 * K♦..2♦ A♥ | K♣ | empty; the second foundation holds K♣..A♣.
	 */
	@Test
	public void tableauAndFoundationRules() {
		Pile run = mTableau[0], nine = mTableau[3], mixed = mTableau[4], king = mTableau[8], empty = mTableau[9];
		lay(run, DIAMONDS, 5);
		run.lastElement().mOpen = false;
		lay(run, HEARTS, 9);
		lay(run, SPADES, 8, 7, 6);
		lay(mTableau[1], DIAMONDS, 4);
		mTableau[1].lastElement().mOpen = false;
		lay(mTableau[2], CLUBS, 12, 10);
		lay(nine, HEARTS, 9);
		lay(mixed, DIAMONDS, 8);
		lay(mixed, HEARTS, 7);
		lay(mTableau[5], SPADES, 1);
		lay(king, CLUBS, 13);

		// Removal: a face-up run of one suit, one lower each, up to the top. 9♥ breaks the suit,
		// 8♠ 7♠ leaves the 6♠ behind, the 5♦ and the 4♦ are face down, Q♣ 10♣ skips the J.
		assertTrue(run.isEnableRemove(4, 1));
		assertTrue(run.isEnableRemove(2, 3));
		assertFalse(run.isEnableRemove(1, 4));
		assertFalse(run.isEnableRemove(2, 2));
		assertFalse(run.isEnableRemove(0, 5));
		assertFalse(mTableau[1].isEnableRemove(0, 1));
		assertFalse(mTableau[2].isEnableRemove(0, 2));

		// Adding: any suit one lower, not higher or further down, a run only of one suit, no
		// King on an Ace; an empty pile takes any card or run of one suit.
		assertTrue(nine.isEnableAdd(run, 3, run.getCard(2)));
		assertFalse(nine.isEnableAdd(run, 1, run.lastElement()));
		assertFalse(nine.isEnableAdd(mTableau[2], 1, mTableau[2].lastElement()));
		assertFalse(nine.isEnableAdd(mixed, 2, mixed.firstElement()));
		assertFalse(mTableau[5].isEnableAdd(king, 1, king.lastElement()));
		assertTrue(empty.isEnableAdd(king, 1, king.lastElement()));
		assertTrue(empty.isEnableAdd(run, 3, run.getCard(2)));
		assertFalse(empty.isEnableAdd(mixed, 2, mixed.firstElement()));

		// An empty foundation takes only a whole K..A of one suit, and a foundation gives
		// nothing back.
		Pile full = mTableau[6], broken = mTableau[7];
		lay(full, SPADES, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		lay(broken, DIAMONDS, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2);
		lay(broken, HEARTS, 1);
		lay(mFoundations[1], CLUBS, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		assertTrue(mFoundations[0].isEnableAdd(full, 13, full.firstElement()));
		assertFalse(mFoundations[0].isEnableAdd(full, 12, full.getCard(1)));
		assertFalse(mFoundations[0].isEnableAdd(broken, 13, broken.firstElement()));
		assertFalse(mFoundations[0].isEnableAdd(king, 1, king.lastElement()));
		assertFalse(mFoundations[1].isEnableAdd(full, 13, full.firstElement()));
		assertFalse(mFoundations[1].isEnableRemove(12, 1));
		assertFalse(mFoundations[1].isEnableRemove(0, 13));
	}

	/**
	 * The code-built rule for a group of cells: a move from another group needs any of the first
	 * three tableau piles empty.
	 */
	@Test
	public void cellRuleTakesAnyEmptyCell() {
		Condition rule = new ConditionGroup(mGame, 0, 3);
		lay(mTableau[1], SPADES, 5);
		lay(mTableau[2], SPADES, 4);
		assertTrue(rule.Examine(0, 0, mGame.mGroup[1]));
		lay(mTableau[0], SPADES, 6);
		assertFalse(rule.Examine(0, 0, mGame.mGroup[1]));
		assertTrue(rule.Examine(0, 0, mGame.mGroup[0]));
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
