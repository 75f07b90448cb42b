/*
 * Combines conditions into an AND or OR tree: Examine asks each child in array order and stops at
 * the first result that decides the outcome. Groups are built from the rule bit stream, from
 * preset shapes for finished foundations and cell moves, or as an empty array filled through
 * setCondition.
 */
package com.telsafen.android.solitaires;

/** Группа условий или составное условие 
 */
public final class ConditionGroup extends Condition {
	
	public static final int CONDITION_FINISH_FOUNDATION_ASCENDING = 1;
	public static final int CONDITION_FINISH_FOUNDATION_DESCENDING = 2;
	
	private final Condition[] mCondition;
	/**
	 * True gives AND and false gives OR; with no children, AND yields true and OR yields false.
	 */
	private final boolean mTrueAll;
	
	/**
	 * Reads the mode flag first, then one child count per child when subgroup is set. A count of 1
	 * gives a single element and larger counts give a nested plain group, so nesting stops at two
	 * levels.
	 */
	ConditionGroup(Game game, int count, boolean subgroup) {
		mTrueAll = game.mSource.mRule.getFlag();
		mCondition = new Condition[count];
		
		if (subgroup) {
			for (int i = 0; i < count; i++) {
				int subCount = game.mSource.mRule.getInt(3, 5) + 1;
				if (subCount == 1)
					mCondition[i] = new ConditionElement(game);
				else
					mCondition[i] = new ConditionGroup(game, subCount, false);
			}
		} else
			for (int i = 0; i < count; i++)
				mCondition[i] = new ConditionElement(game);
	}
	
	public ConditionGroup(Game game, int conditionType, int groupNumber, boolean canBeEmpty) {
		mCondition = new Condition[2];

		// A foundation that may be empty passes when the pile has no cards or when the full
		// non-empty check below holds.
		if (canBeEmpty) {
			mTrueAll = false;
			mCondition[0] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);
			mCondition[1] = new ConditionGroup(game, conditionType, groupNumber, false);
		} else {
			// Full means exactly 13 cards in the order named by conditionType; any type other than
			// ascending is treated as descending.
			mTrueAll = true;
			mCondition[0] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 13, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);
			
			final int type;
			if (conditionType == CONDITION_FINISH_FOUNDATION_ASCENDING)
				type = ConditionElement.CONDITION_TYPE_ASCENDING_ORDER;
			else
				type = ConditionElement.CONDITION_TYPE_DESCENDING_ORDER;
			mCondition[1] = new ConditionElement(game, type, 0, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);
		}
		
	}

	/**
	 * Passes when the card comes from groupNumber, or when one of the first cellCount piles of
	 * that group, each addressed directly, is empty.
	 */
	public ConditionGroup(Game game, int groupNumber, int cellCount) {
		mCondition = new Condition[2];
		mTrueAll = false;
		mCondition[0] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SOURCE, 0, groupNumber, ConditionElement.RELATIVE_PILE_NUMBER);

		if (cellCount > 1) {
			final ConditionGroup empty = new ConditionGroup(cellCount, false);
			for (int i = 0; i < cellCount; i++)
				empty.setCondition(i, new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0, groupNumber, i));
			mCondition[1] = empty;
		} else
			mCondition[1] = new ConditionElement(game, ConditionElement.CONDITION_TYPE_SIZE, 0, groupNumber, 0);
	}
	
	public ConditionGroup(int conditionCount, boolean trueall) {
		mCondition = new Condition[conditionCount];
		mTrueAll = trueall;
	}
	
	/**
	 * Indexes outside the array are ignored.
	 */
	public void setCondition(int index, Condition condition) {
		if ((index >= 0) && (index < mCondition.length))
			mCondition[index] = condition;
	}

	@Override
	boolean Examine(int card_mask, int number, PileGroup groupFrom) {
		if (mTrueAll) {
			for (Condition cond : mCondition)
				if (!cond.Examine(card_mask, number, groupFrom))
					return false;
			
			return true;
		}
		
		for (Condition cond : mCondition)
			if (cond.Examine(card_mask, number, groupFrom))
				return true;
		
		return false;
	}
}
