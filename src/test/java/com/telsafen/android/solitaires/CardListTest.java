/*
 * Tests a card list linked through each card's prev and next fields. The helper values() walks
 * those links and checks them after each change. The tests cover appending, inserting, and
 * removing by index, by value and suit, and from the top, including out-of-range and empty cases.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CardListTest {

	/**
	 * Only the value matters to these checks; the first argument serves as the suit when cards are
	 * removed by value and suit.
	 */
	private static Card card(int value) {
		return new Card(0, value, null);
	}

	private static CardList list(int... values) {
		CardList list = new CardList();
		for (int value : values)
			list.add(card(value));
		return list;
	}

	/**
	 * Returns the values bottom to top, after checking the links both ways.
	 */
	private static int[] values(CardList list) {
		// The checks walk next from the first card, test each back link, check that both ends are
		// unlinked, then check that the iterator gives the same values and count.
		int[] out = new int[list.size()];
		Card card = list.firstElement();
		for (int i = 0; i < out.length; i++) {
			out[i] = card.mValue;
			if (i > 0)
				assertSame(card.prev.next, card);
			card = card.next;
		}
		if (list.size() > 0) {
			assertNull(list.firstElement().prev);
			assertNull(list.lastElement().next);
		}

		int i = 0;
		for (Card c : list)
			assertEquals(out[i++], c.mValue);
		assertEquals(out.length, i);
		return out;
	}

	@Test
	public void addListAppendsSameCardsAndLeavesSourceAlone() {
		CardList dst = list(1, 2);
		CardList src = list(3, 4);
		Card three = src.firstElement();

		// The appended cards are the source's own objects, as the assertSame on index 2 shows. The
		// source keeps its size and its order.
		dst.add(src);
		dst.add(card(5));

		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, values(dst));
		assertSame(three, dst.getCard(2));
		assertEquals(2, src.size());
		int n = 0;
		for (Card c : src)
			assertEquals(3 + n++, c.mValue);
		assertEquals(2, n);

		// Appending to an empty list must also set up its first card.
		CardList empty = new CardList();
		empty.add(list(7, 8));
		assertArrayEquals(new int[] {7, 8}, values(empty));
	}

	@Test
	public void insertPlacesCardAtClampedIndex() {
		CardList list = list(1, 3);
		// Index 1 lands between 1 and 3 and index 0 at the bottom. Index 10 is past the size and
		// lands on top.
		list.insert(card(2), 1);
		list.insert(card(0), 0);
		list.insert(card(4), 10);

		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, values(list));
	}

	@Test
	public void removeByIndex() {
		CardList list = list(1, 2, 3);

		// After the middle card goes, two cards are left, so index 2 and index -1 are both out of
		// range and give null.
		assertEquals(2, list.remove(1).mValue);
		assertNull(list.remove(2));
		assertNull(list.remove(-1));
		assertEquals(1, list.remove(0).mValue);
		assertArrayEquals(new int[] {3}, values(list));
	}

	@Test
	public void removeByValueAndSuitTakesTopmostMatch() {
		CardList list = new CardList();
		Card lower = new Card(0, 5, null);
		Card other_suit = new Card(1, 5, null);
		Card upper = new Card(0, 5, null);
		list.add(lower);
		list.add(other_suit);
		list.add(upper);

		// Both lower and upper match (5, 0); the one added last is taken first.
		assertSame(upper, list.remove(5, 0));
		assertSame(other_suit, list.remove(5, 1));
		assertNull(list.remove(7, 0));
		assertSame(lower, list.firstElement());
		assertEquals(1, values(list).length);
	}

	@Test
	public void removeLastTakesTopCards() {
		CardList list = list(1, 2, 3, 4);

		assertEquals(4, list.removeLast().mValue);
		// removeLast(2) hands back the top two cards as a list ordered bottom to top. A count
		// larger than the size takes every card that is left.
		CardList top = list.removeLast(2);
		assertArrayEquals(new int[] {2, 3}, values(top));
		assertArrayEquals(new int[] {1}, values(list));

		assertArrayEquals(new int[] {1}, values(list.removeLast(5)));
		assertEquals(0, list.size());
		assertNull(list.removeLast());
	}

	@Test
	public void getCardAndEnds() {
		CardList list = list(1, 2, 3);

		// Out-of-range indexes, and the ends of an empty list, give null.
		assertNull(list.getCard(-1));
		assertNull(list.getCard(3));

		CardList empty = new CardList();
		assertNull(empty.firstElement());
		assertNull(empty.lastElement());
		assertNull(empty.getCard(0));
	}
}
