/*
 * Keeps an undo/redo history of solitaire moves as variable-length byte records in one growable
 * buffer, plus up to fifteen bookmarks by move number. Each user move begins with a move-number
 * marker record, followed by the card operations it caused. The add methods append records and
 * discard any redo tail. The nested actions walk records backward to undo or forward to redo,
 * either through the game's MoveCard and MoveCards, which are handed the action itself, or
 * directly via fastRun. The history is written to a BitStack or data stream and read back in the
 * same field order, and getDemo re-encodes the applied moves into a compact bit form.
 */
package com.telsafen.android.solitaires;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class MoveMemory {	
	/**
	 * Record types stored in each record's first byte; a MT_MOVE_NUMBER_INCREMENT record opens
	 * every user move, and undo and redo stop at it.
	 */
	private static final byte MT_MOVE_NUMBER_INCREMENT = 0;
	private static final byte MT_MOVE_ONE              = 1;
	private static final byte MT_MOVE_SERIES           = 2;
	private static final byte MT_MOVE_FROM_PACK        = 3;
	private static final byte MT_MOVE_TO_PACK          = 4;
	private static final byte MT_TRASH                 = 5;
	private static final byte MT_OPEN                  = 6;
	private static final byte MT_ROUND                 = 7;

	private static final int PAGE_SIZE = 4096;

	private final GamePlay mGame;
	/**
	 * Records packed back to back from index 0: undo records first, then any redo records. Starts
	 * at four pages, 16384 bytes.
	 */
	private byte[] mData = new byte[PAGE_SIZE * 4];	
	/**
	 * Start of the newest undo record; meaningful only while mUndoCount is above zero, otherwise
	 * records begin at 0.
	 */
	private int mDataPos;

	/**
	 * Move numbers to return to, in increasing order because setBookmark appends the current
	 * number and undoFinish drops any above it. The 15 entries let the count fit the 4 bits Store
	 * writes.
	 */
	private int[] mBookmark = new int[15]; 
	private int mBookmarkCount;
	
	/**
	 * Number of move markers currently applied; raised by IncreaseMoveNumber, lowered once per
	 * undone move.
	 */
	private int mMoveNumber;
	/**
	 * Records after mDataPos that can be replayed, and records up to and including it that can be
	 * undone.
	 */
	private int mRedoCount;
	private int mUndoCount;

	MoveMemory(GamePlay game) {
		mGame = game;
		mBookmarkCount = 0;
		mMoveNumber = 0;
		mRedoCount = 0;
		mUndoCount = 0;
		mDataPos = 0;
	}

	/**
	 * Drops all history without clearing bytes, since the counts decide what is valid; the toolbar
	 * is refreshed because undo, redo and bookmark availability may all change.
	 */
	final void Reset() {
		mDataPos = 0;
		mBookmarkCount = 0;
		mMoveNumber = 0;
		mRedoCount = 0;
		mUndoCount = 0;
		mGame.updateToolbar();
	}

	final boolean isUndoAvailable() {
		return mUndoCount > 0;
	}

	final boolean isRedoAvailable() {
		return mRedoCount > 0;
	}
	
	/**
	 * Grows the buffer by one page, retrying once after a collection; returns false and keeps the
	 * old buffer when both attempts fail.
	 */
	private final boolean IncreaseDataBuffer() {		
		byte[] new_data;
		
		try {
			new_data = new byte[mData.length + PAGE_SIZE];
		} catch (OutOfMemoryError e) {
			System.gc();
			try {
				new_data = new byte[mData.length + PAGE_SIZE];
			} catch (OutOfMemoryError e2) {
				e2.printStackTrace();
				return false;
			}			
		}
		
		System.arraycopy(mData, 0, new_data, 0, mData.length);
		mData = new_data; 		
		return true;
	}

	// Each record: type byte, then a byte holding the previous record's extra
	// data size (high nibble) and this record's extra data size (low nibble).
	private final void addUndoMove(byte type, int add_data_size) {
		try {
			// The toolbar needs a refresh only when undo first becomes available or an existing
			// redo list is discarded.
			boolean f_update_toolbar = (mUndoCount == 0) || (mRedoCount > 0);
			
			// Extra-data size of the current top record, needed both to skip past it and to store
			// in the new record's high nibble so undo can step back.
			int current_add_data =  mUndoCount > 0 ? (mData[mDataPos + 1] & 0x0F) : 0;
			// The new record ends at mDataPos + current + 2 + 2 + add; e.g. mDataPos 100, current
			// 3, add 3 puts its last byte at 109, so the length must exceed 110. If growing fails,
			// the history restarts at 0.
			if ((mDataPos + 4 + current_add_data + add_data_size >= mData.length) && !IncreaseDataBuffer()) {
				mRedoCount = 0;
				mUndoCount = 0;
				mBookmarkCount = 0;
				f_update_toolbar = true;
			}

			// With no undo records the new one goes at 0, overwriting any redo records; otherwise
			// it goes right after the current record.
			if (mUndoCount == 0)
				mDataPos = 0;
			else 
				mDataPos += current_add_data + 2;	
			
			mData[mDataPos] = type;
			// Both sizes share one byte, so add_data_size must be within 0..15. Callers write the
			// extra bytes at mDataPos + 2 after this returns.
			mData[mDataPos + 1] = (byte)(current_add_data << 4 | add_data_size);
			mUndoCount++;
			mRedoCount = 0;
			
			mGame.CorrectAndRedrawIfNeed();			
			if (f_update_toolbar)
				mGame.updateToolbar();
			
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			// On an out-of-range index, the history restarts with this record alone at 0; its
			// previous-size nibble is 0 because nothing precedes it.
			mDataPos = 0;
			mData[0] = type;
			mData[1] = (byte) add_data_size;
			mUndoCount = 1;
			mRedoCount = 0;

			mGame.CorrectAndRedrawIfNeed();			
			mGame.updateToolbar();
		}
	}

	/**
	 * Position of the pile in mGame.mPiles, stored in one byte that readers use directly as a
	 * signed index, so this works for positions up to 127. An unknown pile yields 0.
	 */
	private final byte getPileNumber(Pile pile) {
		Pile[] piles = mGame.mPiles;
		for (int i = 0; i < piles.length; i++) 
			if (piles[i] == pile)
				return (byte)i;
		return 0;
	}

	/**
	 * The marker record is where Undo stops and what Redo steps over first.
	 */
	final void IncreaseMoveNumber() {
		mMoveNumber++;
		addUndoMove(MT_MOVE_NUMBER_INCREMENT, 0);
	}
	
	/**
	 * A null from_pile means the card came from the pack, so only the target is kept; a null
	 * to_pile means it went to the pack. Otherwise number is the card's index in from_pile, used
	 * by undo to insert it back there and by redo to remove it.
	 */
	final void addOneCardMove(Pile from_pile, int number, Pile to_pile) {
		if (from_pile == null) {
			addUndoMove(MT_MOVE_FROM_PACK, 1);
			mData[mDataPos + 2] = getPileNumber(to_pile);
		} else if (to_pile == null)
			addCardsToPack(from_pile, 1);			
		else { 
			addUndoMove(MT_MOVE_ONE, 3);
			mData[mDataPos + 2] = (byte)number;
			mData[mDataPos + 3] = getPileNumber(from_pile);
			mData[mDataPos + 4] = getPileNumber(to_pile);
		}
	}

	/**
	 * Records count cards taken off the end of from_pile; a null target turns this into a pack
	 * move.
	 */
	final void addSeriesCardMove(Pile from_pile, Pile to_pile, int count) {
		if (to_pile == null) 
			addCardsToPack(from_pile, count);			
		else { 
			addUndoMove(MT_MOVE_SERIES, 3);
			mData[mDataPos + 2] = (byte)count;
			mData[mDataPos + 3] = getPileNumber(from_pile);
			mData[mDataPos + 4] = getPileNumber(to_pile);
		}
	}

	final void addCardsToPack(Pile from_pile, int count) {
		addUndoMove(MT_MOVE_TO_PACK, 2);
		mData[mDataPos + 2] = (byte)count;
		mData[mDataPos + 3] = getPileNumber(from_pile);
	}
	
	/**
	 * Extra data is the count plus one pile byte per card, so count must stay at or below 14 to
	 * fit the 4-bit size.
	 */
	final void addTrashMove(Pile[] piles, int count) {
		addUndoMove(MT_TRASH, 1 + count);
		mData[mDataPos + 2] = (byte)count;
		for (int i = 0; i < count; i++)
			mData[mDataPos + 3 + i] = getPileNumber(piles[i]);
	}
	
	/**
	 * Undo closes the top card of this pile again; redo opens it.
	 */
	final void addOpenCard(Pile pile) {
		addUndoMove(MT_OPEN, 1);
		mData[mDataPos + 2] = getPileNumber(pile);		
	}

	final void addRoundIncrease() {
		addUndoMove(MT_ROUND, 0);
	}
	
	/**
	 * Field order must match Load(BitStack).
	 */
	final boolean Store(BitStack stack) {
		try {
			int size;
			stack.add(mMoveNumber, 16, 24);
			stack.add(mUndoCount, 16, 24);
			stack.add(mRedoCount, 16, 24);
			stack.add(mDataPos, 16, 24);

			// Bytes in use: start at the first redo record, then advance past each redo record.
			// E.g. an undo record at 0 with 3 extra bytes gives 5; one redo record with none then
			// gives 7. With no undo records, the walk starts at 0, where redo records begin.
			size = (mUndoCount > 0) ? mDataPos + (mData[mDataPos + 1] & 0x0F) + 2 : 0;
			for (int i = 0; i < mRedoCount; i++)
				size += (mData[size + 1] & 0x0F) + 2;
		
			stack.add(size, 16, 24);
			for (int i = 0; i < size; i++) 
				stack.add(mData[i], 8);		

			stack.add(mBookmarkCount, 4);
			for (int i = 0; i < mBookmarkCount; i++) 
				stack.add(mBookmark[i], 16);

			return true;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Writes the whole buffer, including bytes past the last record, prefixed by its length so
	 * Load can size the array.
	 */
	final void Store(DataOutputStream stream) throws IOException {
		stream.writeInt(mMoveNumber);
		stream.writeInt(mUndoCount);
		stream.writeInt(mRedoCount);
		stream.writeInt(mDataPos);
		stream.writeInt(mData.length);
		stream.write(mData);
		
		stream.writeInt(mBookmarkCount);
		for (int i = 0; i < mBookmarkCount; i++) 
			stream.writeInt(mBookmark[i]);
		}

	final void Load(DataInputStream stream) throws IOException {
		mMoveNumber = stream.readInt();
		mUndoCount = stream.readInt();
		mRedoCount = stream.readInt();
		mDataPos = stream.readInt();
		
		int data_size = stream.readInt();
		// The buffer only grows; a smaller saved buffer is read into the start of the existing
		// one.
		if (data_size > mData.length)
			mData = new byte[data_size];
		stream.read(mData, 0, data_size);
	
		mBookmarkCount = stream.readInt();
		// Reading stops at the array length, so a larger saved count cannot overrun mBookmark.
		for (int i = 0; (i < mBookmarkCount) && (i < mBookmark.length); i++) 
			mBookmark[i] = stream.readInt();			
	}

	final void Load(BitStack stack) {
		mMoveNumber = stack.getInt(16, 24);
		mUndoCount = stack.getInt(16, 24);
		mRedoCount = stack.getInt(16, 24);

		mDataPos = stack.getInt(16, 24);
		int size = stack.getInt(16, 24);		
		if (size > mData.length) {
			// Rounds up to whole pages, e.g. 20000 bytes gives 5 pages, 20480.
			int max_size = ((size + PAGE_SIZE - 1) / PAGE_SIZE) * PAGE_SIZE;
			mData = new byte[max_size];
		}
				
		for (int i = 0; i < size; i++) 
			mData[i] = (byte)stack.getInt(8);

		mBookmarkCount = stack.getInt(4);
		for (int i = 0; i < mBookmarkCount; i++) 
			mBookmark[i] = stack.getInt(16);			
	}
	
	/**
	 * Undoes back to and including the latest move marker.
	 */
	final void Undo() {
		if (mUndoCount > 0)
			new UndoAction(null).run();		
	}

	void Redo() {
		if (mRedoCount > 0)
			new RedoAction().start();		
	}

	/**
	 * A repeat at the same move is ignored, and when the list is full the oldest bookmark is
	 * shifted out. Only the first bookmark changes availability, so only then is the toolbar
	 * refreshed.
	 */
	final void setBookmark() {
		if ((mBookmarkCount > 0) && (mBookmark[mBookmarkCount - 1] == mMoveNumber))
			return;		
		
		if (mBookmarkCount == mBookmark.length) {
			for (int i = 1; i < mBookmarkCount; i++) 
				mBookmark[i - 1] = mBookmark[i];
			mBookmarkCount--;
		}
		
		mBookmark[mBookmarkCount] = mMoveNumber;
		mBookmarkCount++;
		if (mBookmarkCount == 1) {
			mGame.updateToolbar();
		}
	}
	
	final void backToBookmark() {		
		mGame.ResetSelection();
		// A bookmark at the current move is already reached, so it is dropped and the previous one
		// becomes the target.
		if ((mBookmarkCount > 0) && (mBookmark[mBookmarkCount - 1] == mMoveNumber)) 
			mBookmarkCount--;		
		if (mBookmarkCount > 0)
			new BackToBookmarkAction().run();		
	}

	final boolean isBookmarkAvailable() {
		return mBookmarkCount > 0;
	}
	
	/**
	 * Tells whether the proposed move would reverse the latest recorded card move, looking past
	 * trailing open-card records.
	 */
	final boolean isUndoMove(Pile from_pile, int number, int count, Pile to_pile) {

		try {
			Pile[] piles = mGame.mPiles;
			byte[] data = mData;
			int pos = mDataPos;
			int undo_count = mUndoCount;
			
			while ((undo_count > 0) && (data[pos] == MT_OPEN)) {				
				// Steps back by the previous record's size from the high nibble.
				pos -= 2 + ((data[pos + 1] >> 4) & 0x0F);
				undo_count--;
			} 
		
			if (undo_count > 0)
				switch (data[pos]) {
				// The move undoes the last one when it takes the moved cards back where they came
				// from.
				case MT_MOVE_ONE:
					// For one card, the target's size must equal the stored source index, so the
					// card would land at its old place, and the piles must be swapped relative to
					// the record.
					if ((count == 1) && 
						(to_pile.size() == data[pos + 2]) &&
						 (from_pile == piles[data[pos + 4]]) &&
						  (to_pile == piles[data[pos + 3]]))
						return true;
					break;

				case MT_MOVE_SERIES:
					if ((count == data[pos + 2]) && 
						 (from_pile == piles[data[pos + 4]]) &&
						  (to_pile == piles[data[pos + 3]]))
						return true;
					break;
				}
		} catch (Exception e) {
			// Any failure, such as a null pile, counts as not an undo.
			e.printStackTrace();
			
		}
		return false;
	}

	/**
	 * Walks the undo records from 0 forward, reading type and low-nibble size, then pointing pos
	 * at the extra data. Card moves and trash start with a false bit; other entries start with a
	 * true bit and a 2-bit kind: 1 for pack moves, 0 for opening a card.
	 */
	public void getDemo(BitStack stack, boolean card_series, boolean store_number) {		
		int pos = 0;
		byte[] data = mData;
		int undo_count = mUndoCount;
		boolean pack_move = false;

		for (int i = 0; i < undo_count; i++) {
			int type = data[pos++];
			int byte_count = data[pos++] & 0x0F;
							
			switch (type) {
			case MT_MOVE_NUMBER_INCREMENT: {			
				// All pack records of one move collapse into a single entry, written when the next
				// move's marker is reached.
				if (pack_move) {
					stack.add(true);
					stack.add(1, 2);
				}				
				pack_move = false;
				} break;

			case MT_TRASH: {		
				stack.add(false);
				// Count is stored minus one, e.g. 3 trashed cards write 2.
				int count = (data[pos] & 0xFF) - 1;
				stack.add(count, 4, 8);					
				for (int k = 1; k <= count + 1; k++)
					addPileToDemo(stack, data[pos + k]);
				} break;
					
			case MT_MOVE_ONE:
			case MT_MOVE_SERIES: {	
				stack.add(false);				
				addPileToDemo(stack, data[pos + 1]);
				addPileToDemo(stack, data[pos + 2]);
				if (type == MT_MOVE_SERIES) {
					// Counts below 16 use a 5-bit field; larger ones get a true bit and 9 bits.
					// E.g. 4 cards write 3 in 5 bits, and 20 cards write true then 19.
					int count = (data[pos] & 0xFF) - 1;
					if (count < 16) 
						stack.add(count, 5);
					else {
						stack.add(true);
						stack.add(count, 9);
					}					
				} else {
					if (card_series) 
						stack.add(0, 5);  
					if (store_number) {
						// The source index uses the same escape as counts, without the minus one.
						int number = data[pos] & 0xFF;
						if (number < 16)
							stack.add(number, 5);  
						else {
							stack.add(true);
							stack.add(number, 9);
						}
					}
				}
				} break;			
				
			case MT_MOVE_TO_PACK:
			case MT_MOVE_FROM_PACK:
				pack_move = true;
				break;
				
			case MT_OPEN:
				stack.add(true);
				stack.add(0, 2);
				addPileToDemo(stack, data[pos]);
				break;
			}

			pos += byte_count;
		}
	}

	/**
	 * The group index is written only when there is more than one group, and the pile number only
	 * when the owner uses number bits.
	 */
	private void addPileToDemo(BitStack stack, int pile_number) {
		Pile pile = mGame.mPiles[pile_number];
		if (mGame.mGroup.length > 1)
			stack.add(pile.mOwner.mIndex, mGame.mIndexSize);
		if (pile.mOwner.mNumberSize > 0)
			stack.add(pile.mNumber, pile.mOwner.mNumberSize);	
	}
	
	/**
	 * Undoes records back to the last move marker, then pops the marker in undoFinish and chains
	 * to mNextAction when one is set.
	 */
	private class UndoAction implements GameAction  {
		private final GameAction mNextAction;

		UndoAction(GameAction next_action) {
			mGame.ResetSelection();
			mNextAction = next_action;
		}

		private void undoFinish(boolean fast) {

			if (mUndoCount > 0) {
				// Pops the marker record the loop stopped at.
				mDataPos -= 2 + ((mData[mDataPos + 1] >> 4) & 0x0F);
				mUndoCount--;
				mRedoCount++;
			}
			// Decremented even when no record is left, so bookmark loops always end.
			mMoveNumber--;
			
			// Bookmarks past the new move number can't be reached any more; e.g. bookmarks 3 and 7
			// with move 6 leave only 3.
			if (mBookmarkCount > 0) 
				while ((mBookmarkCount > 0) && 
					   (mBookmark[mBookmarkCount - 1] > mMoveNumber))
					mBookmarkCount--;			
			
			mGame.updateToolbar();
			if (mNextAction != null) {
				if (!fast)
					mNextAction.run();
				else mNextAction.fastRun();
			}			
		}

		/**
		 * Applies records straight to the piles, marking the game for correction, and redraws the
		 * whole screen once at the end.
		 */
		public void fastRun() {
			Pile[] piles = mGame.mPiles;
			byte[] data = mData;
			
			while ((mUndoCount > 0) && (data[mDataPos] != MT_MOVE_NUMBER_INCREMENT)) {
				int pos = mDataPos;			
				// Counters move before the record is applied, so it becomes a redo record.
				mDataPos -= 2 + ((data[pos + 1] >> 4) & 0x0F);
				mUndoCount--;
				mRedoCount++;

				Pile from_pile, to_pile;
				switch (data[pos]) {
				case MT_MOVE_NUMBER_INCREMENT:
					break;
					
				case MT_MOVE_ONE: {
					int number = data[pos + 2];
					from_pile = piles[data[pos + 3]];
					to_pile = piles[data[pos + 4]];
					from_pile.insert(to_pile.removeLast(), number);
					mGame.mNeedCorrect = true;
					} break;

				case MT_MOVE_SERIES: {
					int count = mData[pos + 2];
					from_pile = piles[data[pos + 3]];
					to_pile = piles[data[pos + 4]];
					from_pile.add(to_pile.removeLast(count));
					mGame.mNeedCorrect = true;
					} break;
					
				case MT_MOVE_TO_PACK: {
					Card card;
					int count = data[pos + 2];
					from_pile = piles[data[pos + 3]];			
					for (int i = 0; i < count; i++) {
						card = mGame.mPack.mWorkPack.removeLast();
						card.mOpen = true;
						from_pile.add(card);
					}
					mGame.mNeedCorrect = true;
					} break;

				case MT_MOVE_FROM_PACK: {
					to_pile = piles[data[pos + 2]];			
					Card card = to_pile.removeLast();
					card.mOpen = false;
					mGame.mPack.mWorkPack.add(card);
					mGame.mNeedCorrect = true;
					} break;
					
				case MT_TRASH: {
					Card card;
					int count = data[pos + 2];
					// Reverse order: the last card trashed lies on top of the trash and belongs to
					// the last pile recorded.
					for (int i = count - 1; i >= 0; i--) {
						to_pile = piles[data[pos + 3 + i]];
						card = mGame.mTrash.removeLast();
						to_pile.add(card);
						mGame.mNeedCorrect = true;
					}
					} break;

				case MT_OPEN: 
					piles[data[pos + 2]].lastElement().mOpen = false;
					break;					

				case MT_ROUND: 
					mGame.mPack.increaseCurrentRound();
					break;					
				}			
			}
			
			mGame.addRedrawRect(mGame.mScreen);
			undoFinish(true);			
		}
		
		/**
		 * Card and pack moves go to the game with this action, and the method returns at once. The
		 * walk and undoFinish continue only when run is called again, which works because mDataPos
		 * and the counters already point at the next record.
		 */
		public void run() {	
			Pile[] piles = mGame.mPiles;
			byte[] data = mData;
			
			while ((mUndoCount > 0) && (data[mDataPos] != MT_MOVE_NUMBER_INCREMENT)) {
				int pos = mDataPos;			
				mDataPos -= 2 + ((data[pos + 1] >> 4) & 0x0F);
				mUndoCount--;
				mRedoCount++;

				Pile from_pile, to_pile;
				switch (data[pos]) {
				case MT_MOVE_NUMBER_INCREMENT:
					break;
					
				case MT_MOVE_ONE: {
					int number = data[pos + 2];
					from_pile = piles[data[pos + 3]];
					to_pile = piles[data[pos + 4]];
					mGame.MoveCard(to_pile, 
								   to_pile != null ? to_pile.size() - 1 : 1,  
								   from_pile, number, true, this);
					return;
					}

				case MT_MOVE_SERIES: {
					int count = mData[pos + 2];
					from_pile = piles[data[pos + 3]];
					to_pile = piles[data[pos + 4]];
					mGame.MoveCards(to_pile, from_pile, count, this);
					return;
					}
					
				case MT_MOVE_TO_PACK: {
					int count = data[pos + 2];
					from_pile = piles[data[pos + 3]];			
					mGame.MoveCards(null, from_pile, count, this);
					return;
					}

				case MT_MOVE_FROM_PACK: {
					to_pile = piles[data[pos + 2]];			
					mGame.MoveCard(to_pile, to_pile.size() - 1, null, 1, false, this);
					return;
					}
					
				// Trash records are restored inline, and the loop goes on to the next record.
				case MT_TRASH: {
					Card card;
					int count = data[pos + 2];
					for (int i = count - 1; i >= 0; i--) {
						to_pile = piles[data[pos + 3 + i]];
						card = mGame.mTrash.removeLast();
						to_pile.add(card);
						to_pile.Correct();
						mGame.addRedrawRect(to_pile.mCardBounds);						
					} 
					}
					break;

				case MT_OPEN: {
					Pile pile = piles[data[pos + 2]];
					piles[data[pos + 2]].lastElement().mOpen = false;
					mGame.addRedrawRect(pile.lastElement().getRect());
					} break;					

				case MT_ROUND: 
					mGame.mPack.increaseCurrentRound();
					break;					
				}
			}			
			
			undoFinish(false);
		}
	}

	/**
	 * Replays redo records forward until the next move marker; start first steps over the marker
	 * of the move being redone.
	 */
	private class RedoAction implements GameAction {
		void start() {
			mGame.ResetSelection();
			// The first redo record sits right after the current one, or at 0 with no undo
			// records.
			int next_pos = (mUndoCount > 0) ? 
			        mDataPos + (mData[mDataPos + 1] & 0x0F) + 2 : 
				    0;	
			// Taking the marker counts the move as done again.
			if (mData[next_pos] == MT_MOVE_NUMBER_INCREMENT) { 
				mDataPos = next_pos;
				mMoveNumber++;
				mUndoCount++;
				mRedoCount--;
			}
			
			run();
		}
		
		private void redoFinish(boolean fast) {
			mGame.updateToolbar();
		}
		
		public void fastRun() {
			Pile[] piles = mGame.mPiles;
			
			int next_pos = (mUndoCount > 0) ? 
			        2 + mDataPos + (mData[mDataPos + 1] & 0x0F) : 
				    0; 

			// Stops at the next move's marker, leaving it for the next Redo.
			while ((mRedoCount > 0) && (mData[next_pos] != MT_MOVE_NUMBER_INCREMENT)) {			
				mDataPos = next_pos;
				mUndoCount++;
				mRedoCount--;
			
				Pile from_pile, to_pile;
				switch (mData[mDataPos]) {	
				case MT_MOVE_SERIES: {
					int count = mData[mDataPos + 2];
					from_pile = piles[mData[mDataPos + 3]];
					to_pile = piles[mData[mDataPos + 4]];
					to_pile.add(from_pile.removeLast(count));
					mGame.mNeedCorrect = true;
					} break;

				case MT_MOVE_ONE: {
					int number = mData[mDataPos + 2];
					from_pile = piles[mData[mDataPos + 3]];
					to_pile = piles[mData[mDataPos + 4]];
					to_pile.add(from_pile.remove(number));
					mGame.mNeedCorrect = true;
					} break;
					
				case MT_MOVE_TO_PACK: {
					Card card;
					int count = mData[mDataPos + 2];
					from_pile = piles[mData[mDataPos + 3]];			
					for (int i = 0; i < count; i++) {
						card = from_pile.removeLast();
						card.mOpen = false;
						mGame.mPack.mWorkPack.add(card);
					}
					mGame.mNeedCorrect = true;
					} break;
										
				case MT_MOVE_FROM_PACK: {
					to_pile = piles[mData[mDataPos + 2]];			
					Card card = mGame.mPack.mWorkPack.removeLast();
					card.mOpen = true;
					to_pile.add(card);
					mGame.mNeedCorrect = true;
					} break;
					
				case MT_TRASH: {
					Card card;
					int count = mData[mDataPos + 2];
					for (int i = 0; i < count; i++) {
						from_pile = piles[mData[mDataPos + 3 + i]];
						card = from_pile.removeLast(); 
						mGame.mTrash.add(card);
						mGame.mNeedCorrect = true;
					} 
					} break;

				case MT_OPEN: 
					Pile pile = piles[mData[mDataPos + 2]];
					pile.lastElement().mOpen = true;
					break;					

				case MT_ROUND: 
					mGame.mPack.decreaseCurrentRound();
					break;					
				}								
				
				// The next record starts after this record's extra data.
				next_pos = mDataPos + (mData[mDataPos + 1] & 0x0F) + 2;
			} 						
			mGame.addRedrawRect(mGame.mScreen);
			redoFinish(true);
		}
		
		/**
		 * As in undo, card and pack cases return after handing this action to the game; the next
		 * run recomputes next_pos from the already advanced mDataPos.
		 */
		public void run() {			
			Pile to_pile;
			Pile from_pile;

			Pile[] piles = mGame.mPiles;	
			int next_pos = (mUndoCount > 0) ? 
			        2 + mDataPos + (mData[mDataPos + 1] & 0x0F) : 
				    0; 

			while ((mRedoCount > 0) && (mData[next_pos] != MT_MOVE_NUMBER_INCREMENT)) {			
				mDataPos = next_pos;
				mUndoCount++;
				mRedoCount--;

				
				switch (mData[mDataPos]) {	
				case MT_MOVE_SERIES: {
					int count = mData[mDataPos + 2];
					from_pile = piles[mData[mDataPos + 3]];
					to_pile = piles[mData[mDataPos + 4]];
					mGame.MoveCards(from_pile, to_pile, count, this);
					return;
					}

				case MT_MOVE_ONE: {
					int number = mData[mDataPos + 2];
					from_pile = piles[mData[mDataPos + 3]];
					to_pile = piles[mData[mDataPos + 4]];
					mGame.MoveCard(from_pile, number, to_pile, to_pile.size(), true, this);
					return;
					}
					
				case MT_MOVE_TO_PACK: {
					int count = mData[mDataPos + 2];
					from_pile = piles[mData[mDataPos + 3]];			
					mGame.MoveCards(from_pile, null, count, this);
					return;
					}
										
				case MT_MOVE_FROM_PACK: {
					to_pile = piles[mData[mDataPos + 2]];			
					mGame.MoveCard(null, 1, to_pile, to_pile.size(), true, this);
					return;
					}
					
				case MT_TRASH: {
					Card card;
					int count = mData[mDataPos + 2];
					for (int i = 0; i < count; i++) {
						from_pile = piles[mData[mDataPos + 3 + i]];
						card = from_pile.removeLast(); 
						mGame.mTrash.add(card);
						from_pile.Correct();
						mGame.addRedrawRect(from_pile.mCardBounds);
					} 
					} break;

				case MT_OPEN: {
					Pile pile = piles[mData[mDataPos + 2]];
					pile.lastElement().mOpen = true;
					mGame.addRedrawRect(pile.lastElement().getRect());
					} break;					

				case MT_ROUND: 
					mGame.mPack.decreaseCurrentRound();
					break;					
				}								
				
				next_pos = mDataPos + (mData[mDataPos + 1] & 0x0F) + 2;
			} 		
			
			redoFinish(false);
		}
	}


	/**
	 * Undoes whole moves until the move number falls to the top bookmark.
	 */
	private class BackToBookmarkAction implements GameAction  {
		public void fastRun() {
			// One UndoAction with no follow-up is reused for every step.
			GameAction action = new UndoAction(null); 			
			while (mBookmark[mBookmarkCount - 1] < mMoveNumber)
				action.fastRun();	
		}
		
		public void run() {
			// Each undo gets this as its next action, so undoFinish calls run again until the
			// bookmark is reached.
			if (mBookmark[mBookmarkCount - 1] < mMoveNumber)
				new UndoAction(this).run();													
		}		
	}
}
