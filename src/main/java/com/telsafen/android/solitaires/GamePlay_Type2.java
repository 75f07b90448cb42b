/*
 * Play mode in which a tap sends a pile's last card straight to the first foundation pile that
 * accepts it. findAvailableMoves runs either as a test, returning at the first possible move to a
 * foundation, or in marking mode, where it marks candidate cards and keeps searching. It handles
 * four removal types, each defining which cards or runs of a source pile may leave it. Hints are
 * shown all at once with no stepping between them, and AvailableMovesFinish clears every mark.
 */
package com.telsafen.android.solitaires;

import com.telsafen.android.select.BuildinGameInfo;

import java.io.IOException;
import java.util.Vector;

final public class GamePlay_Type2 extends GamePlay {
	/**
	 * Always false here, so isEnableShuffle defers to the base class.
	 */
	private final boolean mEnableShuffle;
	
	public GamePlay_Type2(GamePage game_page, BuildinGameInfo game_info) throws IOException {
		super(game_page, game_info);
		mEnableShuffle = false;
	}

	@Override
	boolean isEnableShuffle() {
		return mEnableShuffle ? isPossibleShuffle() : super.isEnableShuffle(); 
	}

	@Override
	boolean isPenDownPile(Pile from_pile) {
		// Foundation piles are never a source, and the pile's last card must be removable on its
		// own.
		if(from_pile.mOwner.mFoundation || !from_pile.isEnableRemove(from_pile.size() - 1, 1))
			return false;

		for(PileGroup group : mGroup) {		
			if(group.mFoundation) 
				for(Pile pile : group.mPile) {
			    	if(pile.isEnableAdd(from_pile, 1, from_pile.lastElement()))
			    		return true;
				}
		}
   	   
		return false;
	}

	@Override
	boolean isPenDownPackOpen() {
		return true;
	}

	@Override
	void PenDownAction(int x, int y, Vector<Pile> pile_list) {
		if(pile_list.size() <= 0)
			return;				
	
		Pile from_pile = pile_list.firstElement();
		int from_number = from_pile.size() - 1;
		
		for(PileGroup group : mGroup) {		
			if(group.mFoundation) 
				for(Pile pile : group.mPile) {
		    		if(pile.isEnableAdd(from_pile, 1, from_pile.lastElement())) {
		    			// The first accepting foundation pile, in group order, receives the card.
		    			MoveCardAndSave(from_pile, from_number, pile, true, new ResumeMoveAction(false));
		    			return;
		    		}
				}
		}	
	}

	@Override
	boolean isAvailablePileMove() {
		return findAvailableMoves(false);
	}

