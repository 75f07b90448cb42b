/*
 * The abstract base of a solitaire game. The constructor reads rule flags from the data source's
 * bit stream, builds the pile groups and flattens all their piles into one array. Dealing,
 * redealing and opening the pack are GameAction objects. Each one either finishes at once in
 * fastRun, or moves one step at a time through MoveCard/MoveCards and passes itself on as the next
 * action so a later run continues from its saved cursor. Moves collect dirty areas in mRedrawRect
 * or set mNeedCorrect, and CorrectAndRedrawIfNeed turns these into view invalidations. No layout
 * happens until setScreenSize has created card data.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.select.GameListElement;
import com.telsafen.android.ui.CommandListener;
import com.telsafen.android.ui.MainActivity;

import java.io.IOException;

public abstract class Game implements CommandListener {
    /**
     * setScreenSize picks the screen type by comparing the width with ten normal card widths; it
     * selects which card size and layout each group uses.
     */
    final static int SCREEN_NORMAL = 0;
    final static int SCREEN_LANDSCAPE = 1;

    /**
     * Autoplay levels returned by getAutoplayType; a rule level above AUTOPLAY_ONE also turns on
     * mUseCardLock.
     */
    public final static int AUTOPLAY_DISABLED = 0;
    public final static int AUTOPLAY_ONE      = 1;
    public final static int AUTOPLAY_TWO      = 2;
    public final static int AUTOPLAY_ALL      = 3;

    /**
     * getCustomizeMask treats a pack round count of this value or more as already unlimited and
     * offers no unlimited-round option for it.
     */
    public final static int UNLIMITED_PACK_ROUND = 11;

    /**
     * Screen bounds set by setScreenSize; updateCardData and releaseCardData assign this same
     * object to mRedrawRect to request a full repaint.
     */
    public final Rect mScreen = new Rect();
    protected final GamePage mGamePage;

    /**
     * Density-scaled pixel size, for example 32 pixels at density 2; ADDITION_OFFSET is 2 scaled
     * pixels in the same way.
     */
    public final int TOUCH_AREA;
    final int ADDITION_OFFSET;

    final DataSource mSource;
    public final Pack mPack;
    final PileGroup[] mGroup;
    /**
     * Every pile of every group, in group order then pile order; deal actions walk this array by
     * index.
     */
    final Pile[] mPiles;
    protected final GameListElement mGameInfo;
    /**
     * Cleared at the start of every deal.
     */
    final CardList mTrash = new CardList();

    int mScreenType;
    final int mGameType;
    /**
     * One more than a value read from the rule bits; it is then passed to bits.getInt to read the
     * group count.
     */
    final int mIndexSize;
    final int mNormalCardSize;
    final int mLandscapeCardSize;
    final boolean mEnableMirror;
    final boolean mDealByOne;
    /**
     * Number of redeals allowed, 0 when redeal is disabled; mRedealCurrent is reset to 0 by each
     * DealStart and incremented by each RedealStart.
     */
    final int mRedealCount;
    int mRedealCurrent;
    /**
     * When set, RedealStart returns the collected cards to the pack in the order they were
     * collected instead of shuffling them with Pack.Deal.
     */
    final boolean mRedealNotDeal;
    final boolean mEnableRedeal;
    final private int mAutoplayType;
    private boolean mNoWrap;
    final boolean mUseCardLock;
    final CardOrder mTrashRule;

    /**
     * True while a deal is in progress; draw then paints the pack after the piles so the pack
     * stays on top.
     */
    boolean mDeal = false;
    /**
     * Requests a full relayout and a full-view invalidate on the next CorrectAndRedrawIfNeed; this
     * only happens once card data exists.
     */
    public boolean mNeedCorrect;
    /**
     * Accumulated dirty area, or null when nothing is pending; cleared by draw and by
     * CorrectAndRedrawIfNeed.
     */
    public Rect mRedrawRect;
    /**
     * Owned by the game: it is released before being replaced, and released again by
     * releaseCardData.
     */
    private CardData mCardData;
    /**
     * Optional hook that draw calls last, over the cards.
     */
    public AdditionalDraw mDraw = null;
    private boolean mStarted = false;

    /**
     * Wraps an action posted to the game page so that any layout or redraw the action queued is
     * flushed right after it runs.
     */
    protected class RunnableAndRedraw implements Runnable {
        private final Runnable mRunnable;

        RunnableAndRedraw(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            mRunnable.run();
            CorrectAndRedrawIfNeed();
        }
    }

    /**
     * Deals the work pack onto mPiles starting at pile 0. mPileNumber is the cursor kept across
     * animated steps, and mFinishAction runs after the last card.
     */
    protected final class DealAction implements GameAction {
        private int mPileNumber;
        private final GameAction mFinishAction;

        DealAction(GameAction finish_action) {
            mFinishAction = finish_action;
        }

        /**
         * The layout is corrected first so piles have positions before cards land on them. The
         * deal is animated only when the setting and the caller's flag both allow it. Otherwise it
         * completes at once and mNeedCorrect forces a full relayout.
         */
        void start(boolean f_deal_animation) {
            correctPackAndPiles();
            for (Pile pile: mPiles)
                pile.CorrectEmptyCard();

            mDeal = true;
            mPileNumber = 0;
            if (isDealAnimation() & f_deal_animation) {
                addRedrawRect(mScreen);
                run();
            } else {
                fastRun();
                mDeal = false;
                mNeedCorrect = true;
            }
            CorrectAndRedrawIfNeed();
        }

        /**
         * Advances mPileNumber cyclically to the next pile whose deal is incomplete and returns
         * true only when dealing should stop. Example with 4 piles at index 3, where pile 0 is
         * complete and pile 1 is not: the cursor wraps to 0, skips it and stops at 1, returning
         * false. When the loop comes back to the starting pile, it returns true if that pile is
         * complete, meaning all are. If it is not complete, the cursor stays on it and the method
         * returns false.
         */
        private boolean nextPile() {
            if (mPack.mWorkPack.size() != 0) {
                int start_pile = mPileNumber;
                do {
                    if (++mPileNumber >= mPiles.length)
                        mPileNumber = 0;

                    if (start_pile == mPileNumber) {
                        if (mPiles[mPileNumber].isDealComplete()) {
                            addRedrawRect(mPack.mBounds);
                            mDeal = false;
                            return true;
                        }

                        return false;
                    }
                } while (mPiles[mPileNumber].isDealComplete());

                return false;
            } else {
                addRedrawRect(mPack.mBounds);
                mDeal = false;
                return true;
            }
        }

        /**
         * Deals without animation by passing null to DealStep. It moves to the next pile after
         * every card when mDealByOne is set, and otherwise only after the current pile reports its
         * deal complete.
         */
        @Override
        public void fastRun() {
            Pile pile = mPiles[mPileNumber];

            while (mPack.mWorkPack.size() > 0) {
                pile.DealStep(null);
                if (mDealByOne || pile.isDealComplete()) {
                    if (nextPile())
                        break;

                    pile = mPiles[mPileNumber];
                }
            }

            mDeal = false;
            if (mFinishAction != null)
                mFinishAction.fastRun();
        }

        /**
         * When DealStep returns true, the method returns early. Because this action was passed in,
         * a later run resumes at the same mPileNumber. A pile that is already complete is skipped
         * without a DealStep call.
         */
        @Override
        public void run() {
            while (mPack.mWorkPack.size() > 0) {
                if (!mPiles[mPileNumber].isDealComplete()) {
                    if (mPiles[mPileNumber].DealStep(this))
                        return;
                }

                if (mPiles[mPileNumber].isDealComplete() || mDealByOne) {
                    if (nextPile())
                        break;
                }
            }

            mDeal = false;
            addRedrawRect(mScreen);

            if (mFinishAction != null)
                mFinishAction.run();
        }
    }

    /**
     * Opens cards from the pack onto the usable pack piles, or, when the pack is empty, gathers
     * those piles back into the pack and uses up a round. mGroupNumber, mPileNumber and mOpen form
     * a cursor that survives between animated steps. mNewMove makes the move number rise only once
     * for the whole action.
     */
    protected final class PackOpenCardsAction implements GameAction {
        private int mGroupNumber = 0;
        private int mPileNumber = 0;
        private int mOpen = 0;
        private boolean mNewMove = true;
        private final boolean mFromPack;
        private final GameAction mNextAction;
        private final MoveMemory mMoves;

        PackOpenCardsAction(GameAction next_action, MoveMemory moves) {
            mNextAction = next_action;
            mMoves = moves;
            // The mode is fixed here, so emptying the pack partway through the action does not
            // switch it to gathering.
            mFromPack = mPack.mWorkPack.size() > 0;
        }

        @Override
        public void fastRun() {
            // Gathering mode: all cards of every usable pack pile go back into the pack face down
            // and are recorded as one move with a round increase.
            if (!mFromPack) {
                for (; mGroupNumber < mGroup.length; mGroupNumber++) {
                    PileGroup group = mGroup[mGroupNumber];
                    if (group.mPackPile && group.isEnableUse())
                        for (; mPileNumber < group.mPile.length; mPileNumber++) {
                            Pile pile = group.mPile[mPileNumber];
                            if (pile.size() > 0) {
                                if (mNewMove) {
                                    if (mMoves != null) {
                                        mMoves.IncreaseMoveNumber();
                                        mMoves.addRoundIncrease();
                                    }
                                    mNewMove = false;
                                }
                                if (mMoves != null)
                                    mMoves.addCardsToPack(pile, pile.size());

                                // Cards leave from the pile's end and are appended to the pack, so
                                // the order is reversed. A pile A,B,C becomes pack ...C,B,A, and A
                                // is the next card removeLast takes.
                                while (pile.size() > 0) {
                                    Card card = pile.removeLast();
                                    card.mOpen = false;
                                    mPack.mWorkPack.add(card);
                                }
                            }
                        }

                    mPileNumber = 0;
                }

                mPack.decreaseCurrentRound();
            } else {
                for (; mPack.mWorkPack.size() > 0 && mGroupNumber < mGroup.length; mGroupNumber++) {
                    PileGroup group = mGroup[mGroupNumber];

                    if (group.mPackPile && group.isEnableUse())
                        for (; mPack.mWorkPack.size() > 0 && mPileNumber < group.mPile.length; mPileNumber++) {
                            Pile pile = group.mPile[mPileNumber];
                            // Each pile gets up to getOpenCount cards, stopping when the pack runs
                            // out. With an open count of 3 and 2 cards left, the first pile gets 2
                            // and the rest get none.
                            for (; mPack.mWorkPack.size() > 0 && mOpen < mPack.getOpenCount(); mOpen++) {
                                if (mNewMove) {
                                    if (mMoves != null)
                                        mMoves.IncreaseMoveNumber();

                                    mNewMove = false;
                                }

                                if (mMoves != null)
                                    mMoves.addOneCardMove(null, 0, pile);

                                Card card = mPack.mWorkPack.removeLast();
                                card.mOpen = true;
                                pile.add(card);
                            }

                            mOpen = 0;
                        }

                    mOpen = 0;
                    mPileNumber = 0;
                }
            }

            // Either the next action continues the chain or the relayout is flushed here; the next
            // action is expected to flush it itself.
            mNeedCorrect = true;
            if (mNextAction != null)
                mNextAction.fastRun();
            else CorrectAndRedrawIfNeed();
        }

        @Override
        public void run() {
            // An empty pack at entry ends this action and hands over to the next. This is how an
            // animated opening stops when the pack runs out partway.
            if (mFromPack) {
                if (mPack.mWorkPack.size() == 0) {
                    if (mNextAction != null)
                        mNextAction.run();

                    return;
                }

                for (; mGroupNumber < mGroup.length; mGroupNumber++) {
                    PileGroup group = mGroup[mGroupNumber];
                    if (group.mPackPile && group.isEnableUse())
                        for (; mPileNumber < group.mPile.length; mPileNumber++) {
                            Pile pile = group.mPile[mPileNumber];
                            // Moves one card per call and returns. mPileNumber is not advanced, so
                            // the resumed call fills the same pile until mOpen reaches the open
                            // count.
                            if (mOpen < mPack.getOpenCount()) {
                                mOpen++;
                                if (mNewMove) {
                                    if (mMoves != null)
                                        mMoves.IncreaseMoveNumber();

                                    mNewMove = false;
                                }

                                if (mMoves != null)
                                    mMoves.addOneCardMove(null, 0, pile);

                                MoveCard(null, 0, pile, pile.size(), true, this);
                                return;
                            }
                            mOpen = 0;
                        }

                    mOpen = 0;
                    mPileNumber = 0;
                }
            } else {
                for (; mGroupNumber < mGroup.length; mGroupNumber++) {
                    PileGroup group = mGroup[mGroupNumber];
                    if (group.mPackPile && group.isEnableUse())
                        for (; mPileNumber < group.mPile.length; mPileNumber++) {
                            Pile pile = group.mPile[mPileNumber];
                            if (pile.size() > 0) {
                                if (mNewMove) {
                                    if (mMoves != null) {
                                        mMoves.IncreaseMoveNumber();
                                        mMoves.addRoundIncrease();
                                    }
                                    mNewMove = false;
                                }
                                if (mMoves != null)
                                    mMoves.addCardsToPack(pile, pile.size());

                                // The cursor is advanced before the move because the resumed call
                                // restarts at mPileNumber, and this pile will then be empty.
                                mPileNumber++;
                                MoveCards(pile, null, pile.size(), this);
                                return;
                            }
                        }

                    mPileNumber = 0;
                }

                // Runs only after every pile has been gathered, so the round decreases once per
                // complete gathering.
                mPack.decreaseCurrentRound();
            }

            if (mNextAction != null)
                mNextAction.run();
        }
    }

    /**
     * Reads the rule bits in a fixed order, and each field's read must stay in this sequence for
     * the later fields to line up. Pack and each PileGroup are built with this game while mPiles
     * and mFoundationGroupCount are still unassigned.
     */
    public Game(GamePage game_page, BuildinGameInfo game_info) throws IOException {
        System.gc();
        mGamePage = game_page;
        float density = Utils.getScale(game_page.mActivity);
        TOUCH_AREA = (int)(16*density);
        ADDITION_OFFSET = (int)(2*density);

        mSource = new DataSource(game_page.mActivity, game_info);
        mDeal = false;

        final BitStack bits = mSource.mRule;
        bits.ResetPos();
        mGameInfo = game_info;
        mGameType = game_info.Type;
        mEnableMirror = bits.getFlag();
        // A second flag is read and discarded when mirroring is enabled, which keeps the following
        // reads aligned.
        if (mEnableMirror)
            bits.getFlag();

        mNormalCardSize = bits.getInt(1);
        // The landscape card size is stored only when its flag is set; otherwise it equals the
        // normal size.
        if (bits.getFlag())
            mLandscapeCardSize = bits.getInt(1);
        else mLandscapeCardSize = mNormalCardSize;

        mDealByOne = bits.getFlag();
        mEnableRedeal = bits.getFlag();
        if (mEnableRedeal) {
            // Adding 1 makes the redeal count at least 1 whenever redeal is enabled.
            mRedealCount = bits.getIntF(3, 4) + 1;
            mRedealNotDeal = bits.getFlag();
        } else {
            mRedealCount = 0;
            mRedealNotDeal = false;
        }

        // Type 1 games store no autoplay, wrap or lock bits, so nothing is read for them. They get
        // a trash rule instead.
        if (mGameType == 1) {
            mAutoplayType = AUTOPLAY_DISABLED;
            mNoWrap = false;
            mUseCardLock = false;
            mTrashRule = new CardOrder(this);
        } else {
            mAutoplayType = bits.getInt(2);
            mNoWrap = bits.getFlag();
            mUseCardLock = mAutoplayType > AUTOPLAY_ONE;
            mTrashRule = null;
        }

        mPack = new Pack(this);
        mIndexSize = bits.getIntF(2, 4) + 1;
        // The stored value is one less than the group count, so there is always at least one
        // group.
        int group_count = bits.getInt(mIndexSize) + 1;

        mGroup = new PileGroup[group_count];
        int number = 0;
        int count = 0;

        // The first pass sizes mPiles and counts the foundation groups. The second pass below
        // fills mPiles in the same order.
        for (int n = 0; n < group_count; n++) {
            mGroup[n] = new PileGroup(n, this);
            number += mGroup[n].mPile.length;
            if (mGroup[n].mFoundation)
                count++;
        }
        mFoundationGroupCount = count;
        mPiles = new Pile[number];

        number = 0;
        for (PileGroup group: mGroup)
            for (Pile pile: group.mPile) {
                mPiles[number] = pile;
                number++;
            }
    }

    /**
     * Only type 0 games autoplay. The user's off or collect-all setting overrides the rule, and
     * any other setting falls back to the level read from the rule bits.
     */
    public int getAutoplayType() {
        if (mGameType != 0)
            return AUTOPLAY_DISABLED;

        switch (mGamePage.mActivity.mSettings.getAutoplay()) {
            case Settings.AUTOPLAY_OFF:
                return AUTOPLAY_DISABLED;
            case Settings.AUTOPLAY_COLLECT_ALL:
                return AUTOPLAY_ALL;
            default:
                return mAutoplayType;
        }
    }

    public void setScreenSize(int screen_width, int screen_height) {
        // For example, with a normal card width of 60, widths below 600 use the normal layout and
        // wider screens use the landscape one.
        int screen_type = (screen_width < CardData.getNormalWidth(mGamePage.mActivity) * 10) ?
                SCREEN_NORMAL : SCREEN_LANDSCAPE;

        mScreen.set(0, 0, screen_width, screen_height);
        mScreenType = screen_type;

        CardSize size = CardSize.get(screen_type == SCREEN_LANDSCAPE ? mLandscapeCardSize : mNormalCardSize);

        // Card data is rebuilt only when the needed size changes; the old data is released first.
        if (mCardData == null || mCardData.mSizeType != size) {
            if (mCardData != null)
                mCardData.release();

            mCardData = new CardData(mGamePage.mActivity, size, null, true);
        }
        mPack.setCardData(mCardData);

        correctPackAndPiles();
    }

    /**
     * Releasing first leaves mCardData null, so setScreenSize always builds fresh card data. This
     * happens only once a screen size is known.
     */
    public void updateCardData() {
        int w = mScreen.width();
        int h = mScreen.height();

        if (w > 0 && h > 0) {
            releaseCardData();
            setScreenSize(w, h);
            mRedrawRect = mScreen;
        }
    }

    public void releaseCardData() {
        if (mCardData != null) {
            mCardData.release();
            mCardData = null;
            mRedrawRect = mScreen;
        }
    }

    void ResetSelection() {
    }

    /**
     * Only items whose bounds meet the clip are drawn. The pack is painted before the piles,
     * except during a deal, when it is painted after them. The pending dirty area is dropped
     * because this draw covers it.
     */
    void draw(Canvas canvas, Rect clip_rect) {
        if (!mDeal && Rect.intersects(mPack.mBounds, clip_rect))
            mPack.draw(canvas);

        for (Pile pile: mPiles) {
            if (Rect.intersects(pile.mCardBounds, clip_rect))
                pile.draw(canvas, clip_rect);
        }

        if (mDeal && Rect.intersects(mPack.mBounds, clip_rect))
            mPack.draw(canvas);

        if (mDraw != null)
            mDraw.additionalDraw(canvas, clip_rect);

        mRedrawRect = null;
    }

    /**
     * A full relayout needs card data; without it, mNeedCorrect stays set until a later call. A
     * full invalidate makes any partial dirty area pointless, so that area is dropped.
     */
    public void CorrectAndRedrawIfNeed() {
        if (mNeedCorrect && mCardData != null) {
            correctPackAndPiles();
            mNeedCorrect = false;
            mGamePage.invalidateGameView();
            mRedrawRect = null;
        }

        if (mRedrawRect != null) {
            mGamePage.invalidateGameView(mRedrawRect);
            mRedrawRect = null;
        }
    }

    /**
     * The first rect is copied so that later unions do not change the caller's rect.
     */
    public void addRedrawRect(Rect rect) {
        if (mRedrawRect != null)
            mRedrawRect.union(rect);
        else mRedrawRect = new Rect(rect);
    }

    /**
     * Moves one card: from_pile null takes the pack's last card, and to_pile null appends the card
     * to the pack. Without animation, next_action is posted to the page. With animation, it goes
     * to the card move view. Returns false, logs, and runs no next action when the removed card is
     * null.
     */
    final boolean MoveCard(Pile from_pile, int from_number, Pile to_pile, int to_number, boolean f_open, GameAction next_action) {
        Card card;

        if (from_pile == null) {
            if (!isAnimation())
                addRedrawRect(mPack.mBounds);

            card = mPack.mWorkPack.removeLast();
            card.mOpen = f_open;
            mPack.Correct();
        } else {
            // Without animation, the old bounds are marked before removal so the vacated area is
            // repainted.
            if (!isAnimation())
                addRedrawRect(from_pile.mCardBounds);

            boolean have_next = false;
            Card prev_card = null;
            int prev_x = 0;
            int prev_y = 0;

            // The position of the card below is saved so that, after Correct, a shift in the
            // pile's layout can be seen and the new bounds repainted too.
            if (from_number > 0)
                prev_card = from_pile.getCard(from_number - 1);

            if (from_number < from_pile.size() - 1)
                have_next = true;

            if (prev_card != null) {
                prev_x = prev_card.xPos;
                prev_y = prev_card.yPos;
            }

            card = from_pile.remove(from_number);
            from_pile.Correct();

            if (have_next || (prev_card != null && (prev_x != prev_card.xPos || prev_y != prev_card.yPos)))
                addRedrawRect(from_pile.mCardBounds);
        }

        if (card != null) {
            if (isAnimation()) {
                playMoveSound();
                mGamePage.getCardMoveView().setSourceCard(card, next_action);
            } else {
                playDropSound();
            }

            if (f_open)
                card.mOpen = true;

            // A card is locked when it leaves a foundation pile. Every card in the target pile is
            // unlocked first.
            card.mLock = from_pile != null && from_pile.mOwner.mFoundation;

            card.mMark = false;
            if (to_pile != null) {
                for (Card tmp: to_pile)
                    tmp.mLock = false;

                to_pile.insert(card, to_number);
                to_pile.Correct();

                // During animation the card below the insertion point gets offset 0, and the
                // moving card gets -1 once the move starts.
                if (isAnimation()) {
                    if (to_number > 0)
                        to_pile.getCard(to_number - 1).mNextOffset = 0;
                }
                else addRedrawRect(to_pile.mCardBounds);
            } else {
                mPack.mWorkPack.add(card);
                mPack.Correct();
                if (!isAnimation())
                    addRedrawRect(mPack.mBounds);
            }

            CorrectAndRedrawIfNeed();

            if (isAnimation()) {
                playMoveSound();
                card.mNextOffset = -1;
                mGamePage.getCardMoveView().start(card, to_pile);
            } else if (next_action != null) {
                mGamePage.post(new RunnableAndRedraw(next_action));
            }
        } else {
            StringBuilder str = new StringBuilder("Null card. ");

            if (from_pile != null) {
                str.append("Card number = ");
                str.append(from_number);
                str.append("; pile size = ");
                str.append(from_pile.size());
            } else {
                str.append("Move from Pack. Pack size = ");
                str.append(mPack.mWorkPack.size());
            }

            Log.e("Game.MoveCard", str.toString());
            return false;
        }

        return true;
    }

    /**
     * A count of 1 goes through MoveCard, taking the source's top card and appending it to the
     * target. The card is opened only when the target is a pile and stays closed going to the
     * pack. Larger counts move a block, and the count is clamped to the source size.
     */
    final void MoveCards(Pile from_pile, Pile to_pile, int count, GameAction next_action) {
        if (count == 1)
            MoveCard(from_pile, from_pile == null ? 0 : from_pile.size() - 1, to_pile,
                    to_pile == null ? 0 : to_pile.size(), to_pile != null, next_action);
        else {
            CardList cards;

            if (from_pile == null) {
                if (!isAnimation())
                    addRedrawRect(mPack.mBounds);

                // Cards taken from the pack come out last first and are opened, so the block is in
                // reverse pack order.
                cards = new CardList();
                for (int i = 0; i < count; i++) {
                    cards.add(mPack.mWorkPack.removeLast());
                    cards.lastElement().mOpen = true;
                }
                mPack.Correct();
            } else {
                if (!isAnimation())
                    addRedrawRect(from_pile.mCardBounds);

                if (count > from_pile.size())
                    count = from_pile.size();

                Card prev_card;
                int prev_x;
                int prev_y;
                // prev_card is the card just below the moved block. For a pile of 5 and a count of
                // 2, it is the card at index 2.
                if (count < from_pile.size())
                    prev_card = from_pile.getCard(from_pile.size() - count - 1);
                else
                    prev_card = null;

                if (prev_card != null) {
                    prev_x = prev_card.xPos;
                    prev_y = prev_card.yPos;
                } else {
                    prev_x = 0;
                    prev_y = 0;
                }

                // Cards going back to the pack are removed one by one from the end and closed,
                // which reverses their order.
                if (to_pile == null) {
                    cards = new CardList();
                    for (int i = 0; i < count; i++) {
                        cards.add(from_pile.removeLast());
                        cards.lastElement().mOpen = false;
                    }
                } else cards = from_pile.removeLast(count);
                from_pile.Correct();

                if (prev_card != null && (prev_x != prev_card.xPos || prev_y != prev_card.yPos))
                    addRedrawRect(from_pile.mCardBounds);
            }

            for (Card tmp: cards)
                tmp.mMark = false;

            if (isAnimation()) {
                playMoveSound();
                mGamePage.getCardMoveView().setSourceCards(cards, next_action);
            } else {
                playDropSound();
            }

            if (to_pile != null) {
                for (Card tmp: to_pile)
                    tmp.mLock = false;

                to_pile.add(cards);
                to_pile.Correct();
                if (!isAnimation())
                    addRedrawRect(to_pile.mCardBounds);
            }
            else {
                mPack.mWorkPack.add(cards);
                mPack.Correct();
                if (!isAnimation())
                    addRedrawRect(mPack.mBounds);
            }

            CorrectAndRedrawIfNeed();

            if (isAnimation()) {
                for (Card tmp: cards)
                    tmp.mNextOffset = -1;

                // The card just below the added block gets offset 0. For a target of 7 cards after
                // adding 3, that is index 3. The guard skips this when the block fills the whole
                // pile.
                if (to_pile != null && count < to_pile.size())
                    to_pile.getCard(to_pile.size() - count - 1).mNextOffset = 0;

                mGamePage.getCardMoveView().start(cards, to_pile);
            } else if (next_action != null) {
                mGamePage.post(new RunnableAndRedraw(next_action));
            }
        }
    }

    /**
     * The game is won only when the pack reports it is finished and every pile passes its group's
     * finish condition, checked on its top card's mask, or on 0 for an empty pile.
     */
    final boolean isWinFinish() {
        if (!mPack.isFinish())
            return false;

        for (Pile pile: mPiles) {
            if (!pile.mOwner.mFinishCondition.Examine(pile.size() > 0 ? pile.lastElement().mCardMask : 0, pile.mNumber, null))
                return false;
        }

        return true;
    }

    /**
     * Starts a deal from a given card order; it clears the trash and redeal count, resets piles,
     * places fixed cards and marks the game started before dealing.
     */
    void DealStart(byte[] start_pack, int game_number, boolean f_deal_animation, GameAction finish_action) {
        mTrash.clear();
        mRedealCurrent = 0;
        for (Pile pile: mPiles)
            pile.Reset();

        mPack.StartDeal(start_pack);
        for (PileGroup group: mGroup)
            group.SetFixedCard();

        setStartedFlag();

        (new DealAction(finish_action)).start(f_deal_animation);
    }

    /**
     * Same as the overload above, but the pack is built from a game number, and whatever number
     * StartDeal returns is passed back.
     */
    int DealStart(int game_number, boolean f_deal_animation, GameAction finish_action) {
        mTrash.clear();
        mRedealCurrent = 0;
        for (Pile pile: mPiles)
            pile.Reset();

        int number = mPack.StartDeal(game_number);

        for (PileGroup group: mGroup)
            group.SetFixedCard();

        setStartedFlag();

        (new DealAction(finish_action)).start(f_deal_animation);
        return number;
    }

    /**
     * Gathers the pack and removable piles into one list, rebuilds the pack, then deals again.
     * Piles that are kept are marked complete so DealAction skips them.
     */
    void RedealStart(boolean f_deal_animation, byte[] start_pack, GameAction finish_action) {
        int pack_size = mPack.mWorkPack.size();
        CardList cards;
        if (pack_size > 0)
            cards = mPack.mWorkPack.removeLast(pack_size);
        else cards = new CardList();

        for (PileGroup group: mGroup) {
            // A group is cleared when it is a redeal group or, with redeal disabled, when it is
            // not a foundation, since && binds tighter than ||.
            boolean f_remove = group.mRedealPile || !mEnableRedeal && !group.mFoundation;
            if (f_remove)
                for (Pile pile: group.mPile) {
                    if (group.mRedealCondition.Examine(pile.size() > 0? pile.lastElement().mCardMask : 0, pile.mNumber, null)) {
                        if (pile.size() > 0)
                            cards.add(pile.removeLast(pile.size()));
                        pile.Reset();
                    } else pile.setDealCompleted();
                }
            else for (Pile pile: group.mPile)
                pile.setDealCompleted();
        }

        if (start_pack != null) {
            // each byte holds the suit in the high nibble and the value in the low nibble
            for (byte type: start_pack) {
                int suit = type >> 4;
                int value = type & 0xF;
                int n = 0;
                // Each byte takes the first matching card from the collected list. For example,
                // 0x2A takes the first card with suit 2 and value 10. Cards not named are appended
                // afterwards.
                for (Card card: cards) {
                    if (card.mSuit == suit && card.mValue == value) {
                        mPack.mWorkPack.add(cards.remove(n));
                        break;
                    }
                    n++;
                }
            }

            if (cards.size() > 0)
                mPack.mWorkPack.add(cards);
        } else if (mRedealNotDeal)
            mPack.mWorkPack.add(cards);
        else mPack.Deal(Pack.RANDOM_GAME_NUMBER, cards, mPack.mWorkPack);

        // Subclass hook called after the pack is rebuilt and before fixed cards are restored and
        // the deal starts.
        Redeal_DealCardFinish();

        for (PileGroup group: mGroup) {
            boolean f_remove = group.mRedealPile || !mEnableRedeal && !group.mFoundation;
            if (f_remove)
                for (Pile pile: group.mPile)
                    if (pile.size() == 0 && group.mFixedCardFlag )
                        pile.SetFixedCard();
        }

        mRedealCurrent++;

        (new DealAction(finish_action)).start(f_deal_animation);
    }

    abstract protected void Redeal_DealCardFinish();

    /**
     * These default touch handlers do nothing and return false.
     */
    boolean PenDown(int x, int y) {
        return false;
    }

    boolean PenUp(int x, int y) {
        return false;
    }

    boolean PenDrag(int x, int y) {
        return false;
    }

    public MainActivity getActivity() {
        return mGamePage.mActivity;
    }

    public boolean isAnimation() {
        return mGamePage.mActivity.mSettings.isAnimation();
    }

    public boolean isDealAnimation() {
        return mGamePage.mActivity.mSettings.isDealAnimation();
    }

    public boolean isHidePackSize() {
        return mGamePage.mActivity.mSettings.isHidePackSize();
    }

    public boolean isHidePackRedeal() {
        return mGamePage.mActivity.mSettings.isHidePackRedeal();
    }

    boolean isMirrorLayout() {
        return mGamePage.mActivity.mSettings.isMirrorLayout();
    }

    boolean isMoveByTapping() {
        return mGamePage.mActivity.mSettings.isMoveByTapping();
    }

    /**
     * Number of groups flagged as foundation, counted once in the constructor.
     */
    private final int mFoundationGroupCount;

    public int getFoundationGroupCount() {
        return mFoundationGroupCount;
    }

    public abstract void initToolbar();

    public GameListElement getGameInfo() {
        return mGameInfo;
    }

    public int getGameType() {
        return mGameType;
    }

    /**
     * Each sound is played only when the activity has a move sound object; take, drop and move use
     * indexes 0, 1 and 2.
     */
    public final void playTakeSound() {
        if (mGamePage.mActivity.mMoveSound != null)
            mGamePage.mActivity.mMoveSound.play(0);
    }

    public final void playDropSound() {
        if (mGamePage.mActivity.mMoveSound != null)
            mGamePage.mActivity.mMoveSound.play(1);
    }

    public final void playMoveSound() {
        if (mGamePage.mActivity.mMoveSound != null)
            mGamePage.mActivity.mMoveSound.play(2);
    }

    public final CardData getCardData() {
        return mCardData;
    }

    public GameView getGameView() {
        return mGamePage.mGameView;
    }

    /**
     * Builds a mask of the customization options that would change this game. Games that are not
     * customizable get 0. Carpet games can only be offered TWO_REDEAL, and only when redeal is
     * disabled.
     */
    public int getCustomizeMask() {
        if (!mGameInfo.isCustomizable())
            return 0;
        else if (mGameInfo.isCarpetType())
            return mEnableRedeal? 0 : Customization.TWO_REDEAL.MASK;

        int result = 0;

        if (mPack.isUse()) {
            if (mPack.getOriginalOpenCount() > 1)
                result |= Customization.PACK_OPEN_BY_ONE.MASK;

            // A limited positive round count can be made unlimited. A count of 0 qualifies only
            // when exactly one non-foundation pack pile exists.
            int round_count = mPack.getOriginalRoundCount();
            if (round_count < UNLIMITED_PACK_ROUND) {
                if (round_count > 0)
                    result |= Customization.PACK_UNLIMITED_ROUND.MASK;
                else {
                    int count = 0;

                    for (PileGroup  group: mGroup)
                        if (!group.mFoundation && group.mPackPile)
                            count += group.mPile.length;

                    if (count == 1)
                        result |= Customization.PACK_UNLIMITED_ROUND.MASK;
                }
            }
        }

        switch(mGameType) {
            case 1:
            case 2:
                result |= Customization.SHUFFLE.MASK;
                break;

            case 0:
                // In type 0 games, foundations that forbid removal can allow it. Tableau groups
                // that accept cards can allow any card on an empty pile, either when empty piles
                // refuse cards or when their fixed empty card fails both mask tests.
                for (PileGroup group: mGroup)
                    if (group.mFoundation) {
                        if (group.mRemoveType == Pile.REMOVE_DISABLE)
                            result |= Customization.FOUNDATION_ENABLE_REMOVE.MASK;
                    } else if (group.mAddType != Pile.ADD_DISABLE)
                        switch (group.mAddEmptyType) {
                            case Pile.ADD_EMPTY_DISABLE:
                                result |= Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK;
                                break;
                            case Pile.ADD_EMPTY_FIXED:
                                if ((group.mAddEmptyCard & 0x3FFF) != 1 &&
                                        (group.mAddEmptyCard & 0x3FFE) != 0x3FFE)
                                    result |= Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK;
                                break;
                        }

                // Two redeals are offered when redeal is off or below 2 and the game has both
                // foundation and non-foundation groups.
                if ((!mEnableRedeal || mRedealCount < 2) && mGroup.length > 0) {
                    int count = 0;

                    for (PileGroup group: mGroup)
                        if (group.mFoundation)
                            count++;

                    if (count > 0 && count < mGroup.length)
                        result |= Customization.TWO_REDEAL.MASK;
                }
                break;
        }

        if (mNoWrap)
            result |= Customization.WRAP_CARDS.MASK;

        return result;
    }

    /**
     * Returns 0 here, so isNoWrap equals mNoWrap unless a subclass reports WRAP_CARDS.
     */
    public int getCustomization() {
        return 0;
    }

    public boolean isNoWrap() {
        return mNoWrap && (getCustomization() & Customization.WRAP_CARDS.MASK) == 0;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public void setStartedFlag() {
        mStarted = true;
    }

    /**
     * This depends on the Pile constants being ordered so that anything above ADD_ONE_ONLY or
     * REMOVE_ANY_ONE involves more than one card.
     */
    protected boolean isUseCardSeries() {
        for (PileGroup group: mGroup)
            if (group.mAddType > Pile.ADD_ONE_ONLY ||
                    group.mRemoveType > Pile.REMOVE_ANY_ONE)
                return true;

        return false;
    }

    protected boolean isStoreCardNumber() {
        for (PileGroup group: mGroup)
            if (group.mRemoveType == Pile.REMOVE_ANY_ONE)
                return true;

        return false;
    }

    /**
     * Does nothing without card data. It finds the vertical center and card unit, adjusting both
     * for pyramid layouts, then lets each group position its piles.
     */
    protected void correctPackAndPiles() {
        if (mCardData != null) {
            mPack.Correct();

            int center = (mScreen.top + mScreen.bottom) / 2;
            int half_card_height = mCardData.Height / 2;

            // Pyramid layouts are fitted vertically in units of half_card_height.
            // Type 2 rows start at mPos*2, type 3 rows one unit higher, and each row spans 2
            // units. The start values 8 and -8 are replaced by the first row found.
            if (mGameInfo.isPyramidType()) {
                int top = 8;
                int bottom = -8;

                // Pack pile groups and rows with other coordinate types are left out of the
                // vertical span.
                for(PileGroup group: mGroup)
                    if (!group.mPackPile) {
                        CardsLayout layout = (mScreenType == SCREEN_LANDSCAPE)?
                                group.mLandscapeLayout : group.mLayout;

                        switch (layout.Top.mType) {
                            case Coordinate.FROM_CENTER:
                                int val = layout.Top.mPos*2;
                                if (val < top)
                                    top = val;

                                if (val + 2 > bottom)
                                    bottom = val + 2;
                                break;

                            case Coordinate.FROM_CENTER_PLUS_HALF_CARD:
                                val = layout.Top.mPos*2 - 1;
                                if (val < top)
                                    top = val;

                                if (val + 2 > bottom)
                                    bottom = val + 2;
                                break;
                        }
                    }

                int y0 = center + top*half_card_height;
                int y1 = center + bottom*half_card_height;
                // If the span spills off screen, the center moves so the top row meets the screen
                // top. The unit also shrinks when the span is taller than the screen. Example: h =
                // 800, top = -2, bottom = 6 gives center = mScreen.top + 200, and half_card_height =
                // 100 if the span did not fit.
                if (y0 < mScreen.top || y1 > mScreen.bottom) {
                    int h = mScreen.bottom - mScreen.top;
                    center = mScreen.top + (-top*h) / (bottom - top);
                    if (y1 - y0 > h)
                        half_card_height = h / (bottom - top);
                }
            }

            for (PileGroup group: mGroup)
                group.Correct(center, half_card_height);
        }
    }
}
