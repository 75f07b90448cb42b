/*
 * Builds and runs the stock of a solitaire game. It reads from the game's rule bits which cards
 * exist and how the stock deals, creates each card once, and then only reorders those same card
 * objects for each deal. A deal, whether random, from a game number or from a given start order,
 * fills the working list, places it through Correct and records the start order as one byte per
 * card. State is saved and loaded in two formats, packed bits and a data stream, and each loader
 * reads back the fields in the order its writer wrote them. Drawing shows the bottom and top cards
 * with a count label, and the availability checks briefly turn cards face up to test whether
 * dealing or redealing could lead to a move.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.theme.Theme;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

public final class Pack {
	/**
	 * Drawing objects are shared across draw calls; text_paint is reset for each label so that a
	 * horizontal text scale set for a wide label does not carry over.
	 */
	private final Paint text_paint = new Paint();
	private final Paint rect_paint = new Paint();
	private final Rect rect = new Rect();
	private final RectF rect_f = new RectF();

	public final Rect mBounds = new Rect();
	/**
	 * Current stock order as a linked list through next and prev, holding the same Card objects as
	 * mGamePack.
	 */
	public CardList mWorkPack = new CardList() ;

	/**
	 * Every card made by init, in creation order (jokers first, then by value, deck and suit); the
	 * loaders rebuild the working pack from this order before they reorder it.
	 */
	private Card[] mGamePack;
	/**
	 * Start order of the current deal, one byte per card as (suit << 4) | value; for example, suit
	 * 2 with value 11 gives 0x2B.
	 */
	private byte[] mStartPack;

	public static final int RANDOM_GAME_NUMBER = 0;
	public final Game mGame;
	public final boolean mUse;
	private final int mOpenCount;
	private final int mRoundCount;
	/**
	 * Rounds still left; each deal resets it to getRoundCount(), and it only changes while rounds
	 * are limited.
	 */
	private int mCurrentRound;
	public final boolean mFinishNotEmpty;
	/**
	 * Card kinds present: bit 1 is set for jokers, and the other bits are the OR of each card's
	 * mCardMask.
	 */
	private int mAvailableCards;

	private final CoordinateX xPos;
	private final CoordinateY yPos;

	private final CoordinateX xLandscapePos;
	private final CoordinateY yLandscapePos;

	/**
	 * Rule fields are read one after another, and later fields depend on earlier flags, so the
	 * order of these reads must match the layout of the rule.
	 */
	Pack(Game game) {
		mGame = game;
		BitStack rule = game.mSource.mRule;

		mUse = rule.getFlag();

		// An unused stock keeps open and round counts at 0 and reads no further stock fields.
		if (mUse) {
			mOpenCount = rule.getInt(3, 5) + 1;
			mRoundCount = rule.getInt(3, 4);
			mFinishNotEmpty = rule.getFlag();
		} else {
			mOpenCount = 0;
			mRoundCount = 0;
			mFinishNotEmpty = false;
		}

		int deck_count = rule.getInt(2, 4) + 1;

		int joker_count = 0;
		if (rule.getFlag())
			joker_count = rule.getInt(3, 5) + 1;

		// With one deck, or with decks marked equal, only the first deck's description is read (n
		// = 1) and copied later; otherwise deck_count descriptions follow.
		boolean f_equal_deck = true;
		int n = 1;
		if (deck_count > 1) {
			f_equal_deck = rule.getFlag();
			if (!f_equal_deck)
				n = deck_count;
		}

		boolean[] f_full_deck = new boolean[deck_count];
		boolean[] f_equal_suit = new boolean[deck_count];
		int[][] deck = new int[deck_count][4];

		for (int i = 0; i < n; i++) {
			f_full_deck[i] = rule.getFlag();
			// A partial deck stores a 13-bit mask of values for each suit, where bit 0 stands for
			// value 1 (see init).
			if (!f_full_deck[i]) {
				f_equal_suit[i] = rule.getFlag();
				deck[i][0] = rule.getInt(13);
				if (!f_equal_suit[i]) {
					for (int k = 1; k < 4; k++)
						deck[i][k] = rule.getInt(13);
				} else {
					for (int k = 1; k < 4; k++)
						deck[i][k] = deck[i][0];
				}
			}
		}

		xPos = new CoordinateX(game.mSource);
		yPos = new CoordinateY(game.mSource);

		// Without separate landscape coordinates, landscape reuses the portrait objects.
		if (rule.getFlag()) {
			xLandscapePos = new CoordinateX(game.mSource);
			yLandscapePos = new CoordinateY(game.mSource);
		} else {
			xLandscapePos = xPos;
			yLandscapePos = yPos;
		}

		// 0x1FFF: bit mask with all 13 card values of a suit
		if (f_equal_deck) {
			if (f_full_deck[0]) {
				for (int i = 0; i < 4; i++) 
					deck[0][i] = 0x1FFF;
			} else if (f_equal_suit[0]) {
				for (int i = 1; i < 4; i++)
					deck[0][i] = deck[0][0];
			}

			// Every other deck copies deck 0's four suit masks.
			for (int k = 1; k < deck_count; k++)
				for (int i = 0; i < 4; i++)
					deck[k][i] = deck[0][i];

		} else {
			for (int k = 0; k < deck_count; k++) {
				if (f_full_deck[k]) {
					for (int i = 0; i < 4; i++)
						deck[k][i] = 0x1FFF;
				} else if (f_equal_suit[k]) {
					for (int i = 1; i < 4; i++)
						deck[k][i] = deck[k][0];
				}
			}
		}

		init(deck, joker_count);
	}

	/**
	 * Adds jokers first, then, for each value 1 to 13, a card for every deck and suit whose mask
	 * has that value's bit set. For example, one full deck with no jokers gives 52 cards: value 1
	 * of suits 0 to 3, then value 2 of suits 0 to 3, and so on.
	 */
	private void init(int[][] deck, int joker_count) {
		CardData data = mGame.getCardData();

		for (int i = 0; i < joker_count; i++)
			mWorkPack.add(new Card(0, 0, data));

		int available_cards = (joker_count > 0) ? 1 : 0;
		int mask = 1;
		for (int value = 1; value <= 13; value++) {
			for (int k = 0; k < deck.length; k++) {
				for (int i = 0; i < 4; i++) {
					if ((deck[k][i] & mask) != 0) {
						Card card = new Card(i, value, data);
						mWorkPack.add(card);
						available_cards |= card.mCardMask;
					}
				}
			}
			mask <<= 1;
		}
		mAvailableCards = available_cards;

		// The array copy follows the list through next; both arrays are created only when at least
		// one card exists.
		if (mWorkPack.size() > 0) {
			int cnt = mWorkPack.size();
			mGamePack = new Card[cnt];
			mStartPack = new byte[cnt];

			Card card = mWorkPack.firstElement();
			for (int i = 0; i < cnt; i++) {
				mGamePack[i] = card;
				card = card.next;
			}
		}
	}

	public int getOriginalOpenCount() {
		return mOpenCount;
	}

	public int getOpenCount() {
		// The open-by-one customization replaces the rule's count with 1.
		return ((mGame.getCustomization() & Customization.PACK_OPEN_BY_ONE.MASK) != 0) ? 1 : mOpenCount;
	}

	public int getOriginalRoundCount() {
		return mRoundCount;
	}

	public int getRoundCount() {
		return ((mGame.getCustomization() & Customization.PACK_UNLIMITED_ROUND.MASK) != 0) ? Game.UNLIMITED_PACK_ROUND : mRoundCount;
	}

	public void decreaseCurrentRound() {
		// With unlimited rounds the counter is left unchanged.
		if (getRoundCount() < Game.UNLIMITED_PACK_ROUND)
			mCurrentRound--;
	}

	public void increaseCurrentRound() {
		if (getRoundCount() < Game.UNLIMITED_PACK_ROUND)
			mCurrentRound++;
	}


	void setCardData(CardData data) {
		for (Card card : mGamePack)
			card.setCardData(data);
	}

	/**
	 * Writes 6 bits per start byte, since the largest value (3 << 4) | 13 = 61 fits. Then come 4
	 * bits of the current round, only when rounds are limited and non-zero, 9 bits of pack size,
	 * and 2 + 4 bits for each remaining card. Because getRoundCount() decides whether the round is
	 * written, the customization must be the same when saving and loading, or the later fields
	 * shift.
	 */
	final void StoreState(BitStack store) {
		for (int i = 0; i < mGamePack.length; i++)
			store.add(mStartPack[i], 6);

		if (mUse) {
			int round_count = getRoundCount();
			if ((round_count > 0) && (round_count < Game.UNLIMITED_PACK_ROUND)) 
				store.add(mCurrentRound, 4);

			store.add(mWorkPack.size(), 9);

			for (Card card : mWorkPack) {
				store.add(card.mSuit, 2);
				store.add(card.mValue, 4);
			}
		}
	}

	/**
	 * Writes the start length and bytes; a used stock then adds the current round, the pack size
	 * and one (suit << 4) | value byte per card.
	 */
	final void StoreState(DataOutputStream stream) throws IOException {
		stream.writeInt(mStartPack.length);
		stream.write(mStartPack);

		if (mUse) {
			stream.writeInt(mCurrentRound);

			stream.writeInt(mWorkPack.size());

			for (Card card : mWorkPack) {
				int card_data = (card.mSuit << 4) | card.mValue;
				stream.writeByte(card_data);
			}
		}
	}

	/**
	 * Resets the working pack to mGamePack order, then moves each stored card to its index i so
	 * that the first size positions follow the saved order.
	 */
	final void LoadState(DataInputStream stream) throws IOException {
		int size = stream.readInt();
		if (mStartPack.length < size)
			mStartPack = new byte[size];
		stream.read(mStartPack);

		mWorkPack.clear();
		for (int i = 0; i < mGamePack.length; i++) 
			mWorkPack.add(mGamePack[i]);
		
		if (mUse) {
			mCurrentRound = stream.readInt();

			size = stream.readInt();
			for (int i = 0; i < size; i++) {
				int card_data = stream.readByte();
				// Masking drops the sign extension from readByte; for example, 0x2B gives suit 2
				// and value 11.
				int suit = (card_data >> 4) & 0x03;
				int value = card_data & 0x0F;

				Card card = mWorkPack.remove(value, suit);
				if (card != null)
					mWorkPack.insert(card, i);
			}
		}
	}

	/**
	 * When rounds are unlimited or zero, no round bits were stored, so mCurrentRound takes
	 * getRoundCount() itself.
	 */
	final void LoadState(BitStack store) {
		mWorkPack.clear();
		for (int i = 0; i < mGamePack.length; i++) {
			mStartPack[i] = (byte) store.getInt(6);
			mWorkPack.add(mGamePack[i]);
		}

		if (mUse) {
			int round_count = getRoundCount();
			if ((round_count > 0) && (round_count < Game.UNLIMITED_PACK_ROUND)) 
				round_count = store.getInt(4);
			mCurrentRound = round_count;

			int size = store.getInt(9);
			for (int i = 0; i < size; i++) {
				int suit  = store.getInt(2);
				int value = store.getInt(4);
				// Searches from the end down to index i + 1 for a card with the stored suit and
				// value and moves it to index i; if none is found, the card at i stays.
				Card card = mWorkPack.lastElement();
				for (int k = mWorkPack.size()-1; k > i; k--) {
					if ((card.mValue == value) && (card.mSuit ==suit)) {
						card = mWorkPack.remove(k);
						mWorkPack.insert(card, i);
						break;
					}
					card = card.prev;
				}
			}
		}
	}

	/**
	 * Does nothing without card data. Otherwise it puts the first card at (x, y) and every other
	 * card at (x + offset, y + offset), all face down, unlocked and unmarked, with mBounds
	 * covering both layers.
	 */
	public final void Correct() {
		CardData data = mGame.getCardData();
		final int add_offset = mGame.ADDITION_OFFSET;

		if (data != null) {
			final Rect screen = mGame.mScreen;

			int x, y;
			if (mGame.mScreenType == Game.SCREEN_LANDSCAPE) {
				x = xLandscapePos.getLeft(screen.left, mGame.mScreen.width(),  data, add_offset);
				y = yLandscapePos.getTop(screen.top,  mGame.mScreen.height(), data, add_offset,
				        (screen.top + screen.bottom) / 2, data.Height / 2);
			} else {
				x = xPos.getLeft(screen.left, mGame.mScreen.width(),  data, add_offset);
				y = yPos.getTop(screen.top,  mGame.mScreen.height(), data, add_offset,
				        (screen.top + screen.bottom) / 2, data.Height / 2);
			} 

			// Mirrors x across the screen; for example, left 0, width 480, x 10, card width 60 and
			// offset 4 give 480 - 10 - 60 - 4 = 406.
			if (mGame.isMirrorLayout())
				x = screen.left + screen.width() - x - data.Width - add_offset;

			mBounds.left = x;
			mBounds.top = y;
			mBounds.right = x + data.Width;
			mBounds.bottom = y + data.Height;

			Card card = mWorkPack.firstElement();

			switch (mWorkPack.size()) {
				case 0:
					break;

				case 1:
					card.mOpen = false;
					card.mLock = false;
					card.mMark = false;
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = 0;
					break;

				// Bounds grow by the offset only when a second layer exists.
				default:
					mBounds.right += add_offset;
					mBounds.bottom += add_offset;
					card.mOpen = false;
					card.mLock = false;
					card.mMark = false;
					card.xPos = x;
					card.yPos = y;
					card.mNextOffset = 0;
					x += add_offset;
					y += add_offset;
					
					for (int i = 1; i < mWorkPack.size(); i++) {
						card = card.next;
						card.mOpen = false;
						card.mLock = false;
						card.mMark = false;
						card.xPos = x;
						card.yPos = y;
						card.mNextOffset = 0;
					}
					break;
			}
		}
	}
	
	/**
	 * For each byte, moves the first matching card still in the copy to the end of the working
	 * pack, so start_pack must hold at least mGamePack.length bytes. Cards left unmatched are
	 * added in their remaining order. A null order falls back to a random deal.
	 */
	final void StartDeal(byte[] start_pack) {
		if (start_pack != null) {
			mWorkPack.clear();
			CardList pack = new CardList(mGamePack);
			for (int i = 0; i < mGamePack.length; i++) {
				int suit = start_pack[i] >> 4;
				int value = start_pack[i] & 0x0F;
				int n = 0;
				for (Card card : pack) {
					if ((card.mSuit == suit) && (card.mValue == value)) {
						mWorkPack.add(pack.remove(n));
						break;
					}
					n++;
				}
			}
			if (pack.size() > 0)
				mWorkPack.add(pack);

			Correct();

			// mStartPack is rebuilt from the order actually dealt, not copied from the argument,
			// and the rounds restart at the full count.
			int i = 0;
			for (Card card : mWorkPack) {
				mStartPack[i++] = (byte) ((card.mSuit << 4) | card.mValue);
			}

			mCurrentRound = getRoundCount();
		} else 
			StartDeal(RANDOM_GAME_NUMBER);
	}

	/**
	 * Returns the game number used, which is a newly picked one when RANDOM_GAME_NUMBER is passed.
	 */
	final int StartDeal(int game_number) {
		mWorkPack.clear();

		CardList pack = new CardList(mGamePack);

		game_number = Deal(game_number, pack, mWorkPack);

		Correct();

		int i = 0;
		for (Card card : mWorkPack) {
			mStartPack[i++] = (byte) ((card.mSuit << 4) | card.mValue);
		}

		mCurrentRound = getRoundCount();

		return game_number;
	}

	/**
	 * Moves every card from src_pack to result_pack in an order fixed by rand and by src_pack's
	 * order, unlocking each card, and returns the starting number.
	 */
	final int Deal(int rand, CardList src_pack, CardList result_pack) {
		if (rand == RANDOM_GAME_NUMBER) {
			Settings settings = mGame.getActivity().mSettings;
			int[] last_rand = new int[100];

			int count = settings.getLastRand(last_rand);

			// A random request uses the clock masked to 31 bits, then steps past the last 100
			// numbers kept in settings.
			rand = (int) System.currentTimeMillis() & 0x7FFFFFFF;
			if (rand == 0) {
				Calendar right_now = Calendar.getInstance();
				rand = (int) (right_now.getTime().getTime() + 1);
			}

			// skip numbers of recently played games
			boolean fail;
			do {
				fail = false;
				// Each step rescans the whole list, because the increased number may match an
				// earlier entry.
				for (int i = 0; i < count; i++) {
					if (last_rand[i] == rand) {
						fail = true;
						rand++;
						break;
					}
				}
			} while (fail);

			// Shifts the history down one place, dropping the oldest of the 100 entries, and puts
			// the new number first.
			for (int i = last_rand.length - 1; i > 0; i--)
				last_rand[i] = last_rand[i - 1];
			last_rand[0] = rand;
			settings.putLastRand(last_rand);
		}

		int game_number = rand;

		result_pack.clear();
		while (src_pack.size() > 1) {
			// Picks index rand % size; for example, 52 cards and rand 100 take index 48.
			Card card = src_pack.remove(rand % src_pack.size());
			if (card != null) {
				card.mLock = false;
				result_pack.add(card);
			}
			// deterministic generator, so a game number always gives the same deal
			rand = (1220703125 * rand) & 0x7FFFFFFF;
		}

		// The loop stops with one card left, which is moved without another draw.
		Card card = src_pack.removeLast();
		if (card != null) {
			card.mLock = false;
			result_pack.add(card);
		}

		return game_number;
	}

	/**
	 * An empty stock shows an empty slot and label only while a redeal is still possible.
	 * Otherwise the first card is drawn at the base position, and the last card, which Correct
	 * placed on the offset layer with all the others, is drawn over it.
	 */
	final void draw(Canvas g) {
		CardData data = mGame.getCardData();
		if (data != null) {
			Card card;
			switch (mWorkPack.size()) {
				case 0:
					if (isAvailable()) {
						data.drawEmpty(g, mBounds.left, mBounds.top, -1);
						drawSizeText(g, data, mBounds.left, mBounds.top);
					}
					return;

				case 1:
					card = mWorkPack.firstElement();
					card.draw(g, null);
					break;

				default:
					mWorkPack.firstElement().draw(g, null);
					card = mWorkPack.lastElement();
					card.draw(g, null);
					break;
			}

			// The label is placed from the pack's place; drawSizeText shifts it onto the top card.
			drawSizeText(g, data, mBounds.left, mBounds.top);
		}
	}

	/**
	 * The label is the card count, plus "/rounds left" when rounds are limited and not hidden; for
	 * example, 24 cards and 2 rounds give "24/2".
	 */
	private void drawSizeText(Canvas g, CardData data, int card_x, int card_y) {
		if (!mGame.isHidePackSize()) {
			String text = Integer.toString(mWorkPack.size());
			if ((getRoundCount() < Game.UNLIMITED_PACK_ROUND) && !mGame.isHidePackRedeal())
				text += "/" + mCurrentRound;

			float scale = Utils.getScale(mGame.getActivity());

			text_paint.reset();
			text_paint.setAntiAlias(true);
			text_paint.setTextSize(Theme.PACK_LABEL_TEXT_SIZE.getSize()*scale);
			text_paint.getTextBounds(text, 0, text.length(), rect);

			final float border_width = Theme.PACK_LABEL_BORDER.getSize()*scale;
			final float padding = Theme.PACK_LABEL_PADDING.getSize()*scale;
			final float angle = Theme.PACK_LABEL_RADIUS.getSize()*scale;

			float width = rect.width() + 2*(border_width + padding);
			float height = rect.height() + 2*(border_width + padding);

			// A narrow label becomes square. A label wider than the card is clamped to the card
			// width, and its text is squeezed horizontally to fit inside the border with one unit
			// of margin on each side.
			if (width < height) 
				width = height;
			else if (width > data.Width) {
				final float max_text_width = data.Width - 2*(1.0f + border_width);
				if (rect.width() > max_text_width) {
					text_paint.setTextScaleX(max_text_width/rect.width());
					text_paint.getTextBounds(text, 0, text.length(), rect);
				}
				width = data.Width;
			}

			float x = card_x + (data.Width - width)/2.0f - border_width/2.0f;
			float y = card_y + (data.Height - height)/2.0f - border_width/2.0f;

			// With two or more cards, the label moves with the top card onto the offset layer.
			if (mWorkPack.size() > 1) {
				x += mGame.ADDITION_OFFSET;
				y += mGame.ADDITION_OFFSET;
			}

			rect_f.set(x, y, x + width - border_width, y + height - border_width);

			rect_paint.setAntiAlias(true);
			rect_paint.setStyle(Paint.Style.FILL);
			rect_paint.setColor(Theme.PACK_LABEL_COLOR.getColor());
			g.drawRoundRect(rect_f, angle, angle, rect_paint);

			rect_paint.setStyle(Paint.Style.STROKE);
			rect_paint.setColor(Theme.PACK_LABEL_BORDER_COLOR.getColor());
			rect_paint.setStrokeWidth(border_width);
			g.drawRoundRect(rect_f, angle, angle, rect_paint);

			// getTextBounds measures from the baseline, so rect.top is negative; subtracting it
			// lowers the baseline so that the glyph box is centred in the label.
			y += (height - rect.height())/2.0f - rect.top;
			x += (width - rect.width())/2.0f - rect.left;

			text_paint.setColor(Theme.PACK_LABEL_TEXT_COLOR.getColor());
			g.drawText(text, x, y, text_paint);
		}
	}

	/**
	 * True while the stock has cards, or while it is empty, rounds are left and some enabled
	 * pack-pile group holds cards to gather for a redeal.
	 */
	final boolean isAvailable() {
		if (mUse) {
			if (mWorkPack.size() > 0) 
				return true;

			if (mCurrentRound > 0) {
				for (PileGroup group : mGame.mGroup) {
					if (group.mPackPile && group.isEnableUse()) {
						for (Pile pile : group.mPile) {
							if (pile.size() > 0) 
								return true;
						}
					}
				}
			}
		}

		return false;
	}

	final boolean isAvailableMove() {
		if (mUse) {
			// An empty stock counts as movable when a redeal could happen; unlike isAvailable,
			// disabled pack-pile groups count here too.
			if (mWorkPack.size() == 0) {
				if (mCurrentRound > 0) {
					for (PileGroup group : mGame.mGroup) {
						if (group.mPackPile) {
							for (Pile pile : group.mPile) {
								if (pile.size() > 0) 
									return true;
							}
						}
					}
				}

				return false;
			}

			int stock_count = 0;
			Pile stock = null;
			// Any non-empty enabled pack pile, or more than one stock pile in total, counts as a
			// move; stock ends up as the first pile of the last enabled pack-pile group.
			for (PileGroup group : mGame.mGroup) {
				if (group.mPackPile && group.isEnableUse()) {
					for (Pile pile : group.mPile) {
						if (pile.size() > 0) 
							return true;
					}
					stock_count += group.mPile.length;
					stock = group.mPile[0];
				}
			}

			if (stock_count > 1) 
				return true;

			int open_count = getOpenCount();
			// In game type 1 with trash sets of at most two cards, the card on top after each turn
			// is tested; for example, 10 cards with 3 open test indices 7, 4, 1 and then 0 for the
			// short last turn. Larger trash sets always count as available.
			if (mGame.mGameType == 1) {
				if (mGame.mTrashRule.getMaxTrashCards() <= 2) {
					Pile[] mark_pile = new Pile[2];
					mark_pile[0] = stock;

					int n = mWorkPack.size() - open_count;
					while (n >= 0) {
						if (TestType1StockCard(mark_pile, n))
							return true;
						n -= open_count;
					}

					if ((mWorkPack.size() % open_count) > 0)
						return TestType1StockCard(mark_pile, 0);
				} else
					return true;

				return false;

			}

			// Walks back from the last card in steps of open_count and tests the card on top after
			// each turn; for example, 10 cards with 3 open test indices 7, 4, 1 and 0. Each card
			// is face up only while the non-pack piles are asked whether they accept it.
			Card card = mWorkPack.lastElement();
			int n = mWorkPack.size() - 1;

			// check every card that would be turned up by the pack
			do {
				for (int i = 1; (i < open_count) && (n > 0); i++) {
					card = card.prev;
					n--;
				}

				card.mOpen = true;

				for (PileGroup group : mGame.mGroup) {
					if (!group.mPackPile && group.isEnableUse()) {
						for (Pile pile : group.mPile) {
							if (pile.isEnableAdd(stock, 1, card)) {
								card.mOpen = false;
								return true;
							}
						}
					}
				}

				card.mOpen = false;

				if (n > 0) 
					card = card.prev;

				n--;
			} while ((n >= 0) && (card != null));

			return false;
		}

		return false;
	}

	/**
	 * Moves the card at index number onto the stock face up for a moment and asks the trash rule
	 * whether it forms a set alone, or together with an enabled non-pack pile that allows type-1
	 * removal. The card is then taken back, turned down and reinserted at the same index, so the
	 * stock and the pack end up as they were.
	 */
	private final boolean TestType1StockCard(Pile[] mark_pile, int number) {
		Card card = mWorkPack.remove(number);
		card.mOpen = true;
		mark_pile[0].add(card);

		boolean f_result = mGame.mTrashRule.TestTrashPiles(mark_pile, 1);

		if (!f_result)
			find: for (PileGroup group : mGame.mGroup) {
				if (!group.mPackPile && group.isEnableUse()) {
					for (Pile pile : group.mPile) {
						if (pile.isEnableType1Remove()) {
							mark_pile[1] = pile;
							if (mGame.mTrashRule.TestTrashPiles(mark_pile, 2)) {
								f_result = true;
								break find;
							}
						}
					}
				}
			}

		mark_pile[0].removeLast();
		card.mOpen = false;
		mWorkPack.insert(card, number);

		return f_result;
	}

	boolean isBelong(int x, int y) {
		return mBounds.contains(x, y);
	}

	/**
	 * Accepts touches only while the stock is available. distance starts at Integer.MAX_VALUE and
	 * only a horizontal gap lowers it, while a vertical gap can only raise it through Math.max;
	 * for example, bounds left 100 with x 90 and y inside give 10.
	 */
	boolean isAround(int x, int y) {
		if (isAvailable()) {
			if (mBounds.contains(x, y))
				return true;

			int distance = Integer.MAX_VALUE;
			if (x < mBounds.left)
				distance = mBounds.left - x;
			else if (x >= mBounds.right)
				distance = x - mBounds.right;

			if (y < mBounds.top)
				distance = Math.max(distance, mBounds.top - y);
			else if (y >= mBounds.bottom)
				distance = Math.max(distance, y - mBounds.bottom);

			if (distance <= mGame.TOUCH_AREA)
				return true;
		}

		return false;
	}

	public boolean isUse() {
		return mUse;
	}

	/**
	 * The stock counts as finished when unused, when the rule lets a game finish with cards left,
	 * or when it is empty.
	 */
	public boolean isFinish() {
		return !mUse || mFinishNotEmpty || (mWorkPack.size() == 0);
	}

	public int getAvailableCards() {
		return mAvailableCards;
	}

	/**
	 * Returns the array itself, so a caller's writes change the recorded start order.
	 */
	public byte[] getStartPack() {
		return mStartPack;
	}

	public int getMaxSize() {
		return mGamePack.length;
	}
}
