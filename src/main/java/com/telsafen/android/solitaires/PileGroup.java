/*
 * Reads the rules for one group of piles from the game's rule bit stream, then creates the piles
 * and lays them out on screen. The constructor reads flags and integers from one shared BitStack
 * in a fixed order. The conditions, card orders and layouts it builds are created from the same
 * game and source. Correct turns the current layout into a group rectangle and tiles it into one
 * rectangle per pile, calling each pile's Correct. Autoplay and isEnableUse read game-wide
 * settings through mGame, such as the autoplay type and the current redeal round.
 */
package com.telsafen.android.solitaires;

import android.graphics.Rect;

import com.telsafen.android.cards.CardData;

public class PileGroup
{
	public final Game mGame;

	final int mIndex;
	final int mMaxSize;
	final int mNumberSize;
	final boolean mRedealPile;
	final boolean mDisableEmptyFirstPile;
	public final boolean mFoundation;
	final boolean mPackPile;
	final boolean mRedealUsedFlag;
	final int mRedealUsed;
	final Condition mRedealCondition;
	final CardOrder mRemoveSeries;
	final int mRemoveSeriesSize;
	final int mRemoveType;
	final Condition mRemoveCondition;
	final CardOrder mAdd;
	final CardOrder mAddSeries;
	final int mAddSeriesSize;
	final int mAddType;
	final Condition mAddCondition;
	final int mAddEmptyType;
	final int mAddEmptyCard;
	final boolean mAddEmptyAuto;
	final Condition mAddEmptyCondition;
	final boolean mEmptySource;
	final boolean mFixedCardFlag;
	final int mStartType;
	final int mStartSize;
	final int mStartLastCard;
	final CardOrder mStartCondition;
	final int mStartOpen;
	final Condition mOpenCondition;
	final CloseRegion mCloseRegion;
	final Condition mFinishCondition;
	final CardsLayout mLayout;
	final CardsLayout mLandscapeLayout;
	public final int mVisible;

	public Pile []mPile;

	/**
	 * Group's screen rectangle, recomputed by Correct and then divided into the piles' own bounds.
	 */
	Rect mBounds = new Rect();

