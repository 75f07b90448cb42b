/*
 * A single test used by the game's move rules. It is built either by decoding fields from the
 * game's rule bit stream or from explicit parameters. Examine then checks one pile, the pack or
 * the source group, given the moving card's mask, a base pile number and the group the card comes
 * from. getTestPile resolves which pile of the chosen group is inspected, and a missing pile makes
 * the pile checks pass. getMaxSize and isMaxSizeCondition let callers take a pile's capacity from
 * a strict less-than size check.
 */
package com.telsafen.android.solitaires;

public final class ConditionElement extends Condition {
	
	/**
	 * Internal check kinds stored in mType; the bit-stream constructor reads this value directly,
	 * so these numbers must match the encoded rule data.
	 */
	private static final int CHECK_CARD = 0;
	private static final int CHECK_PILE_SIZE = 1;
	private static final int CHECK_PACK_SIZE = 2;
	private static final int CHECK_IS_CARD_EXISTS = 3;
	private static final int CHECK_CARDS_ORDER = 4;
	private static final int CHECK_IS_LAST_CARD_OPENNED = 5;
	private static final int CHECK_SOURCE = 6;
	private static final int CHECK_FAIL = 7;
	
	/**
	 * Comparison used by the size checks: the pile or pack size must be equal to, below or above
	 * mSize.
	 */
	private static final int SIZE_EQUAL = 0;
	private static final int SIZE_LESS = 1;
	private static final int SIZE_MORE = 2;

	/**
	 * Public condition kinds accepted by the parameter constructor, which maps them onto the
	 * internal check kinds.
	 */
	public static final int CONDITION_TYPE_SIZE = 0;
	public static final int CONDITION_TYPE_ASCENDING_ORDER = 1;
	public static final int CONDITION_TYPE_DESCENDING_ORDER = 2;
	public static final int CONDITION_TYPE_SOURCE = 3;

	/**
	 * Special pileNumber arguments for the parameter constructor: a pile relative to the caller's
	 * pile, at offset 0, +1 or -1.
	 */
	public static final int RELATIVE_PILE_NUMBER = -1;
	public static final int ONE_MORE_PILE_NUMBER = -2;
	public static final int ONE_LESS_PILE_NUMBER = -3;

	/**
	 * Pile addressing modes read from the rule stream; PILE_NUMBER_RELATIVE lands in the default
	 * branch, which gives offset 0.
	 */
	public static final int PILE_NUMBER_DIRECT = 0;
	public static final int PILE_NUMBER_RELATIVE = 1;
	public static final int PILE_NUMBER_RELATIVE_MORE = 2;
	public static final int PILE_NUMBER_RELATIVE_LESS = 3;

	private final Game mGame;
	
	private final int mType;
	private final int mGroupNumber;
	private final int mPileNumber;
	/**
	 * True when mPileNumber names a pile outright; false when it is an offset added to the pile
	 * number passed to Examine.
	 */
	private final boolean mDirectPileNumber;
	
	private final int mCardNumber;
	private final int mSizeType;
	private final int mSize;
	private final boolean mCardFromEnd;
	private final CardOrder mCardRule;

	ConditionElement(Game game) {
		mGame = game;

		final BitStack rule = game.mSource.mRule;

		// Each read advances the stream, so the fields must be read in exactly this order to match
		// the encoding, and the next reader starts where this one stops.
		mType = rule.getInt(3);
		
		if (mType != CHECK_PACK_SIZE) {
			mGroupNumber = rule.getInt(game.mIndexSize);
			if (mType == CHECK_SOURCE) {
				mPileNumber = 0;
				mDirectPileNumber = true;
			} else {
				boolean direct_number = false;
				// PILE_NUMBER_DIRECT falls through to share the number read by RELATIVE_MORE; the
				// two differ only in the direct flag.
				switch (rule.getInt(2)) {
				case PILE_NUMBER_DIRECT:
					direct_number = true;
				case PILE_NUMBER_RELATIVE_MORE:
					mPileNumber = rule.getIntF(4, 10);
					break;
				case PILE_NUMBER_RELATIVE_LESS:
					mPileNumber = -rule.getIntF(4, 10);
					break;
				default:
					mPileNumber = 0;
					break;
				}
				
				mDirectPileNumber = direct_number;
			}
		} else {
			// The pack check inspects no pile, so the group and pile fields get neutral values.
			mGroupNumber = 0;		
			mDirectPileNumber = true;
			mPileNumber = 0;
		}
		
		
		int cardNumber = 0;
		int sizeType = 0;
		int size = 0;
		boolean cardFromEnd = false;
		CardOrder cardRule = null;
		
		switch (mType) {
		// CHECK_CARD reads its position fields and then falls through so that it also gets a card
		// rule.
		case CHECK_CARD:
			cardFromEnd = rule.getFlag();
			cardNumber = rule.getInt(1, 6);
		case CHECK_CARDS_ORDER:
		case CHECK_IS_CARD_EXISTS:
			cardRule = new CardOrder(game);
			break;
		case CHECK_PILE_SIZE:
		case CHECK_PACK_SIZE:
			sizeType = rule.getInt(1, 2);
			// Without the flag the size stays 0; with it the stored size is one more than the
			// field, so a field of 4 gives a size of 5.
			if (rule.getFlag())
				size = rule.getIntF(4, 13) + 1;
			break;
		}

		mCardNumber = cardNumber;
		mSizeType = sizeType;
		mSize = size;
		mCardFromEnd = cardFromEnd;
		mCardRule = cardRule;
	}
	
