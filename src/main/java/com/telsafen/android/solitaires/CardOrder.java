package com.telsafen.android.solitaires;

/**
 * A set of CardOrderElement rules; a card order passes when any one of them passes.
 */
final class CardOrder {
	private final CardOrderElement[] mElements;

	/**
	 * A single element in the short form of CardOrderElement.
	 */
	CardOrder(Game g, int value_order, int suit_order) {
		mElements = new CardOrderElement[] {new CardOrderElement(g, value_order, suit_order)};
	}

	/**
	 * Reads from the rule bits: the element count minus one as getInt(1, 3), then the elements.
	 */
	CardOrder(Game g) {
		int count = g.mSource.mRule.getInt(1, 3) + 1;
		mElements = new CardOrderElement[count];
		for (int i = 0; i < count; i++)
			mElements[i] = new CardOrderElement(g);
	}

	int getNextCard(int mask) {
		int result = 0;
		for (CardOrderElement element : mElements)
			result |= element.getNextCard(mask);
		return result;
	}

	int getPrevCard(int mask) {
		int result = 0;
		for (CardOrderElement element : mElements)
			result |= element.getPrevCard(mask);
		return result;
	}

	/**
	 * Tests count cards from first along next. Without f_enable_jokers any joker among them
	 * fails the test.
	 */
	boolean TestOrder(Card first, int count, boolean f_enable_jokers) {
		if (first == null)
			return false;

		if (!f_enable_jokers) {
			Card card = first;
			for (int i = 0; i < count && card != null; i++, card = card.next)
				if (card.mValue == 0)
					return false;
		}

		for (CardOrderElement element : mElements)
			if (element.TestOrder(first, count, f_enable_jokers))
				return true;
		return false;
	}

	boolean TestTrashPiles(Pile[] piles, int size) {
		for (CardOrderElement element : mElements)
			if (element.TestTrashPiles(piles, size))
				return true;
		return false;
	}

	int getMaxTrashCards() {
		int result = 1;
		for (CardOrderElement element : mElements)
			result = Math.max(result, element.getMaxTrashCards());
		return result;
	}
}