	/**
	 * Reads happen strictly in stream order, so adding, removing or reordering any getFlag or
	 * getInt call here shifts every later value read.
	 */
	PileGroup(int index, Game game) {
		mGame = game;
		mIndex = index;
		mMaxSize = Integer.MAX_VALUE;

		BitStack rules = game.mSource.mRule;

		// The stored value is one less than the pile count, so a group always has at least one
		// pile; a stored 3 gives 4 piles.
		int count = rules.getIntF(4, 10) + 1;

		Condition empty_condition = new ConditionEmpty();
		// number of bits needed to store a pile index
		if (count > 1) {
			// Finds the smallest bit count whose power of two covers count; for count 5, max goes
			// 2→4→8 and bits ends at 3. A single pile needs no index bits.
			int bits = 1;
			int max = 2;
			while (count > max) {
				max <<= 1;
				bits++;
			}
			mNumberSize = bits;
		} else
			mNumberSize = 0;

		mFoundation = rules.getFlag();
		// This flag is present in the stream only when the game uses a pack; otherwise nothing is
		// read and the value is false.
		mPackPile = (game.mPack.isUse())? rules.getFlag() : false;

		if (game.mEnableRedeal) {
			mRedealPile = rules.getFlag();
			if (mRedealPile) {
				if (rules.getFlag())
					mRedealCondition = Condition.Load(game);
				else
					mRedealCondition = empty_condition;
			} else
				mRedealCondition = empty_condition;

			mRedealUsedFlag = rules.getFlag();
			// Bit mask over redeal rounds, tested against mRedealCurrent in isEnableUse.
			mRedealUsed = (mRedealUsedFlag)? rules.getInt(game.mRedealCount + 1) : 0;
		} else {
			mRedealPile = false;
			mRedealCondition = empty_condition;
			mRedealUsedFlag = false;
			mRedealUsed = 0;
		}

		CardOrder remove_series = null;
		int remove_series_size = 0;
		CardOrder add_series = null;
		int add_series_size = 0;
		int add_empty_card = 0;
		boolean f_add_empty_auto = false;
		Condition add_empty_condition = empty_condition;
		boolean f_disable_empty_first_pile = false;
		boolean f_empty_source = false;

		// Game type 1 allows removing only the last card, disables adding, and reads just an
		// optional remove condition.
		if (game.mGameType == 1) {
			mRemoveType = Pile.REMOVE_LAST_ONLY;
			mAdd = null;
			mAddType = Pile.ADD_DISABLE;
			mAddEmptyType = Pile.ADD_EMPTY_DISABLE;
			mAddCondition = empty_condition;
			if (rules.getFlag())
				mRemoveCondition = Condition.Load(game);
			else
				mRemoveCondition = empty_condition;
		} else {
			mRemoveType = rules.getInt(1, 3);
			// Cases fall through: SERIES_ONLY reads a series size and then does everything
			// ONE_OR_SERIES does, which builds the series order and then reads the condition and
			// two flags shared with the single-card types. Other values read nothing.
			switch (mRemoveType) {
			case Pile.REMOVE_SERIES_ONLY:
				remove_series_size = rules.getIntF(4, 9) + 1;
			case Pile.REMOVE_ONE_OR_SERIES:
				remove_series = new CardOrder(game);
			case Pile.REMOVE_LAST_ONLY:
			case Pile.REMOVE_ANY_ONE:
				if (rules.getFlag())
					mRemoveCondition = Condition.Load(game);
				else
					mRemoveCondition = empty_condition;

				f_disable_empty_first_pile = rules.getFlag();
				f_empty_source = rules.getFlag();
				break;

			default: // don't load rules
				mRemoveCondition = empty_condition;
				break;
			}

			mAddType = rules.getInt(2);
			// Same fall-through: SERIES_ONLY reads a size, then both series types build an
			// add-series order; ONE_ONLY reads nothing extra here.
			switch (mAddType) {
			case Pile.ADD_ONE_ONLY:
				break;

			case Pile.ADD_SERIES_ONLY:
				add_series_size = rules.getIntF(4, 9) + 1;
			case Pile.ADD_ONE_OR_SERIES:
				add_series = new CardOrder(game);
				break;
			}

			// An add type outside the ONE_ONLY..SERIES_ONLY range disables adding and skips all
			// add and add-empty rules.
			if (mAddType < Pile.ADD_ONE_ONLY || mAddType > Pile.ADD_SERIES_ONLY) { // don't load rules
				mAdd = null;
				mAddEmptyType = Pile.ADD_EMPTY_DISABLE;
				mAddCondition = empty_condition;
			} else {
				mAdd = new CardOrder(game);
				if (rules.getFlag())
					mAddCondition = Condition.Load(game);
				else
					mAddCondition = empty_condition;

				mAddEmptyType = rules.getInt(1, 2);
				switch (mAddEmptyType) {
				case Pile.ADD_EMPTY_ANY:
					break;
				case Pile.ADD_EMPTY_FIXED: {
					int suit = rules.getInt(4);
					int value = rules.getInt(14);
					// Suit sits in the upper 16 bits and value in the lower; suit 2, value 12
					// gives 0x2000C.
					add_empty_card = (suit << 16) | value;
					break;
				}
				}

				// The empty-pile condition and the auto flag exist in the stream only for these
				// two empty types.
				if (mAddEmptyType == Pile.ADD_EMPTY_ANY || mAddEmptyType == Pile.ADD_EMPTY_FIXED) {
					if (rules.getFlag())
						add_empty_condition = Condition.Load(game);

					f_add_empty_auto = rules.getFlag();
				}
			}
		}

		// The final fields are assigned once here from locals, because the branches above set them
		// only in some cases.
		mRemoveSeriesSize = remove_series_size;
		mAddSeriesSize = add_series_size;
		mAddEmptyCard = add_empty_card;
		mDisableEmptyFirstPile = f_disable_empty_first_pile;
		mAddEmptyCondition = add_empty_condition;
		mRemoveSeries = remove_series;
		mAddSeries = add_series;
		mAddEmptyAuto = f_add_empty_auto;
		mEmptySource = f_empty_source;
		mFixedCardFlag = rules.getFlag();

		mStartType = rules.getInt(1, 2);
		switch (mStartType) {
		case Pile.START_SIZE_COMMON:
			mStartSize = rules.getIntF(4, 13);
			mStartLastCard = 0;
			mStartCondition = null;
			break;

		case Pile.START_SIZE_CONDITION:
			mStartCondition = new CardOrder(game);
			mStartLastCard = rules.getInt(1, 2);
			mStartSize = 0;
			break;

		default:
			mStartSize = 0;
			mStartLastCard = 0;
			mStartCondition = null;
		}
		
		CloseRegion close_region = null;
		// Opening rules are read only when piles receive cards at the start, meaning a
		// condition-based start or a positive common size.
		if (mStartType > Pile.START_SIZE_COMMON || mStartSize > 0) {
			mStartOpen = rules.getInt(1, 3);
			// Every mode beyond START_ALL_OPEN reads an optional open condition, and only
			// START_COMMON_CLOSE_REGIONS also reads close-region data.
			if (mStartOpen > Pile.START_ALL_OPEN) {
				if (rules.getFlag())
					mOpenCondition = Condition.Load(game);
				else
					mOpenCondition = empty_condition;
				
				if (mStartOpen == Pile.START_COMMON_CLOSE_REGIONS)
					close_region = new CloseRegion(rules);
			} else
				mOpenCondition = empty_condition;
		} else {
			mStartOpen = Pile.START_ALL_OPEN;
			mOpenCondition = empty_condition;
		}
		
		mCloseRegion = close_region;

		if (rules.getFlag())
			mFinishCondition = Condition.Load(game);
		else
			mFinishCondition = empty_condition;

		mLayout = new CardsLayout(game.mSource);
		// Without this flag, landscape reuses the portrait layout object.
		if (rules.getFlag())
			mLandscapeLayout = new CardsLayout(game.mSource);
		else
			mLandscapeLayout = mLayout;

		mVisible = rules.getInt(1, 2);

		// Piles are created last, so every group field is already set when each Pile receives this
		// group.
		mPile = new Pile [count];
		for (int i = 0; i < count; i++)
		    mPile[i] = new Pile(i, this);
	}

