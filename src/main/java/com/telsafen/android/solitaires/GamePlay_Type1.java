/*
 * Play mode in which cards go to the trash by marking the top cards of piles. Each tap marks or
 * unmarks a pile's last card, and when the trash rule accepts the marked set, those cards move to
 * the trash as one recorded move. mMarkedPiles and mMarkedCount hold that selection and are shared
 * by tapping, hint display, reset and hint execution. AvailableMoves builds a list of single piles
 * and pile pairs that the rule accepts, marks the current entry, and lets the player step through
 * it. moveFirstAvailable trashes whichever entry is marked.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.select.BuildinGameInfo;

import java.io.IOException;
import java.util.Vector;

final public class GamePlay_Type1 extends GamePlay {
	/**
	 * One hint: a single pile, or a pair when mPile2 is non-null.
	 */
	private static final class AvailableMove {
		final Pile mPile1, mPile2;
		
		AvailableMove(Pile pile) {
			mPile1 = pile;
			mPile2 = null;
		}
		
		AvailableMove(Pile pile1, Pile pile2) {
			mPile1 = pile1;
			mPile2 = pile2;			
		}
	}
	
	private final Vector<AvailableMove> mAvailableMoves = new Vector<AvailableMove>();
	private final boolean mEnableShuffle;
	int mMarkedCount = 0;
	/**
	 * Capacity equals the trash rule's maximum number of cards; only the first mMarkedCount
	 * entries are valid.
	 */
	Pile[] mMarkedPiles;
	/**
	 * Index into mAvailableMoves of the hint currently marked.
	 */
	private int mCurrentAvailableMoves;  

	public GamePlay_Type1(GamePage game_page, BuildinGameInfo game_info) throws IOException {
		super(game_page, game_info);
				
		// Always false here, so isEnableShuffle defers to the base class.
		mEnableShuffle = false;
		mMarkedPiles = new Pile[mTrashRule.getMaxTrashCards()];
	}

	@Override
	boolean isEnableShuffle() {
		return mEnableShuffle ? isPossibleShuffle() : super.isEnableShuffle(); 
	}

	@Override
	void ResetSelection() {
		if(mMarkedCount > 0) {
			for(int i = 0; i < mMarkedCount; i++) {
				if(mMarkedPiles[i] != null) {
					// Only the last card of each marked pile carries the mark, so clearing it and
					// redrawing its rectangle is enough.
					Card card = mMarkedPiles[i].lastElement();
					if(card != null) {
						card.mMark = false;
						addRedrawRect(card.getRect());
					}			
				}
			}
			mMarkedCount = 0;
		}
	}

	@Override
	boolean isPenDownPile(Pile pile) {
		// Refuses piles that disallow this removal type, and refuses everything once the marked
		// array is full.
		if(!pile.isEnableType1Remove() || (mMarkedCount == mMarkedPiles.length)) 
			return false;
				
		if(mMarkedCount != 0) {
			for(int i = 0; i < mMarkedCount; i++) {
				// An already-marked pile is accepted so that a tap can unmark it.
				if(mMarkedPiles[i] == pile)
					return true;
			}
		
			// Writes the candidate into the slot past mMarkedCount without counting it, so the
			// rule tests the set with that pile added; the slot is overwritten on the next real
			// mark.
			mMarkedPiles[mMarkedCount] = pile;
			return mTrashRule.TestTrashPiles(mMarkedPiles, mMarkedCount + 1);
		}
		
		return true;
	}

	@Override
	boolean isPenDownPackOpen() {
		return false;
	}

	@Override
	void PenDownAction(int x, int y, Vector<Pile> pile_list) {
		// While a selection exists, a tap only extends or toggles it and ignores the pack.
		// Otherwise a pack tap clears the selection and opens pack cards before any hit pile is
		// marked.
		if((mMarkedCount > 0) && (pile_list.size() > 0))
			MarkLastCard(pile_list.firstElement());
		else {
			if(mPack.isBelong(x,y)) {
				ResetSelection();
				new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
			}
			if(pile_list.size() > 0)
				MarkLastCard(pile_list.firstElement());			
		} 
	}

	private void MarkLastCard(Pile card_pile) {
		playTakeSound();
		addRedrawRect(mScreen);
		
		int i;
		// A pile that is already marked is unmarked, and later entries shift down to keep the
		// array compact. Example: marked A, B, C and a tap on B leaves A, C with count 2.
		for(i = 0; i < mMarkedCount; i++) {
			if(mMarkedPiles[i] == card_pile) {
				card_pile.lastElement().mMark = false;
				for(i++; i < mMarkedCount; i++)
					mMarkedPiles[i - 1] = mMarkedPiles[i]; 
				mMarkedCount--;
				return;
			}
		}
		
		if((card_pile == null) || (card_pile.lastElement() == null))
			return;
		
		card_pile.lastElement().mMark = true;

		mMarkedPiles[mMarkedCount] = card_pile;
		mMarkedCount++;
		
		// On a match, each marked top card is unlocked, unmarked and trashed, and its pile is
		// corrected; all of them are recorded as one trash move.
		if(mTrashRule.TestTrashPiles(mMarkedPiles, mMarkedCount)) {
			for(i = 0; i < mMarkedCount; i++) {
				Card card = mMarkedPiles[i].removeLast();
				card.mLock = false;
				card.mMark = false;
				mTrash.add(card);
				mMarkedPiles[i].Correct();
			}
			mMoves.IncreaseMoveNumber();
			mMoves.addTrashMove(mMarkedPiles, mMarkedCount);
			mMarkedCount = 0;
			new ResumeMoveAction(true).run();
		}
		else 
			if(mMarkedCount == mMarkedPiles.length)
				mGamePage.postDelayed(resetSelection, 1000);
	}
	
	private Runnable resetSelection = new Runnable() {
		@Override
		public void run() {
			ResetSelection();
			mGamePage.invalidateGameView();			
		}	
	};

	@Override
	boolean isAvailablePileMove() {
		Pile[] piles = new Pile[2];
		// Tests each eligible pile alone, then pairs it with later piles only (k > i), so each
		// unordered pair is tried once.
		for(int i = 0; i < mPiles.length; i++) {
			if(mPiles[i].isEnableType1Remove()) {
				piles[0] = mPiles[i];					

				if(mTrashRule.TestTrashPiles(piles, 1)) 
					return true;

				for(int k = i + 1; k < mPiles.length; k++) {
					if(mPiles[k].isEnableType1Remove()) {
						piles[1] = mPiles[k];					

						if(mTrashRule.TestTrashPiles(piles, 2))	
							return true;
					}
				}
			}
		}
		
		return false;
	}

	@Override
	boolean AvailableMoves() {
		ResetSelection();
		mAvailableMoves.clear();
	    Pile[] piles = new Pile[2];

	    for(int i = 0; i < mPiles.length; i++) {
	    	if(mPiles[i].isEnableType1Remove()) {
				piles[0] = mPiles[i];					
	
				// Pairs are searched only when the pile does not qualify alone, so a pile that
				// qualifies alone never appears in a pair hint.
				if(mTrashRule.TestTrashPiles(piles, 1)) 
					mAvailableMoves.add(new AvailableMove(piles[0]));
				else
					for(int k = i + 1; k < mPiles.length; k++) {
                        if(mPiles[k].isEnableType1Remove()) {
                    		piles[1] = mPiles[k];					
	
                    		if(mTrashRule.TestTrashPiles(piles, 2))	
                        		mAvailableMoves.add(new AvailableMove(piles[0], piles[1]));
                        }
					}
	    	}
		}
	    
	    boolean result = false;
	    if(mAvailableMoves.size() > 0) {
	    	// The first hint is marked before the base class is told that hints are showing; with
	    	// no hints, the message is shown and false is returned.
	    	setCurrentAvailableMoves(0);
	    	
	    	result = super.AvailableMoves();
	    }
	    else
	    	NoAvailableMovesMessage();
	    
	    return result; 
	}
	
	private void setCurrentAvailableMoves(int number) {
		// Out-of-range indexes are ignored, so stepping past either end leaves the current hint
		// unchanged.
		if((number < 0) || (number >= mAvailableMoves.size()))
			return;
		
		ResetSelection();
		mCurrentAvailableMoves = number;
    	AvailableMove move = mAvailableMoves.get(number);

    	move.mPile1.lastElement().mMark = true;
    	// Hints are written straight into the marked-pile array, so moveFirstAvailable and
    	// ResetSelection act on them like a player's selection.
    	mMarkedPiles[0] = move.mPile1;
    	if(move.mPile2 != null) {
        	move.mPile2.lastElement().mMark = true;
        	mMarkedPiles[1] = move.mPile2;
        	mMarkedCount = 2;
    	}
    	else
    		mMarkedCount = 1;
	}

	@Override
	boolean hasNextAvailableMoves() {
		return (mCurrentAvailableMoves < mAvailableMoves.size() - 1);
	}

	@Override
	void NextAvailableMoves() {
		setCurrentAvailableMoves(mCurrentAvailableMoves + 1);
		updateAvailableMoves();
	}

	@Override
	boolean hasPreviousAvailableMoves() {
		return (mCurrentAvailableMoves > 0);
	}

	@Override
	void PreviousAvailableMoves() {
		setCurrentAvailableMoves(mCurrentAvailableMoves - 1);
		updateAvailableMoves();
	}

	@Override
	void AvailableMovesFinish() {
		ResetSelection();
		mAvailableMoves.clear();
		super.AvailableMovesFinish();
	}
	
	@Override
	void moveFirstAvailable() {	    	
		// Executes the hint currently shown, not necessarily entry 0, using the marked piles; the
		// selection is kept, not reset, because those marks are what gets trashed.
		if(mCurrentAvailableMoves < 0 || mCurrentAvailableMoves >= mAvailableMoves.size())
			return;

		mAvailableMoves.clear();
		super.AvailableMovesFinish();

		for(int i = 0; i < mMarkedCount; i++) {
			Card card = mMarkedPiles[i].removeLast();
			card.mLock = false;
			card.mMark = false;
			mTrash.add(card);
			mMarkedPiles[i].Correct();
		}
		mMoves.IncreaseMoveNumber();
		mMoves.addTrashMove(mMarkedPiles, mMarkedCount);
		mMarkedCount = 0;
		new ResumeMoveAction(true).run();
	}
}