	/**
	 * With f_set false, returns true at the first move found. With f_set true, it clears the
	 * selection, marks cards and reports whether any were marked.
	 */
	private boolean findAvailableMoves(boolean f_set) {
		boolean f_result = false;
		
		if(f_set)
			ResetSelection();		

		for(PileGroup src_group : mGroup) {
			// Groups whose remove type is at or below REMOVE_DISABLE are skipped.
			if(src_group.mRemoveType <= Pile.REMOVE_DISABLE)
				continue;

			for(Pile src_pile : src_group.mPile) {
				if(src_pile.size() <= 0)
					continue;
				
				// Once a card is marked, stop searching this source pile
				remove_switch:
				switch(src_group.mRemoveType) {
				case Pile.REMOVE_LAST_ONLY:
					if(src_pile.isEnableRemove(src_pile.size() - 1, 1)) {
                		
						for(PileGroup dst_group : mGroup) {
							// Only foundation groups that accept additions are destinations.
							if((!dst_group.mFoundation) || (dst_group.mAddType <= Pile.ADD_DISABLE))
								continue;
							
							for(Pile dst_pile : dst_group.mPile) {
								if(src_pile == dst_pile)
									continue;

								if(dst_pile.isEnableAdd(src_pile, 1, src_pile.lastElement())) {
									if(f_set) {
										src_pile.lastElement().mMark = true;
										f_result = true;
										break remove_switch;
									}
									else
										return true;
								}
							}
						}
					}
					break;
				case Pile.REMOVE_ANY_ONE:
					Card card = src_pile.lastElement();
					// Walks down from the top card, testing each card alone; card steps through
					// prev in step with j. break dst_search leaves only the destination loop, so
					// lower cards of the same pile can be marked as well.
					for(int j = src_pile.size() - 1; j >= 0; j--) {
						if(src_pile.isEnableRemove(j, 1)) {
							dst_search:
							for(PileGroup dst_group : mGroup) {
								if((!dst_group.mFoundation) || (dst_group.mAddType <= Pile.ADD_DISABLE))
									continue;
								
								for(Pile dst_pile : dst_group.mPile) {
									if(src_pile == dst_pile)
										continue;

									if(dst_pile.isEnableAdd(src_pile, 1, card)) {
										if(f_set) {
											card.mMark = true;
											f_result = true;
											break dst_search;
										}
										else
											return true;
									}
								}
							}
						}
						card = card.prev;
					}
					break;
				case Pile.REMOVE_ONE_OR_SERIES:
					card = src_pile.lastElement();
					// j is the length of a run ending at the top card; for example, j = 3 tests
					// the run starting at index size - 3. The loop stops at the first length that
					// cannot be removed, and card tracks the run's bottom card.
					for(int j = 1; j <= src_pile.size(); j++) {
						if(src_pile.isEnableRemove(src_pile.size() - j, j)) {
							dst_search:
							for(PileGroup dst_group : mGroup) {
								if((!dst_group.mFoundation) || (dst_group.mAddType <= Pile.ADD_DISABLE))
									continue;								
								for(Pile dst_pile : dst_group.mPile) {
									if(src_pile == dst_pile)
										continue;

									if(dst_pile.isEnableAdd(src_pile, j, card)) {
										if(f_set) {
											card.mMark = true;
											f_result = true;
											break dst_search;
										}
										else
											return true;
									}
								}
							}
						}
						else
							break;
						
						card = card.prev;
					}
					break;
				case Pile.REMOVE_SERIES_ONLY:
					// Only a run of exactly mRemoveSeriesSize cards from the top is tried.
					// Example: a series size of 13 on a 15-card pile gives number 2, so the card
					// at index 2 is the one offered.
					if((src_pile.size() >= src_group.mRemoveSeriesSize)) {
						int number = src_pile.size() - src_group.mRemoveSeriesSize;
						if(src_pile.isEnableRemove(number, src_group.mRemoveSeriesSize)) {
                    		card = src_pile.getCard(number);
							for(PileGroup dst_group : mGroup) {
								if((!dst_group.mFoundation) || (dst_group.mAddType <= Pile.ADD_DISABLE))
									continue;								
								for(Pile dst_pile : dst_group.mPile) {
									if(src_pile == dst_pile)
										continue;

									if(dst_pile.isEnableAdd(src_pile, src_group.mRemoveSeriesSize, card)) {
										if(f_set) {
											card.mMark = true;
											f_result = true;
											break remove_switch;
										}
										else
											return true;
									}
								}
							}                		
                		}
					}
					break;
				}
			}
		}
	
		return f_result; 		
	}

	@Override
	boolean AvailableMoves() {
		if(findAvailableMoves(true))
			super.AvailableMoves();
		else
			NoAvailableMovesMessage();
	    // Returns false whether or not any hints were found.
	    return false; 
	}
	
	@Override
	void AvailableMovesFinish() {
		// Marks can sit on any card of a pile, not only the last one, so every card is cleared.
		for(Pile pile : mPiles) {
			if(pile.size() > 0)
				for(Card card : pile)
					card.mMark = false;
		}
		super.AvailableMovesFinish();
	}
	
	@Override
	boolean hasNextAvailableMoves() {
		// This mode has no hint stepping, and the matching methods below do nothing.
		return false;
	}

	@Override
	void NextAvailableMoves() {
	}

	@Override
	boolean hasPreviousAvailableMoves() {
		return false;
	}

	@Override
	void PreviousAvailableMoves() {
	}
	
	@Override
	void moveFirstAvailable() {
	}
}