	/**
	 * The group is always usable unless redeal is on and a round mask was read; then the bit for
	 * the current round decides. A mask of 0b101 enables rounds 0 and 2.
	 */
	boolean isEnableUse() {
		if (!mGame.mEnableRedeal)
			return true;
		if (!mRedealUsedFlag)
			return true;
		return (mRedealUsed & (1 << mGame.mRedealCurrent)) != 0;
	}

	void SetFixedCard() {
		if (mFixedCardFlag) {
			for (Pile pile : mPile)
				pile.SetFixedCard();
		}
	}

	/**
	 * Each edge comes from the layout and is clamped to the screen. Bounds are mirrored
	 * horizontally when needed, then split into lines. The method returns early without card data
	 * or piles.
	 */
	void Correct(int center_y,  int half_card_height) {
	    CardData cardData = mGame.getCardData();
	    if (cardData == null || mPile.length == 0)
	        return;

	    CardsLayout layout;
	    if (mGame.mScreenType == Game.SCREEN_LANDSCAPE)
	        layout = mLandscapeLayout;
	    else
	        layout = mLayout;

	    Rect screen = mGame.mScreen;

	    int sw = screen.width();
	    int sh = screen.height();
	    mBounds.top = layout.Top.getTop(screen.top, sh, cardData, mGame.ADDITION_OFFSET, center_y, half_card_height);
	    if (mBounds.top < screen.top)
	        mBounds.top = screen.top;

	    mBounds.left = layout.Left.getLeft(screen.left, sw, cardData, mGame.ADDITION_OFFSET);
	    if (mBounds.left < screen.left)
	        mBounds.left = screen.left;

	    mBounds.bottom = layout.Bottom.getBottom(screen.top, sh, cardData, mGame.ADDITION_OFFSET, center_y, half_card_height);
	    if (mBounds.bottom > screen.bottom)
	        mBounds.bottom = screen.bottom;

	    mBounds.right = layout.Right.getRight(screen.left, sw, cardData, mGame.ADDITION_OFFSET);
	    if (mBounds.right > screen.right)
	        mBounds.right = screen.right;

	    
	    if (mGame.isMirrorLayout()) {
	        // Reflects the rectangle within the screen: with screen left 0 and width 800, bounds
	        // 100..300 become 500..700.
	        int l = screen.left + (sw - mBounds.right);
	        int r = screen.left + (sw - mBounds.left);
	        mBounds.left = l;
	        mBounds.right = r;
	    }
	    
	    sw = mBounds.width();
	    sh = mBounds.height();

	    // count is the number of lines (columns or rows), the ceiling of piles over LineSize;
	    // LineSize ≤ 0 puts every pile on one line. With 10 piles and LineSize 4, count is 3, size
	    // is 4 and max is 2 piles in the last line.
	    int count = (layout.LineSize <= 0)? 1 :
	            (mPile.length + layout.LineSize - 1)/ layout.LineSize;

	    int size = layout.LineSize;
	    if (size <= 0)
	        size = mPile.length;

	    int max = mPile.length % size;

	    int pileIndex = 0;
	    if (layout.fCollumnLayout) {
	        int dx = sw / count;
	        int dy = sh / size;
	        // Centers the leftover height lost to integer division.
	        int top = ((sh % size) / 2);
	        int left;
	        int step;

	        // Mirrored columns start at the rightmost column and step left.
	        if (mGame.isMirrorLayout()) {
	            left = mBounds.left + dx * (count - 1);
	            step = -dx;
	        } else {
	            left = mBounds.left;
	            step = dx;
	        }

	        for (int i = 1; i < count; i++) {
	            int pos_y = mBounds.top + top;
	            for (int j = 0; (j < size) && (pileIndex < mPile.length); j++, pileIndex++) {
	                mPile[pileIndex].mBounds.set(left, pos_y, left + dx, pos_y + dy);
	                mPile[pileIndex].Correct();
	                pos_y += dy;
	            }
	            left += step;
	        }

	        // max 0 means the last column is full. A short last column with fOptimalLineSize takes
	        // the remaining width and spreads its height over just its own piles.
	        if (max > 0) {
	        	if (layout.fOptimalLineSize) {
		            dx = sw - dx * (count - 1);
		            dy = (sh - top) / max;
	        	}
	        } else
	            max = size;

	        int pos_y = mBounds.top + top;

	        for (int j = 0; (j < max) && (pileIndex < mPile.length); j++, pileIndex++) {
	            mPile[pileIndex].mBounds.set(left, pos_y, left + dx, pos_y + dy);
	            mPile[pileIndex].Correct();
	            pos_y += dy;
	        }
	    } else {
	        int dx = sw / size;
	        int dy = sh / count;

	        // Centers the leftover width lost to integer division.
	        int off = ((sw % size) / 2);
	        int left;
	        int top = mBounds.top;
	        int step;

	        if (mGame.isMirrorLayout()) {
	            left = mBounds.left + off + dx * (size - 1);
	            step = -dx;
	        } else {
	            left = mBounds.left + off;
	            step = dx;
	        }

	        for (int i = 1; i < count; i++) {
	            int pos_x = left;
	            for (int j = 0; (j < size) && (pileIndex < mPile.length); j++, pileIndex++) {
	                mPile[pileIndex].mBounds.set(pos_x, top, pos_x + dx, top + dy);
	                mPile[pileIndex].Correct();
	                pos_x += step;
	            }
	            top += dy;
	        }

	        // A short last row with fOptimalLineSize widens cells to fill the width and takes the
	        // remaining height; this row then runs left to right even when mirrored.
	        if ((max > 0) && layout.fOptimalLineSize) {
	            dx = (sw - off) / max;
	            dy = sh - dy * (count - 1);
	            left = mBounds.left + off;
	            step = dx;
	        }
	        
	        int pos_x = left;
	        for (int j = 0; (j < size) && (pileIndex < mPile.length); j++, pileIndex++) {
	            mPile[pileIndex].mBounds.set(pos_x, top, pos_x + dx, top + dy);
	            mPile[pileIndex].Correct();
	            pos_x += step;
	        }
	    }
	}

	int getPileMaxSize() {
		// The limit comes from the add condition evaluated on the first pile.
		return mAddCondition.getMaxSize(mPile[0]);
	}
	
    public int getCardLayout() {
		return ((mGame.mScreenType == Game.SCREEN_LANDSCAPE)?
				mLandscapeLayout.Layout : mLayout.Layout);
	}

	/**
	 * Below AUTOPLAY_ALL, only the smallest piles are tried, plus those one card larger for
	 * AUTOPLAY_TWO; sizes 3,5,4 with TWO give min 4, so piles of 3 and 4 are tried. The method
	 * stops at the first pile that makes a move.
	 */
	boolean Autoplay(MoveMemory moves, GameAction autoplay_action, boolean new_move) {
		int min = Integer.MAX_VALUE;
		if (mGame.getAutoplayType() < Game.AUTOPLAY_ALL) {
			for (Pile pile : mPile)
				if (pile.size() < min)
					min = pile.size();

			if (mGame.getAutoplayType() == Game.AUTOPLAY_TWO) 
				min++;
		}

		for (Pile pile : mPile)
			if (pile.size() <= min)
				if (pile.Autoplay(moves, !mGame.mUseCardLock, autoplay_action, new_move))
					return true;

		return false;
	}
}
