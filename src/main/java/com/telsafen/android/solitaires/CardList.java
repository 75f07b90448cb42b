package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Iterator;

/**
 * Cards linked through Card.next/prev, index 0 (first) at the bottom and the top card last. The
 * list owns only first, last and size: add(CardList) splices the same cards in and clear() leaves
 * the links alone, so every walk is bounded by size.
 */
public class CardList implements Iterable<Card> {
	private Card first;
	private Card last;
	private int size;

	public CardList() {
	}

	public CardList(Card[] cards) {
		for (Card card : cards)
			add(card);
	}

	public int size() {
		return size;
	}

	public Card firstElement() {
		return first;
	}

	public Card lastElement() {
		return last;
	}

	/**
	 * Returns null for an index out of range.
	 */
	public Card getCard(int index) {
		if (index < 0 || index >= size)
			return null;

		Card card = first;
		for (int i = 0; i < index; i++)
			card = card.next;
		return card;
	}

	public void add(Card card) {
		if (card == null)
			return;

		card.prev = last;
		card.next = null;
		if (last == null)
			first = card;
		else
			last.next = card;
		last = card;
		size++;
	}

	/**
	 * Appends the same Card objects as src, in order. src keeps its own fields, so a caller can
	 * still walk it afterwards.
	 */
	public void add(CardList src) {
		if (src.size == 0)
			return;

		if (last == null)
			first = src.first;
		else {
			last.next = src.first;
			src.first.prev = last;
		}
		last = src.last;
		size += src.size;
	}

	/**
	 * Places card so that it ends at index, clamped to 0..size.
	 */
	public void insert(Card card, int index) {
		if (index >= size) {
			add(card);
			return;
		}

		Card next = getCard(Math.max(index, 0));
		card.next = next;
		if (next == first) {
			card.prev = null;
			first = card;
		} else {
			card.prev = next.prev;
			card.prev.next = card;
		}
		next.prev = card;
		size++;
	}

	private Card unlink(Card card) {
		Card prev = card == first ? null : card.prev;
		Card next = card == last ? null : card.next;
		if (prev == null)
			first = next;
		else
			prev.next = next;
		if (next == null)
			last = prev;
		else
			next.prev = prev;

		card.next = null;
		card.prev = null;
		size--;
		return card;
	}

	/**
	 * Returns null for an index out of range.
	 */
	public Card remove(int index) {
		Card card = getCard(index);
		return card == null ? null : unlink(card);
	}

	/**
	 * Removes a card with this value and suit, searching from the top down, or returns null.
	 */
	public Card remove(int value, int suit) {
		Card card = last;
		for (int i = 0; i < size; i++, card = card.prev)
			if (card.mValue == value && card.mSuit == suit)
				return unlink(card);
		return null;
	}

	/**
	 * Returns null when empty.
	 */
	public Card removeLast() {
		return last == null ? null : unlink(last);
	}

	/**
	 * Detaches the top count cards (at most size) as a new list in their bottom-to-top order.
	 */
	public CardList removeLast(int count) {
		CardList result = new CardList();
		if (count > size)
			count = size;
		if (count <= 0)
			return result;

		Card card = last;
		for (int i = 1; i < count; i++)
			card = card.prev;

		result.first = card;
		result.last = last;
		result.size = count;

		if (card == first) {
			first = null;
			last = null;
		} else {
			last = card.prev;
			last.next = null;
		}
		card.prev = null;
		size -= count;
		return result;
	}

	/**
	 * Forgets the cards without touching their links.
	 */
	public void clear() {
		first = null;
		last = null;
		size = 0;
	}

	@Override
	public Iterator<Card> iterator() {
		return new Iterator<Card>() {
			private Card mNext = first;
			private int mLeft = size;

			@Override
			public boolean hasNext() {
				return mLeft > 0;
			}

			@Override
			public Card next() {
				Card card = mNext;
				mNext = card.next;
				mLeft--;
				return card;
			}
		};
	}

	/**
	 * Sets r to the union of all card rectangles, hidden cards included. An empty list leaves r
	 * unchanged.
	 */
	public void getBounds(Rect r) {
		if (size == 0)
			return;

		first.getRect(r);
		Rect card_rect = new Rect();
		Card card = first;
		for (int i = 1; i < size; i++) {
			card = card.next;
			card.getRect(card_rect);
			r.union(card_rect);
		}
	}

	public void unmarkAll() {
		for (Card card : this)
			card.mMark = false;
	}

	void draw(Canvas g, Rect clip_rect) {
		for (Card card : this)
			card.draw(g, clip_rect);
	}

	/**
	 * Per card: 2 bits suit, 4 bits value, the open flag. LoadState reads the same fields.
	 */
	void StoreState(BitStack store) {
		store.add(size, 9);
		for (Card card : this) {
			store.add(card.mSuit, 2);
			store.add(card.mValue, 4);
			store.add(card.mOpen);
		}
	}

	/**
	 * Takes each card out of the pack's work pack, which Pack.LoadState has just refilled with
	 * every card. A card that is not found is skipped, but its fields are still read.
	 */
	void LoadState(BitStack store, Pack pack) {
		clear();
		int count = store.getInt(9);
		for (int i = 0; i < count; i++) {
			int suit = store.getInt(2);
			int value = store.getInt(4);
			boolean open = store.getFlag();
			Card card = pack.mWorkPack.remove(value, suit);
			if (card != null) {
				card.mOpen = open;
				card.mLock = false;
				card.mMark = false;
				add(card);
			}
		}
	}
}