	public ConditionElement(Game game, int conditionType, int cardNumber, int groupNumber, int pileNumber) {
		mGame = game;
		mGroupNumber = groupNumber;

		// Example: ONE_LESS_PILE_NUMBER asked about pile 3 tests pile 2. Any other negative value
		// acts as relative with offset 0, and values from 0 up name a pile directly.
		switch (pileNumber) {
		case RELATIVE_PILE_NUMBER:
			mDirectPileNumber = false;
			mPileNumber = 0;
			break;
		case ONE_MORE_PILE_NUMBER:
			mDirectPileNumber = false;
			mPileNumber = 1;
			break;
		case ONE_LESS_PILE_NUMBER:
			mDirectPileNumber = false;
			mPileNumber = -1;
			break;
		default:
			if (pileNumber < 0) {
				mPileNumber = 0;
				mDirectPileNumber = false;
			} else {
				mPileNumber = pileNumber;
				mDirectPileNumber = true;
			}
		}
		
		int sizeType = 0;
		int size = 0;
		CardOrder cardRule = null;
		
		switch (conditionType) {
		case CONDITION_TYPE_SIZE:
			mType = CHECK_PILE_SIZE;
			sizeType = SIZE_EQUAL;
			size = cardNumber;
			break;
		case CONDITION_TYPE_ASCENDING_ORDER:
			mType = CHECK_CARDS_ORDER;
			cardRule = new CardOrder(game, 2, 1);
			break;
		case CONDITION_TYPE_DESCENDING_ORDER:
			mType = CHECK_CARDS_ORDER;
			cardRule = new CardOrder(game, 3, 1);
			break;
		case CONDITION_TYPE_SOURCE:
			mType = CHECK_SOURCE;
			break;
		// Unknown types become CHECK_FAIL, which no branch of Examine handles, so this condition
		// yields false.
		default:
			mType = CHECK_FAIL;
			break;
		}

		mCardNumber = 0;
		mSizeType = sizeType;
		mSize = size;
		mCardFromEnd = false;
		mCardRule = cardRule;
	}
	
	/**
	 * Returns null when the group slot is empty or the resolved index falls outside the group, for
	 * example offset -1 from pile 0; Examine treats null as a pass for the pile checks.
	 */
	final Pile getTestPile(int number) {
		final PileGroup group = mGame.mGroup[mGroupNumber];
		if (group == null)
			return null;
		
		if (!mDirectPileNumber)
			number += mPileNumber;
		else
			number = mPileNumber;
		
		if ((number < 0) || (number >= group.mPile.length))
			return null;
		
		return group.mPile[number];
	}

	/**
	 * Evaluates this check for card_mask moving onto pile number from groupFrom; the result stays
	 * false unless a branch sets it.
	 */
	@Override
	final boolean Examine(int card_mask, int number, PileGroup groupFrom) {
		boolean result = false;
		final PileGroup group = mGame.mGroup[mGroupNumber];

		switch (mType) {	
		case CHECK_PILE_SIZE: {
			Pile pile = getTestPile(number);
			if (pile != null) {
				switch (mSizeType) {
				case SIZE_EQUAL:
					result = (pile.size() == mSize);
					break;
				case SIZE_LESS:
					result = (pile.size() < mSize);
					break;
				case SIZE_MORE:
					result = (pile.size() > mSize);
					break;
				}
			} else
				result = true;
			break;
		}	
		case CHECK_PACK_SIZE:
			
			// The size here comes from the pack's work pack, not from any pile; an unknown size
			// type leaves the result false.
			switch (mSizeType) {
			case SIZE_EQUAL:
				result = (mGame.mPack.mWorkPack.size() == mSize);
				break;
			case SIZE_LESS:
				result = (mGame.mPack.mWorkPack.size() < mSize);
				break;
			case SIZE_MORE:
				result = (mGame.mPack.mWorkPack.size() > mSize);
				break;
			}
			break;
			
		case CHECK_CARDS_ORDER: {
			Pile pile = getTestPile(number);
			if (pile != null) {
				result = true;
				// Walks up from the first card: every card except the last must be open, and each
				// following card's mask must lie within the mask the card rule allows after its
				// predecessor. Piles of zero or one card pass.
				if (pile.size() > 1) {
					Card card = pile.firstElement();
					int cardMask = mCardRule.getNextCard(card.mCardMask);
					for (int i = 1; i < pile.size(); i++) {
						if (!card.mOpen) {
							result = false;
							break;
						} else	
							card = card.next;
						
						final int nMask = card.mCardMask;
						if ((cardMask & nMask) != nMask) {
							result = false;
							break;
						}
						
						cardMask = mCardRule.getNextCard(nMask);
					}
				}
			} else
				result = true;
			break;
		}
		
		case CHECK_IS_CARD_EXISTS: {
			Pile pile = getTestPile(number);
			if (pile != null) {
				// Passes when any card in the pile, mapped through getNextCard and masked by
				// card_mask, keeps bits in both the 0xf0000 and 0x3fff fields; an empty pile
				// fails.
				Card card = pile.firstElement();
				for (int i = 0; i < pile.size(); i++) {
					int cardMask = card_mask & mCardRule.getNextCard(card.mCardMask);
					if (((cardMask & 0xf0000) != 0) && ((cardMask & 0x3fff) != 0)) {
						result = true;
						break;
					}
					
					card = card.next;
				}
			} else
				result = true;
			break;
		}
		
		case CHECK_CARD: {
			Pile pile = getTestPile(number);
			if (pile != null) {
				// mCardNumber counts from the first or the last card, as mCardFromEnd selects, so
				// 0 from the end is the last card; a pile with too few cards fails.
				if (mCardNumber < pile.size()) {
					Card card;
					if (mCardFromEnd) {
						card = pile.lastElement();
						for (int i = 0; i < mCardNumber; i++)
							card = card.prev;
					} else {
						card = pile.firstElement();
						for (int i = 0; i < mCardNumber; i++)
							card = card.next;
					}
					
					int mask = card.mCardMask;
					
					// The moving card's mask is turned into the masks allowed before it and
					// intersected with the found card; the same two-field test as the existence
					// check decides the result.
					mask &= mCardRule.getPrevCard(card_mask);
					if (((mask & 0xf0000) != 0) && ((mask & 0x3fff) != 0))
						result = true;
				}
			} else
				result = true;
			break;
		}
		
		case CHECK_IS_LAST_CARD_OPENNED: {
			Pile pile = getTestPile(number);
			// An empty pile counts as having an open last card.
			if (pile != null)
				result = ((pile.size() == 0) || pile.lastElement().mOpen);
			else
				result = true;
			break;
		}
				
		case CHECK_SOURCE:
			// Passes when the card comes from this element's group, or when either group is
			// unknown.
			result = ((groupFrom == group) || (groupFrom == null) || (group == null));
			break;
		}
		
		return result;
	}

	@Override
	final int getMaxSize(Pile pile) {
		// Only a SIZE_LESS check aimed at this very pile caps the size, and it returns mSize;
		// every other case falls back to the pack maximum. The test pile is resolved using the
		// pile's own number as the base.
		int size = mGame.mPack.getMaxSize();

		if (mType == CHECK_PILE_SIZE) {
			Pile testPile = getTestPile(pile.mNumber);
			if ((pile == testPile) && (mSizeType == SIZE_LESS))
				return mSize;
		}
		return size;
	}

	/**
	 * Reports whether getMaxSize would return this condition's own limit for the pile.
	 */
	@Override
	final boolean isMaxSizeCondition(Pile pile) {
		if (mType == CHECK_PILE_SIZE) {
			Pile testPile = getTestPile(pile.mNumber);
			if ((pile == testPile) && (mSizeType == SIZE_LESS))
				return true;
		}
		return false;
	}

}
