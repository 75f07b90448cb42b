/*
 * Lays out, draws and checks the move rules for one pile of cards. Most settings come from the
 * owning PileGroup, and game state comes through mOwner.mGame. Correct computes card positions
 * inside mBounds and is rerun when contents or bounds change; draw and the hit tests isBelong and
 * getOverlapping then read those positions. Dealing goes through Reset, then optionally
 * SetFixedCard, then DealStep calls until the pile reports completion, with DealFinish opening the
 * top card. isEnableRemove and isEnableAdd are the base checks for Autoplay, the variant finders
 * and the complex-move checks; masks use value bits 0x3fff and suit bits 0xf0000.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.telsafen.android.cards.CardData;

import java.util.Vector;

/**
 * The pile is itself the card list. Its cards are reached through firstElement, lastElement and
 * the next and prev links that the loops below walk.
 */
@SuppressWarnings("serial")
public final class Pile extends CardList {
    /**
     * Group whose shared settings (add and remove types, conditions, layouts, visibility, start
     * rules) drive almost every decision in this class.
     */
    public final PileGroup mOwner;
    /**
     * Screen area given to the pile. Correct does nothing while its width or height is zero, and
     * the squeeze arithmetic fits the fanned cards inside it.
     */
    final Rect mBounds = new Rect();
    /**
     * Either this pile's own close region or the group's shared one, chosen in the constructor by
     * the group's start-open mode.
     */
    final CloseRegion mCloseRegion;
    /**
     * Rectangle of a card at the pile origin. The layout methods set it, then Correct refills it
     * through getBounds once the card positions are known.
     */
    public final Rect mCardBounds = new Rect();

    /**
     * mNumber is passed to every condition check as the pile's number, and pile 0 gets special
     * treatment in isEnableRemove when the group sets mDisableEmptyFirstPile.
     */
    final int mNumber, mStartSize, mFixedSuit, mFixedValue;

    boolean mShuffleOpen[];
    /**
     * mEmptyCard is the mask of cards an empty pile shows it accepts. Its value bits pick the
     * placeholder symbol in draw, and CorrectEmptyCard recomputes it.
     */
    int mShuffleSize, mEmptyCard;
    /**
     * Set by the layout methods when cards are squeezed closer than the normal offset or stacked
     * out of sight at one spot.
     */
    boolean mExpandable;

    /**
     * Values for the group's mRemoveType, checked by isEnableRemove and by the move searchers.
     */
    public static final int REMOVE_DISABLE = 0;
    public static final int REMOVE_LAST_ONLY = 1;
    public static final int REMOVE_ANY_ONE = 2;
    public static final int REMOVE_ONE_OR_SERIES = 3;
    public static final int REMOVE_SERIES_ONLY = 4;

    /**
     * Values for the group's mAddType. Any value above ADD_DISABLE lets getAddCard and
     * getEmptyAddCard return a non-zero mask.
     */
    public static final int ADD_DISABLE = 0;
    public static final int ADD_ONE_ONLY = 1;
    public static final int ADD_ONE_OR_SERIES = 2;
    public static final int ADD_SERIES_ONLY = 3;

    /**
     * Values for the group's mStartType. The two fixed-size kinds compare below
     * START_SIZE_CONDITION, and isDealComplete and SetFixedCard rely on that ordering.
     */
    public static final int START_SIZE_COMMON = 0;
    public static final int START_SIZE_INDIVIDUAL = 1;
    public static final int START_SIZE_CONDITION = 2;

    /**
     * Values for the group's mStartOpen. The layout treats those below START_COMMON_CLOSE_REGIONS
     * as allowing half-spaced closed cards.
     */
    public static final int START_ALL_OPEN = 0;
    public static final int START_ALL_CLOSE_EXCEPT_LAST = 1;
    public static final int START_ALL_CLOSE = 2;
    public static final int START_COMMON_CLOSE_REGIONS = 3;
    public static final int START_INDIVIDUAL_CLOSE_REGIONS = 4;

    /**
     * Where DealStep puts the pack card that satisfies the start condition.
     */
    public static final int START_LAST_CARD_TO_PILE_END = 0;
    public static final int START_LAST_CARD_TO_PILE_START = 1;
    public static final int START_LAST_CARD_TO_PACK = 2;

    /**
     * Values for the group's empty-pile add setting, read by Reset and getEmptyAddCard.
     */
    public static final int ADD_EMPTY_DISABLE = 0;
    public static final int ADD_EMPTY_ANY = 1;
    public static final int ADD_EMPTY_FIXED = 2;

    /**
     * Values for the group's mVisible, choosing between full fanning, stacking all but the top
     * card, or fanning as many as fit.
     */
    public static final int VISIBLE_ALL = 0;
    public static final int VISIBLE_ONLY_LAST = 1;
    public static final int VISIBLE_OPTIMAL = 2;

    /**
     * Results of getComplexMovePileType, describing how an empty pile can hold cards during a
     * complex move.
     */
    public static final int COMPLEX_TYPE_DISABLE = 0;
    public static final int COMPLEX_TYPE_SERIES = 1;
    public static final int COMPLEX_TYPE_ONLY_ONE = 2;

    int mLetter = -1;
    /**
     * Origin where the first card, or the empty placeholder, is placed. Set by HorizontalCorrect
     * or VerticalCorrect.
     */
    int xPos;
    int yPos;
    /**
     * Centre of the placeholder rectangle, computed together with mCardBounds.
     */
    int xEmptyCenter;
    int yEmptyCenter;

    /**
     * Set once dealing into this pile is over. Reset clears it, and DealStep returns false at once
     * while it is set.
     */
    private boolean mDealComplete;

    /**
     * Copies the group's defaults or reads pile-specific values from the game's rule source,
     * depending on the group's flags.
     */
    Pile(int number, PileGroup group) {
        mOwner = group;
        mNumber = number;

        // These are order-dependent calls on one shared rule object: fixed suit and value first,
        // then the individual start size, then an individual close region. A group without a flag
        // skips that read.
        BitStack rule = group.mGame.mSource.mRule;

        if (mOwner.mFixedCardFlag) {
            mFixedSuit = rule.getInt(2);
            mFixedValue = rule.getInt(4);
        }
        else {
            mFixedSuit = 0;
            mFixedValue = 0;
        }

        // A pile-specific start size is read only for START_SIZE_INDIVIDUAL; other start types use
        // the group's common size.
        mStartSize = mOwner.mStartType == START_SIZE_INDIVIDUAL ? rule.getIntF(4, 13) : mOwner.mStartSize;
        // Only START_INDIVIDUAL_CLOSE_REGIONS builds a new region from the rule. Every other mode
        // shares the group's region object.
        mCloseRegion = mOwner.mStartOpen == START_INDIVIDUAL_CLOSE_REGIONS ? new CloseRegion(rule) : mOwner.mCloseRegion;
    }

    /**
     * Recomputes where each card of the pile sits. It picks the vertical or horizontal layout,
     * then refreshes mCardBounds.
     */
    public void Correct() {
        CardData card_data = mOwner.mGame.getCardData();

        // Without a real area or card images there is nothing to measure, so card positions keep
        // their previous values.
        if (mBounds.width() == 0  || mBounds.height() == 0 || card_data == null)
            return;

        // Cleared here so the layout methods can set it again when this pass needs squeezing or
        // stacking.
        mExpandable = false;

        // Layout codes below LEFT_TO_RIGHT are the vertical ones, TOP_DOWN and BOTTOM_UP.
        if (mOwner.getCardLayout() < CardsLayout.LEFT_TO_RIGHT )
            VerticalCorrect();
        else
            HorizontalCorrect();

        getBounds(mCardBounds);
    }

    /**
     * Puts every card at the pile origin. All but the top card are marked with offset -1, which
     * draw treats as not shown, and the top card gets offset 0.
     */
    private void CorrectVisibleOnlyLast() {
        int x = xPos, y = yPos;

        int size = size();
        Card card = firstElement();
        // The counter starts at 1 so the loop stops one card early, leaving the top card for the
        // block below.
        int i = 1;
        for (; i < size && card != null; card = card.next, i++) {
            card.xPos = x;
            card.yPos = y;
            card.mNextOffset = -1;
            mExpandable = true;
        }
        if (card != null) {
            card.xPos = x;
            card.yPos = y;
            card.mNextOffset = 0;
        }
    }

    /**
     * Stacks the oldest cards at the origin and fans the newest visible_count. For example, size
     * 10 and visible_count 7 give 3 stacked cards with offset -1, 6 fanned cards with offset
     * next_offset, and the top card with offset 0. If visible_count is at least size, no card is
     * stacked.
     */
    private void CorrectVisibleOptimal(int off_x, int off_y, int next_offset,
                                       int visible_count) {
        int x = xPos, y = yPos;

        int size = size();
        Card card = firstElement();
        int i = 0;
        for (; i < size - visible_count && card != null; card = card.next, i++) {
            card.xPos = x;
            card.yPos = y;
            card.mNextOffset = -1;
            mExpandable = true;
        }
        for (; i < size - 1 && card != null; card = card.next, i++) {
            card.xPos = x;
            card.yPos = y;
            card.mNextOffset = next_offset;
            x += off_x;
            y += off_y;
        }
        if (card != null) {
            card.xPos = x;
            card.yPos = y;
            card.mNextOffset = 0;
        }
    }

    /**
     * Places a horizontal pile. It sets the origin from direction and alignment, then fans the
     * cards. Closed cards at the bottom take a third of the normal offset, and all offsets shrink
     * when the run is wider than mBounds.
     */
    private void HorizontalCorrect() {
        CardData card_data = mOwner.mGame.getCardData();

        CardsLayout layout;
        if (mOwner.mGame.mScreenType == Game.SCREEN_LANDSCAPE)
            layout = mOwner.mLandscapeLayout;
        else
            layout = mOwner.mLayout;

        int card_width = card_data.Width;
        int card_height = card_data.Height;
        int card_x_offset = card_data.xOffset;

        // In a mirrored layout the horizontal direction is swapped. The vertical alignment is not
        // affected.
        boolean f_mirror = mOwner.mGame.isMirrorLayout();

        // 2: left to right, 3: right to left
        int direction;
        switch(layout.Layout) {
            case CardsLayout.LEFT_TO_RIGHT:
                direction = f_mirror ? CardsLayout.RIGHT_TO_LEFT : CardsLayout.LEFT_TO_RIGHT;
                break;
            case CardsLayout.RIGHT_TO_LEFT:
                direction = f_mirror ? CardsLayout.LEFT_TO_RIGHT : CardsLayout.RIGHT_TO_LEFT;
                break;
            default:
                return;
        }

        int off_x, next_offset;
        switch(direction) {
            case CardsLayout.LEFT_TO_RIGHT:
                xPos = mBounds.left;

                off_x = card_x_offset;
                // next_offset is the direction code stored in each fanned card's mNextOffset. The
                // last card gets 0 and stacked cards get -1.
                next_offset = 3;
                break;
            case CardsLayout.RIGHT_TO_LEFT:
                xPos = mBounds.right - card_width;
                off_x = -card_x_offset;
                next_offset = 4;
                break;
            default:
                return;
        }

        // Any alignment other than bottom or center places the cards along the top edge of
        // mBounds.
        switch (layout.Align) {
            case CardsLayout.ALIGN_BOTTOM:
                yPos = mBounds.bottom - card_height;
                break;
            case CardsLayout.ALIGN_CENTER:
                yPos = mBounds.top + (mBounds.height() - card_height) / 2;
                break;
            default:
                yPos = mBounds.top;
                break;
        }

        // The placeholder rectangle and its centre are set before the size check, so they are
        // valid for an empty pile too.
        mCardBounds.set(xPos, yPos, xPos + card_width, yPos + card_height);
        xEmptyCenter = xPos + card_width / 2;
        yEmptyCenter = yPos + card_height / 2;
        int size = size();

        switch(size) {
            case 0:
                break;
            case 1:
                firstElement().xPos = xPos;
                firstElement().yPos = yPos;
                firstElement().mNextOffset = 0;
                break;
            default:

                // These two modes lay out the pile themselves and return, so the half-spacing of
                // closed cards and the squeezing below apply only to VISIBLE_ALL.
                switch (mOwner.mVisible) {
                    case VISIBLE_ONLY_LAST:
                        CorrectVisibleOnlyLast();
                        return;
                    case VISIBLE_OPTIMAL:
                        // Number of cards that fit side by side at the full offset. For example,
                        // width 300, card width 100 and offset 30 give 200 / 30 + 1 = 7.
                        CorrectVisibleOptimal(off_x, 0, next_offset,
                                (mBounds.width() - card_width) / card_x_offset + 1);
                        return;
                }

                int x = xPos, y = yPos;

                int close_count = 0;
                Card card = firstElement();

                // Half-spacing applies only when the deal opens cards by the simple all-open or
                // all-closed rules and every card is fanned.
                boolean f_half_close_offset = mOwner.mStartOpen < START_COMMON_CLOSE_REGIONS
                        && mOwner.mVisible == VISIBLE_ALL;

                if (f_half_close_offset) {
                    // Counts closed cards from the bottom up to the first open one. The counter
                    // starts at 1, so the top card is never counted and close_count stays at most
                    // size - 1.
                    int i = 1;
                    for (; i < size && card != null; card = card.next, i++) {
                        if (card.mOpen)
                            break;
                        close_count++;
                    }
                }

                // close_off_x keeps the sign of off_x, so it is already negative for
                // right-to-left. close_width is a plain width.
                int close_off_x = off_x / 3;
                int close_width = close_count * card_x_offset / 3;

                // Width the fanned pile needs. For example, 10 cards with 2 closed, offset 30 and
                // card width 100 give 7 * 30 + 20 + 100 = 330.
                int w = (size - close_count - 1) * card_x_offset + close_width
                        + card_width;

                // The offsets below are recomputed as positive sizes, and the sign is restored
                // afterwards for right-to-left.
                if (w > mBounds.width()) {
                    close_off_x = card_x_offset / 3;

                    // If closed and open cards are mixed, only the open spacing shrinks. In the
                    // example, (300 - 100 - 20) / 7 = 25 is kept because it is at least the closed
                    // spacing of 10.
                    if (close_count > 0 && close_count < size - 1) {
                        off_x = (mBounds.width() - card_width - close_width)
                                / (size - close_count - 1);
                        // If open cards would sit closer than closed ones, all cards get the same
                        // spacing instead.
                        if (off_x < close_off_x) {
                            off_x = (mBounds.width() - card_width) / (size - 1);
                            close_off_x = off_x;
                        }
                    } else {
                        // With no closed run, or with all but the top card closed, the spacing is
                        // uniform. Dividing by size - 1 is safe here because this branch runs only
                        // when size is at least 2.
                        off_x = (mBounds.width() - card_width) / (size - 1);
                        mExpandable = true;
                    }
                    if (direction == CardsLayout.RIGHT_TO_LEFT) {
                        close_off_x = -close_off_x;
                        off_x = -off_x;
                    }
                }

                // Lays out the closed run first, then the open cards, then the top card.
                card = firstElement();
                int i = 0;
                for (; i < close_count && card != null; card = card.next, i++) {
                    card.xPos = x;
                    card.yPos = y;
                    card.mNextOffset = next_offset;
                    x += close_off_x;
                }
                // Skips one index so the open loop stops before the top card, which is placed by
                // the block that follows.
                i++;
                for (; i < size && card != null; card = card.next, i++) {
                    card.xPos = x;
                    card.yPos = y;
                    card.mNextOffset = next_offset;
                    x += off_x;
                }
                // The top card gets offset 0, which marks it as the end of the fan.
                if (card != null) {
                    card.xPos = x;
                    card.yPos = y;
                    card.mNextOffset = 0;
                }
                break;
        }
    }

    /**
     * Vertical counterpart of HorizontalCorrect, with the same half-spacing and squeeze rules
     * applied to heights.
     */
    private void VerticalCorrect() {
        CardData card_data = mOwner.mGame.getCardData();

        CardsLayout layout;
        if (mOwner.mGame.mScreenType == Game.SCREEN_LANDSCAPE)
            layout = mOwner.mLandscapeLayout;
        else
            layout = mOwner.mLayout;

        final int card_width = card_data.Width;
        final int card_height = card_data.Height;
        final int card_y_offset = card_data.yOffset;

        boolean f_mirror = mOwner.mGame.isMirrorLayout();

        // 0: top to bottom, 1: bottom to top
        int off_y, next_offset;
        switch (layout.Layout) {
            case CardsLayout.TOP_DOWN:
                yPos = mBounds.top;
                off_y = card_y_offset;
                next_offset = 1;
                break;
            case CardsLayout.BOTTOM_UP:
                yPos = mBounds.bottom - card_height;
                off_y = -card_y_offset;
                next_offset = 2;
                break;
            default:
                return;
        }

        // Mirroring here swaps right and left alignment, and only for those two cases. Centered
        // piles are unaffected.
        switch (layout.Align) {
            case CardsLayout.ALIGN_RIGHT:
                xPos = !f_mirror ? mBounds.right - card_width : mBounds.left;
            break;
            case CardsLayout.ALIGN_CENTER:
                xPos = mBounds.left + (mBounds.width() - card_width) / 2;
                break;
            default:
                xPos = f_mirror ? mBounds.right - card_width : mBounds.left;
                break;
        }

        mCardBounds.set(xPos, yPos, xPos + card_width, yPos + card_height);
        xEmptyCenter = xPos + card_width / 2;
        yEmptyCenter = yPos + card_height / 2;

        int size = size();

        switch(size) {
            case 0:
                break;
            case 1:
                firstElement().xPos = xPos;
                firstElement().yPos = yPos;
                firstElement().mNextOffset = 0;
                break;
            default:
                switch (mOwner.mVisible) {
                    case VISIBLE_ONLY_LAST:
                        CorrectVisibleOnlyLast();
                        return;
                    case VISIBLE_OPTIMAL:
                        CorrectVisibleOptimal(0, off_y, next_offset,
                                (mBounds.height() - card_height) / card_y_offset + 1);
                        return;
                }

                int x = xPos, y = yPos;

                int close_count = 0;
                Card card = firstElement();

                boolean f_half_close_offset = (mOwner.mStartOpen < START_COMMON_CLOSE_REGIONS)
                        && (mOwner.mVisible == VISIBLE_ALL);
                if (f_half_close_offset) {
                    int i = 1;
                    for (; i < size && card != null; card = card.next, i++) {
                        if (card.mOpen)
                            break;
                        close_count++;
                    }
                }

                int close_off_y = off_y / 3;
                int close_height = close_count * card_y_offset / 3;

                int h = (size - close_count - 1) * card_y_offset + close_height
                        + card_height;
                // Same squeeze as the horizontal case: closed cards get a third of the full
                // offset, and open spacing shrinks first.
                if (h > mBounds.height()) {
                    close_off_y = card_y_offset / 3;

                    if (close_count > 0 && close_count < size - 1) {
                        off_y = (mBounds.height() - card_data.Height - close_height)
                                / (size - close_count - 1);
                        if (off_y < close_off_y) {
                            off_y = (mBounds.height() - card_height) / (size - 1);
                            close_off_y = off_y;
                        }
                    } else {
                        off_y = (mBounds.height() - card_height) / (size - 1);
                        mExpandable = true;
                    }
                    // The direction is read from the layout directly, because no mirrored
                    // direction exists vertically.
                    if (layout.Layout == CardsLayout.BOTTOM_UP) {
                        close_off_y = -close_off_y;
                        off_y = -off_y;
                    }
                }

                card = firstElement();
                int i = 0;
                for (; i < close_count && card != null; card = card.next, i++) {
                    card.xPos = x;
                    card.yPos = y;
                    card.mNextOffset = next_offset;
                    y += close_off_y;
                }
                i++;
                for (; i < size && card != null; card = card.next, i++) {
                    card.xPos = x;
                    card.yPos = y;
                    card.mNextOffset = next_offset;
                    y += off_y;
                }
                if (card != null) {
                    card.xPos = x;
                    card.yPos = y;
                    card.mNextOffset = 0;
                }
                break;
        }
    }

    /**
     * Empties the pile before a new deal and sets the empty mask to 999423 or 0, depending on
     * whether the group allows adding to an empty pile at all.
     */
    void Reset() {
        clear();
        mEmptyCard = mOwner.mAddEmptyCard == ADD_EMPTY_DISABLE ? 0
                : 999423;

        mDealComplete = false;
    }

    /**
     * Moves the card matching mFixedSuit and mFixedValue out of the game's work pack, opens it,
     * and makes it this pile's next card.
     */
    void SetFixedCard() {
        CardList pack = mOwner.mGame.mPack.mWorkPack;

        int n = 0;
        // The card is removed while the pack is being iterated, but the loop breaks right after,
        // so the iterator is not used again. If no card matches, nothing is added.
        for (Card card : pack)
            if (card.mValue == mFixedValue && card.mSuit == mFixedSuit) {
                card.mOpen = true;
                add(pack.remove(n));
                break;
            } else
                n++;

        // A fixed-size pile whose start size is already reached by the fixed card needs no
        // dealing.
        if (mOwner.mStartType < Pile.START_SIZE_CONDITION && size() >= mStartSize)
            mDealComplete = true;
    }

    /**
     * number is the index the next dealt card will take. For example, with
     * START_ALL_CLOSE_EXCEPT_LAST and a start size of 4, only index 3 is dealt open.
     */
    boolean isDealCardOpen(int number) {
        boolean f_result = true;

        switch (mOwner.mStartOpen) {
            case START_ALL_OPEN:
                break;
            case START_ALL_CLOSE_EXCEPT_LAST:
                if (number != mStartSize - 1)
                    f_result = false;
                break;
            case START_ALL_CLOSE:
                f_result = false;
                break;
            case START_COMMON_CLOSE_REGIONS:
            case START_INDIVIDUAL_CLOSE_REGIONS:
                // A card is dealt closed if its index lies in any region [first, first + length).
                for (int i = 0; i < mCloseRegion.mCount; i++)
                    if (number >= mCloseRegion.mFirst[i]
                            && number < mCloseRegion.mFirst[i]
                            + mCloseRegion.mLength[i]) {
                        f_result = false;
                        break;
                    }
                break;
        }
        return f_result;
    }

    /**
     * Dealing can stop short when the pack runs out. The top card may then sit below the start
     * size and be closed, so it is opened here and its area redrawn.
     */
    void DealFinish() {
        if (size() > 0 && !lastElement().mOpen
                && mOwner.mStartOpen == START_ALL_CLOSE_EXCEPT_LAST) {
            lastElement().mOpen = true;
            mOwner.mGame.addRedrawRect(lastElement().getRect());
        }
        mDealComplete = true;
    }

    /**
     * Marks dealing complete without a step when the group is unusable, or when a fixed-size pile
     * has reached its start size. The && binds tighter than ||, so the size test applies only to
     * fixed-size types.
     */
    boolean isDealComplete() {
        if (!mDealComplete
                && (!mOwner.isEnableUse() || mOwner.mStartType < START_SIZE_CONDITION
                && size() >= mStartSize))
            mDealComplete = true;
        return mDealComplete;
    }

    /**
     * Deals at most one card from the top of the game's work pack. Without an action the card is
     * moved at once; with one, game.MoveCard animates it. Returns true when a card was dealt or a
     * move started, and false once the pile is done.
     */
    boolean DealStep(GameAction deal_action) {
        if (mDealComplete)
            return false;

        if (!mOwner.isEnableUse()) {
            mDealComplete = true;
            return false;
        }

        CardList pack = mOwner.mGame.mPack.mWorkPack;
        int size = size();

        // The openness is decided from the current size, which is the index the new card takes.
        boolean f_open = isDealCardOpen(size);

        switch (mOwner.mStartType) {
            case Pile.START_SIZE_COMMON:
            case Pile.START_SIZE_INDIVIDUAL:
                // Stops when the start size is reached or the pack is empty, so a short pack still
                // ends the deal cleanly.
                if (size >= mStartSize || pack.size() == 0) {
                    DealFinish();
                    break;
                }
                // A direct deal can finish the pile on the same step. An animated deal leaves that
                // to a later call, which meets the size check above.
                if (deal_action == null) {
                    add(pack.removeLast());
                    lastElement().mOpen = f_open;
                    if (size() >= mStartSize)
                        DealFinish();
                }
                else {
                    mOwner.mGame.MoveCard(null, 1, this, size, f_open, deal_action);
                    return true;
                }
                return true;
            // Condition-based piles keep taking pack cards until the top pack card fits the start
            // condition's mask.
            case Pile.START_SIZE_CONDITION:
                int card_mask = mOwner.mStartCondition.getNextCard(0);
                int new_card_mask = pack.lastElement().mCardMask;
                // A match requires every bit of the pack card's mask to be inside the condition
                // mask.
                if ((card_mask & new_card_mask) == new_card_mask)
                    switch (mOwner.mStartLastCard) {
                        case Pile.START_LAST_CARD_TO_PILE_END:
                            mDealComplete = true;
                            break;
                        case Pile.START_LAST_CARD_TO_PILE_START:
                            mDealComplete = true;
                            if (deal_action == null) {
                                insert(pack.removeLast(), 0);
                                firstElement().mOpen = f_open;
                            }
                            else
                                mOwner.mGame.MoveCard(null, 1, this, 0, f_open, deal_action);
                            return true;
                        // The matching card stays in the pack if the pile already has cards. An
                        // empty pile falls through and takes it, so the pile does not end up
                        // empty.
                        case Pile.START_LAST_CARD_TO_PACK:
                            if (size > 0) {
                                DealFinish();
                                return false;
                            }
                    }

                if (deal_action == null) {
                    add(pack.removeLast());
                    lastElement().mOpen = f_open;
                }
                else
                    mOwner.mGame.MoveCard(null, 1, this, size, f_open, deal_action);
                return true;
        }
        return false;
    }

    /**
     * Recomputes the empty-pile mask and returns true if it changed, for example after the pack's
     * available cards change.
     */
    boolean CorrectEmptyCard() {
        int empty_old = mEmptyCard;
        mEmptyCard = getEmptyAddCard();
        return empty_old != mEmptyCard;
    }

    /**
     * Opens the top card if it is closed and the group's open condition accepts it, recording the
     * change in memory when memory is given. For an empty pile it refreshes the empty mask
     * instead. Returns whether anything changed.
     */
    boolean OpenLastCard(MoveMemory memory) {
        boolean result = false;
        if (size() > 0) {
            Card card = lastElement();
            if (card != null && !card.mOpen
                    && mOwner.mOpenCondition.Examine(card.mCardMask, mNumber, null)) {
                card.mOpen = true;
                result = true;
                if (memory != null)
                    memory.addOpenCard(this);
            }
        }
        else
            result = CorrectEmptyCard();
        return result;
    }

    /**
     * Draws the cards through the list's own draw, or the empty placeholder when no card is shown.
     */
    @Override
    void draw(Canvas g, Rect clip_rect) {
        CardData card_data = mOwner.mGame.getCardData();
        if (card_data == null)
            return;

        boolean f_invisible = true;

        // The pile counts as invisible when it is empty or no card has an offset other than -1.
        for (Card card : this)
            if (card.mNextOffset != -1) {
                f_invisible = false;
                break;
            }

        if (f_invisible) {
            // The placeholder is drawn only when at least one value bit is set. Otherwise an empty
            // pile that accepts nothing draws nothing.
            if ((mEmptyCard & 0x3fff) != 0) {
                int symbol = -1;

                int mask = 1;
                int available_cards = mOwner.mGame.mPack
                        .getAvailableCards();
                // A symbol is picked only when exactly one value bit is set and the pack has that
                // value. For example, value bits equal to 1 << 12 give symbol 12. Any other mask
                // draws with symbol -1.
                for (int n = 0; n <= 13; n++, mask <<= 1)
                    if ((mEmptyCard & 0x3fff) == mask
                            && (available_cards & mask) != 0) {
                        symbol = n;
                        break;
                    }
                card_data.drawEmpty(g, xPos, yPos, symbol);
            }
        } else
            super.draw(g, clip_rect);
    }

    /**
     * Tells whether count cards starting at index number may be taken from this pile. Out-of-range
     * indexes, empty piles and unusable groups fail first.
     */
    boolean isEnableRemove(int number, int count) {
        boolean result = false;
        int size = size();
        if (size == 0 || number >= size || !mOwner.isEnableUse())
            return false;

        // A group with removal disabled allows it only for foundations, and only when the game's
        // customization sets FOUNDATION_ENABLE_REMOVE. That path skips the open-card check below.
        if (mOwner.mRemoveType == REMOVE_DISABLE)
            result = mOwner.mFoundation
                    && (mOwner.mGame.getCustomization() & Customization.FOUNDATION_ENABLE_REMOVE.MASK) != 0;
        else {
            Card card = getCard(number);
            if (mOwner.mRemoveCondition.Examine(card.mCardMask, mNumber, mOwner))
                if (!mOwner.mDisableEmptyFirstPile || mNumber != 0 || size != count) {
                    result = true;
                    switch (mOwner.mRemoveType) {
                        case REMOVE_LAST_ONLY:
                            if (count > 1 || number != size - 1)
                                return false;
                            break;
                        case REMOVE_ANY_ONE:
                            if (count > 1)
                                return false;
                            break;
                        // No break: series-only also falls into the next case, so the run must
                        // reach the top of the pile and pass the group's series order test.
                        case REMOVE_SERIES_ONLY:
                            if (mOwner.mRemoveSeriesSize != count)
                                return false;
                        case REMOVE_ONE_OR_SERIES:
                            if (number + count != size
                                    || !mOwner.mRemoveSeries
                                    .TestOrder(card, count, true))
                                return false;
                            break;
                    }

                    // Every card being moved must be open. This walks count cards up from the
                    // first one.
                    for (int i = 0; i < count; i++) {
                        if (!card.mOpen)
                            return false;
                        card = card.next;
                    }
                }
        }
        return result;
    }

    /**
     * Asks the removal condition with card mask 0 and this pile's number, for a non-empty pile
     * only.
     */
    final boolean isEnableType1Remove() {
        return size() > 0 && mOwner.mRemoveCondition.Examine(0, mNumber, null);
    }

    /**
     * Tells whether count cards headed by first_card may be put on this pile. It checks capacity,
     * the add and empty-pile conditions, the add type and series order, and finally that the head
     * card fits the mask from getAddCard.
     */
    boolean isEnableAdd(Pile from_pile, int count, Card first_card) {
        if (from_pile == this || from_pile == null || first_card == null
                || !mOwner.isEnableUse() || mOwner.mAddType == Pile.ADD_DISABLE
                || size() + count > getMaxSize()
                || !mOwner.mAddCondition.Examine(first_card.mCardMask, mNumber, from_pile.mOwner)
                || size() == 0 && !mOwner.mAddEmptyCondition.Examine(first_card.mCardMask, mNumber, from_pile.mOwner))
            return false;

        switch (mOwner.mAddType) {
            case Pile.ADD_ONE_ONLY:
                if (count > 1)
                    return false;
                break;
            // No break: series-only needs the exact series size and then the same order test as
            // one-or-series. The last argument is false only for foundations in games whose type
            // is not 2.
            case Pile.ADD_SERIES_ONLY:
                if (count != mOwner.mAddSeriesSize)
                    return false;
            case Pile.ADD_ONE_OR_SERIES:
                if (!mOwner.mAddSeries.TestOrder(first_card, count,
                        !mOwner.mFoundation || mOwner.mGame.mGameType == 2))
                    return false;
        }

        int mask;
        // A value-0 head card has no mask of its own. One is derived from the first non-zero card
        // in the run, stepped back once per card before it with getPrevCard. For example, in a run
        // of two value-0 cards followed by card X, the mask becomes getPrevCard applied twice to
        // X's mask.
        if (first_card.mValue == 0) {
            if (mOwner.mFoundation && mOwner.mGame.mGameType != 2)
                return false;
            // If every card in the run has value 0, the head keeps the mask 999423.
            mask = 999423;
            Card card = first_card.next;
            int k = 1;
            for (; k < count; k++, card = card.next)
                if (card.mValue != 0) {
                    mask = card.mCardMask;
                    for (; k > 0; k--)
                        mask = mOwner.mAddSeries.getPrevCard(mask);
                    break;
                }
        } else
            mask = first_card.mCardMask;

        // The head card's mask is narrowed to the cards this pile accepts next.
        mask &= getAddCard();

        // at least one suit bit and one value bit must remain
        return (mask & 0xf0000) != 0
                && (mask & 0x3fff) != 0;
    }

    /**
     * Mask of cards this pile accepts on top. An empty pile uses getEmptyAddCard, and a non-zero
     * top card gives mAdd.getNextCard of its mask.
     */
    int getAddCard() {
        int result = 0;
        if (mOwner.mAddType > Pile.ADD_DISABLE) {
            int size = size();
            if (size > 0)
                if (lastElement().mValue == 0) {
                    Card card = lastElement().prev;
                    result = getEmptyAddCard();
                    int k = 1;
                    for (; k < size; k++, card = card.prev)
                        if (card.mValue != 0) {
                            result = mOwner.mAdd.getNextCard(card.mCardMask);
                            break;
                        }
                    for (; k > 0; k--)
                        result = mOwner.mAdd.getNextCard(result);
                } else
                    result = mOwner.mAdd.getNextCard(lastElement().mCardMask);
            else
                result = getEmptyAddCard();
        }
        return result;
    }

    /**
     * Mask a card must fit to go on this pile when it is empty. It starts from the group's empty
     * type, drops rejected values, and is always narrowed to the cards the pack makes available.
     */
    int getEmptyAddCard() {
        int result = 0;
        if (mOwner.mAddType > Pile.ADD_DISABLE) {
            switch (mOwner.mAddEmptyType) {
                case Pile.ADD_EMPTY_ANY:
                    result = 999423;
                    break;
                case Pile.ADD_EMPTY_FIXED:
                    result = mOwner.mAddEmptyCard;
                    break;
            }
            // Tests each of the 14 value bits, with the suit bits kept, against the empty
            // condition and clears the values it rejects.
            if (!(mOwner.mAddEmptyCondition instanceof ConditionEmpty))
                for (int mask = 1; mask < 16384; mask <<= 1)
                    if ((mask & result) != 0)
                        if (!mOwner.mAddEmptyCondition.Examine(0xf0000 & result
                                | mask, mNumber, null))
                            result &= ~mask;

            // The TABLEAU_ANY_CARD_TO_EMPTY customization widens non-foundation piles to 999423,
            // except when the group's fixed empty card has value bits exactly 1.
            if ((mOwner.mGame.getCustomization() & Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK) != 0
                    && !mOwner.mFoundation && (mOwner.mAddEmptyCard & 0x3fff) != 1)
                result = 999423;
        }
        return mOwner.mGame.mPack.getAvailableCards() & result;
    }

    /**
     * Picks the highest-priority move into this pile from all non-foundation piles. Ties keep the
     * first pile found. size is taken before any card moves and serves as the target index of an
     * animated single-card move.
     */
    boolean Autoplay(MoveMemory moves, boolean f_ignore_lock, GameAction autoplay_action, boolean new_move) {
        int number = 0, count = 0, priority = 0;
        Pile src_pile = null;

        Game game = mOwner.mGame;
        final int size = size();

        // Only non-foundation groups are searched as sources. Within a group, the source's remove
        // type decides which indexes and run lengths are tried.
        for (PileGroup from_group : game.mGroup) {
            if (from_group.mFoundation)
                continue;

            for (Pile from_pile : from_group.mPile) {
                if (from_pile.size() <= 0)
                    continue;

                Card card = from_pile.lastElement();
                if (card == null)
                    break;

                int n = from_pile.size() - 1;

                int k;
                switch (from_group.mRemoveType) {
                    case Pile.REMOVE_LAST_ONLY:
                        if (card.mLock && !f_ignore_lock
                                || !from_pile.isEnableRemove(n, 1)
                                || !isEnableAdd(from_pile, 1, card))
                            break;
                        k = from_pile.getAutoplayPriority(this, n, 1, card);
                        if (src_pile == null || k > priority) {
                            src_pile = from_pile;
                            priority = k;
                            number = n;
                            count = 1;
                        }
                        break;
                    case Pile.REMOVE_ANY_ONE:
                        // Every card from the top down is tried singly, skipping locked ones
                        // unless locks are ignored.
                        for (; n >= 0 && card != null; n--, card = card.prev) {
                            if (card.mLock && !f_ignore_lock)
                                continue;
                            if (from_pile.isEnableRemove(n, 1)
                                    && isEnableAdd(from_pile, 1, card)) {
                                k = from_pile.getAutoplayPriority(this, n, 1, card);
                                if (src_pile == null || k > priority) {
                                    src_pile = from_pile;
                                    priority = k;
                                    number = n;
                                    count = 1;
                                }
                            }
                        }
                        break;
                    case Pile.REMOVE_ONE_OR_SERIES:
                        // A target that takes one card at a time is offered only the source's top
                        // card.
                        if (mOwner.mAddType == Pile.ADD_ONE_ONLY) {
                            if (card.mLock && !f_ignore_lock
                                    || !from_pile.isEnableRemove(n, 1)
                                    || !isEnableAdd(from_pile, 1, card))
                                break;
                            k = from_pile.getAutoplayPriority(this, n, 1, card);
                            if (src_pile == null || k > priority) {
                                src_pile = from_pile;
                                priority = k;
                                number = n;
                                count = 1;
                            }
                        } else if (mOwner.mAddType > Pile.ADD_ONE_ONLY) {
                            // Runs grow from the top one card at a time. The loop stops at the
                            // first closed card or the first length the source refuses to give.
                            // Locked heads are skipped without ending the run.
                            int from_pile_size = from_pile.size();
                            for (int cnt = 1; cnt <= from_pile_size
                                    && card != null && card.mOpen
                                    && from_pile.isEnableRemove(n, cnt); cnt++, n--, card = card.prev)
                                if (!card.mLock || f_ignore_lock) {
                                    if (isEnableAdd(from_pile, cnt, card)) {
                                        k = from_pile.getAutoplayPriority(this, n, cnt, card);
                                        if (src_pile == null || k > priority) {
                                            src_pile = from_pile;
                                            priority = k;
                                            number = n;
                                            count = cnt;
                                        }
                                    }
                                }
                        }
                        break;
                    case Pile.REMOVE_SERIES_ONLY:
                        // The run length is taken from this pile's add series size, and the run
                        // must end at the source's top.
                        int cnt = mOwner.mAddSeriesSize;
                        if (from_pile.size() >= cnt
                                && mOwner.mAddType > Pile.ADD_ONE_ONLY) {
                            n = from_pile.size() - cnt;

                            card = from_pile.getCard(n);
                            if (card != null && (!card.mLock || f_ignore_lock)
                                    && from_pile.isEnableRemove(n, cnt)
                                    && isEnableAdd(from_pile, cnt, card)) {
                                k = from_pile.getAutoplayPriority(this, n, cnt, card);
                                if (src_pile == null || k > priority) {
                                    src_pile = from_pile;
                                    priority = k;
                                    number = n;
                                    count = cnt;
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Nothing legal was found, so no move is recorded and the caller gets false.
        if (src_pile == null)
            return false;

        // new_move starts a new move number, so autoplays chained onto one player move can share a
        // number.
        if (new_move)
            moves.IncreaseMoveNumber();

        // Runs always end at the source's top and are taken with removeLast. Single cards may come
        // from the middle under REMOVE_ANY_ONE, so they are removed by index. Either way,
        // mNeedCorrect asks the game to lay the piles out again.
        if (count > 1) {
            moves.addSeriesCardMove(src_pile, this, count);
            if (autoplay_action == null) {
                add(src_pile.removeLast(count));
                game.mNeedCorrect = true;
            } else
                game.MoveCards(src_pile, this, count, autoplay_action);
        } else {
            moves.addOneCardMove(src_pile, number, this);
            if (autoplay_action == null) {
                add(src_pile.remove(number));
                game.mNeedCorrect = true;
            } else
                game.MoveCard(src_pile, number, this, size, true, autoplay_action);
        }

        return true;
    }

    /**
     * Scores moving a card from this pile to to_pile. The score is this pile's size plus a base:
     * 500 if this group accepts adds, plus 100 when the card below the moved one is closed;
     * otherwise 200 or 100 by mEmptySource. For example, 6 cards with a closed card underneath
     * score 606.
     */
    int getAutoplayPriority(Pile to_pile, int number, int count,
                            Card first_card) {
        int priority;
        if (mOwner.mAddType != Pile.ADD_DISABLE) {
            priority = 500;
            if (number > 0) {
                Card card = getCard(number - 1);
                if (card != null && !card.mOpen)
                    priority += 100;
            }
        } else
            priority = mOwner.mEmptySource ? 200 : 100;

        // Onto an empty target, with several foundation groups, the base drops to 0 if another
        // pile of the target's group already starts with the card's suit. The score is then just
        // this pile's size.
        if (to_pile.size() == 0) {
            if (mOwner.mGame.getFoundationGroupCount() > 1)
                for (Pile pile : to_pile.mOwner.mPile)
                    if (pile != to_pile && pile.size() > 0) {
                        Card card = pile.firstElement();
                        if (card != null && card.mSuit == first_card.mSuit)
                            priority = 0;
                    }
        }
        return size() + priority;
    }

    /**
     * Ranks this pile as a target for a move from pile. A foundation scores 6, or 2 when the
     * source is a foundation of the same group. An empty pile scores 3, or 1 when all of a
     * same-group source would just move over. Otherwise it scores 5 for a suit match with the top
     * card and 4 for no match.
     */
    int getAddPriority(Pile pile, int number, int count, Card first_card) {
        if (mOwner.mFoundation)
            return pile.mOwner.mFoundation && mOwner == pile.mOwner ? 2 : 6;

        if (size() == 0)
            return count == pile.size() && mOwner == pile.mOwner ? 1 : 3;

        return first_card.mSuit == lastElement().mSuit ? 5 : 4;
    }

    /**
     * The smaller of the group's cap and the add condition's cap for this pile.
     */
    int getMaxSize() {
        return Math.min(mOwner.mMaxSize, mOwner.mAddCondition.getMaxSize(this));
    }

    /**
     * Counts how many top cards of from_pile can go here one after another. It moves them for real
     * to test each step, then puts them back. Moving c, b, a and returning a, b, c restores the
     * source order.
     */
    int getSequentiallyAddCount(Pile from_pile) {
        int count = 0;
        while (from_pile.size() > 0
                && from_pile.isEnableRemove(from_pile.size() - 1, 1)
                && isEnableAdd(from_pile, 1, from_pile.lastElement())) {
            add(from_pile.removeLast());
            count++;
        }

        // Counts the value-0 cards at the top of the moved cards.
        int i = 0, joker_count = 0;
        Card card = lastElement();
        for (; i < count && card.mValue == 0; i++, joker_count++) {
            card = card.prev;
        }

        for (i = 0; i < count; i++)
            from_pile.add(removeLast());

        // Value-0 cards on top are not counted unless every moved card has value 0. For example, 3
        // moved cards with a value-0 card on top give 2.
        if (joker_count < count)
            count -= joker_count;

        // A single card is not a sequential move, so counts of 0 or 1 return 0.
        if (count <= 1)
            count = 0;

        return count;
    }

    /**
     * Finds the longest run from from_pile's top that can be moved here in one go using empty
     * piles as temporary space. Returns its length, or 0 when none of 2 or more cards works.
     */
    int getComplexAddCount(Pile from_pile) {
        if (mOwner.mAddType == Pile.ADD_DISABLE)
            return 0;

        int count = 0;

        int max_size = getMaxSize();
        Card card = from_pile.lastElement();

        // The scan needs room for at least one card and an open top card.
        if (max_size > size() && card.mOpen) {
            int find_card = getAddCard();

            int work_card;
            // A value-0 top card stands for 999423, except that foundations refuse it.
            if (card.mValue == 0) {
                if (mOwner.mFoundation)
                    return 0;
                work_card = 999423;
            } else
                work_card = card.mCardMask;

            // Walks down the source, checking that each card matches getPrevCard of the card
            // above. It stops at a closed card, a mismatch, a value-0 card on a foundation, or
            // reaching this pile's maximum size.
            for (int n = 2; n <= from_pile.size(); n++) {
                card = card.prev;
                if (max_size <= size() + n || !card.mOpen)
                    break;

                work_card = mOwner.mAdd.getPrevCard(work_card);
                if (card.mValue == 0) {
                    if (mOwner.mFoundation)
                        break;
                } else if ((card.mValueMask & work_card) == 0
                        || (card.mSuitMask & work_card) == 0)
                    break;
                else
                    work_card = card.mCardMask;

                // count keeps the longest run whose bottom card fits this pile's add mask in both
                // a value bit and a suit bit.
                if ((work_card & find_card & 0x3fff) != 0
                        && (work_card & find_card & 0xf0000) != 0)
                    count = n;
            }

            // Empty piles other than source and target are counted as temporary space by their
            // complex type. Non-empty piles are DISABLE and not counted.
            int single_count = 0, series_count = 0;
            for (Pile pile : mOwner.mGame.mPiles)
                if (pile != from_pile && pile != this)
                    switch (pile.getComplexMovePileType()) {
                        case Pile.COMPLEX_TYPE_SERIES: series_count++; break;
                        case Pile.COMPLEX_TYPE_ONLY_ONE: single_count++; break;
                    }
            // If series_count was also 0, it becomes -1, and the series_count > 0 test below then
            // leaves n at 0.
            if (single_count == 0) {
                series_count--;
                single_count++;
            }

            // Only empty piles of the other piles count as temporary space. series_count counts
            // those that accept a series and single_count those that take one card. With no
            // single-card pile, one series pile is counted as single-card instead. n = single_count
            // + sum over i = 1..series_count of (single_count + 1) * i. Example: series_count = 2
            // and single_count = 1 give n = 1 + 2 + 4 = 7, so a run of up to 8 cards can be moved.
            int n = 0, n_count = series_count + single_count;
            if (n_count >= 2 && series_count > 0) {
                n += single_count;
                for (int i = 1; i <= series_count; i++)
                    n += (single_count + 1) * i;
            }

            // Moves to the bottom card of the longest run found above.
            card = from_pile.lastElement();
            int i = 1;
            for (; i < count; i++)
                card = card.prev;

            // Tries shorter runs until one fits: enough free piles to park each card but the
            // bottom one, or enough staged capacity. The run's bottom card must be addable alone.
            for (; count > 1; count--, card = card.next)
                if (n_count >= count - 1 || n >= count - 1)
                    if (isEnableAdd(from_pile, 1, card))
                        return count;
            return 0;
        }
        return 0;
    }

    /**
     * Tells whether the top count cards of from_pile can move here as one complex move. It checks
     * open cards, capacity, the series order under mAdd, and whether the free piles can hold the
     * cards in between.
     */
    boolean isEnableComplexAdd(Pile from_pile, int count) {
        Card card = from_pile.lastElement();
        if (card == null || !card.mOpen || mOwner.mAddType == Pile.ADD_DISABLE
                || getMaxSize() < size() + count)
            return false;

        // Walks down to the run's bottom card. Any closed card in the run fails the move.
        int i = 1;
        for (; i < count; i++) {
            card = card.prev;
            if (!card.mOpen)
                return false;
        }

        // A value-0 bottom card takes its mask from the first non-zero card above it, stepped back
        // with getPrevCard. That mask must still share a suit bit and a value bit with this pile's
        // add mask.
        if (card.mValue == 0) {
            int mask = 999423;
            Card card2 = card.next;
            for (int k = 1; k < count; k++) {
                if (card2.mValue == 0)
                    card2 = card2.next;
                else {
                    mask = card2.mCardMask;
                    for (; k > 0; k--)
                        mask = mOwner.mAdd.getPrevCard(mask);
                    break;
                }
            }

            mask &= getAddCard();
            if ((mask & 0xf0000) == 0
                    || (mask & 0x3fff) == 0)
                return false;
        }

        // The bottom card must be addable alone, and the whole run must follow this group's add
        // order.
        if (!isEnableAdd(from_pile, 1, card)
                || !mOwner.mAdd.TestOrder(card, count, !mOwner.mFoundation))
            return false;

        int single_count = 0, series_count = 0;
        for (Pile pile : mOwner.mGame.mPiles)
            if (pile != from_pile && pile != this)
                switch (pile.getComplexMovePileType()) {
                    case Pile.COMPLEX_TYPE_SERIES:
                        series_count++;
                        break;
                    case Pile.COMPLEX_TYPE_ONLY_ONE:
                        single_count++;
                        break;
                }

        // If series_count was also 0, it becomes -1, which fails the series_count > 0 test below.
        if (single_count == 0) {
            series_count--;
            single_count++;
        }

        int n_count = series_count + single_count;
        // Enough empty piles to park each card but the bottom one is always sufficient. Otherwise
        // the staged capacity n decides, e.g. series_count = 2 and single_count = 1 give n = 7.
        if (n_count >= count - 1)
            return true;

        int n = 0;
        if (n_count >= 2 && series_count > 0) {
            n += single_count;
            for (i = 1; i <= series_count; i++)
                n += (single_count + 1) * i;
        }

        return n >= count - 1;
    }

    /**
     * Classifies this pile as temporary space for complex moves. Non-empty piles are DISABLE.
     * Empty piles are DISABLE when they cannot give cards back or accept a first card freely,
     * ONLY_ONE when their capacity is below the pack's maximum size, and SERIES otherwise.
     */
    int getComplexMovePileType() {
        int result = Pile.COMPLEX_TYPE_SERIES;

        int max_size = getMaxSize();

        if (size() > 0)
            result = Pile.COMPLEX_TYPE_DISABLE;
        else {
            // Removal-disabled piles qualify only as foundations, and only with the
            // FOUNDATION_ENABLE_REMOVE customization.
            if (mOwner.mRemoveType == Pile.REMOVE_DISABLE) {
                if (!mOwner.mFoundation
                        || (mOwner.mGame.getCustomization() & Customization.FOUNDATION_ENABLE_REMOVE.MASK) == 0)
                    result = Pile.COMPLEX_TYPE_DISABLE;
            } else if (mOwner.mRemoveType == Pile.REMOVE_SERIES_ONLY
                    || mOwner.mAddType == Pile.ADD_DISABLE
                    || mOwner.mAddType == Pile.ADD_SERIES_ONLY)
                result = Pile.COMPLEX_TYPE_DISABLE;
            else if (mOwner.mAddEmptyType == Pile.ADD_EMPTY_DISABLE) {
                // An empty pile that accepts nothing can still serve when it is not a foundation
                // and TABLEAU_ANY_CARD_TO_EMPTY is set.
                if (mOwner.mFoundation
                        || (mOwner.mGame.getCustomization() & Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK) == 0)
                    result = Pile.COMPLEX_TYPE_DISABLE;
            } else {
                int available_cards = mOwner.mGame.mPack
                        .getAvailableCards();
                int mask = available_cards & 0xf3ffe;

                // A fixed empty card that does not cover every bit of available_cards & 0xf3ffe
                // disables the pile. The customization can lift this for non-foundations when the
                // available value bits are not exactly 1.
                if (mOwner.mAddEmptyType == Pile.ADD_EMPTY_FIXED
                        && (mOwner.mAddEmptyCard & mask) != mask) {
                    if (mOwner.mFoundation
                            || (available_cards & 0x3fff) == 1
                            || (mOwner.mGame.getCustomization() & Customization.TABLEAU_ANY_CARD_TO_EMPTY.MASK) == 0)
                        result = Pile.COMPLEX_TYPE_DISABLE;
                } else if (max_size < mOwner.mGame.mPack.getMaxSize())
                    result = Pile.COMPLEX_TYPE_ONLY_ONE;
            }
        }
        return result;
    }

    /**
     * Counts how many different removals this pile offers under its group's remove type, or 0 when
     * empty.
     */
    int getRemoveVariantCount() {
        int i, result = 0, size = size();
        if (size > 0)
            switch (mOwner.mRemoveType) {
                case REMOVE_DISABLE:
                    if ((mOwner.mGame.getCustomization() & Customization.FOUNDATION_ENABLE_REMOVE.MASK) != 0 && mOwner.mFoundation)
                        result++;
                    break;
                case REMOVE_LAST_ONLY:
                    if (isEnableRemove(size - 1, 1))
                        result++;
                    break;
                case REMOVE_ANY_ONE:
                    for (int n = 0; n < size; n++)
                        if (isEnableRemove(n, 1))
                            result++;
                    break;
                case REMOVE_ONE_OR_SERIES:
                    // Counts runs of growing length from the top until the first refusal. For
                    // example, if the top 3 runs pass and the 4-card run fails, the result is 3.
                    for (i = 1; i <= size && isEnableRemove(size - i, i); i++)
                        result++;
                    break;
                case REMOVE_SERIES_ONLY:
                    if (size >= mOwner.mRemoveSeriesSize
                            && isEnableRemove(size - mOwner.mRemoveSeriesSize,
                            mOwner.mRemoveSeriesSize))
                        result++;
                    break;
            }
        return result;
    }

    /**
     * Returns the source index of the first legal move from from_pile to this pile, or -1. It
     * tries the fixed series size, then the top card, then deeper cards or longer runs according
     * to the source's remove type.
     */
    int getAddVariant(Pile from_pile) {
        int i, from_size = from_pile.size();
        if (from_size == 0)
            return -1;

        switch (mOwner.mAddType) {
            case Pile.ADD_SERIES_ONLY:
                i = mOwner.mAddSeriesSize;
                int result = from_size - i;
                if (result >= 0 && from_pile.isEnableRemove(result, i)
                        && isEnableAdd(from_pile, i, from_pile.getCard(result)))
                    return result;
                break;
            case Pile.ADD_ONE_ONLY:
            case Pile.ADD_ONE_OR_SERIES:
                result = from_size - 1;
                if (from_pile.isEnableRemove(result, 1)
                        && isEnableAdd(from_pile, 1, from_pile.lastElement()))
                    return result;

                Card card;
                switch (from_pile.mOwner.mRemoveType) {
                    case REMOVE_ANY_ONE:
                        card = from_pile.firstElement();
                        // The top card was already tried above, so only indexes below it are
                        // scanned, starting from the bottom.
                        for (result = 0, i = from_size - 1; result < i; result++, card = card.next)
                            if (from_pile.isEnableRemove(result, 1)
                                    && isEnableAdd(from_pile, 1, card))
                                return result;
                        break;
                    case REMOVE_ONE_OR_SERIES:
                        if (mOwner.mAddType != Pile.ADD_ONE_OR_SERIES)
                            break;
                        // Runs of 2 or more cards from the top are tried in growing length. The
                        // first run the source will not give ends the search.
                        card = from_pile.lastElement().prev;
                        for (i = 2; i <= from_size; i++) {
                            result = from_size - i;
                            if (!from_pile.isEnableRemove(result, i))
                                break;
                            if (isEnableAdd(from_pile, i, card))
                                return result;
                            card = card.prev;
                        }
                        break;
                    case REMOVE_SERIES_ONLY:
                        if (mOwner.mAddType != Pile.ADD_ONE_OR_SERIES)
                            break;
                        i = from_pile.mOwner.mRemoveSeriesSize;
                        result = from_size - i;
                        if (result >= 0 && from_pile.isEnableRemove(result, i)
                                && isEnableAdd(from_pile, i, from_pile.getCard(result)))
                            return result;
                        break;
                }
                break;
        }

        return -1;
    }

    /**
     * Lists every legal move from from_pile to this pile as MoveVariant entries, or returns null
     * when there are none. Entries are typed ONE for direct moves, SEQUENTIALLY for one-by-one
     * runs, and COMPLEX for moves through empty piles.
     */
    Vector<MoveVariant> getAllAddVariants(Pile from_pile) {
        int i, from_size = from_pile.size();
        if (from_size == 0)
            return null;

        int count, result = 0;
        Vector<MoveVariant> return_value = new Vector<MoveVariant>();

        switch (mOwner.mAddType) {
            case Pile.ADD_SERIES_ONLY:
                i = mOwner.mAddSeriesSize;
                result = from_size - i;
                if (result >= 0 && from_pile.isEnableRemove(result, i)) {
                    Card card = from_pile.getCard(result);
                    if (isEnableAdd(from_pile, i, card))
                        return_value.add(new MoveVariant(
                                MoveVariantType.ONE, result, i, card));
                }
                break;
            case Pile.ADD_ONE_ONLY:
            case Pile.ADD_ONE_OR_SERIES:
                // Cards by one and series

                switch (from_pile.mOwner.mRemoveType) {
                    case REMOVE_ONE_OR_SERIES:
                        if (mOwner.mAddType != Pile.ADD_ONE_OR_SERIES)
                            break;

                        Card card = from_pile.firstElement();
                        // Runs are tried from the whole pile down to 2 cards. Unlike
                        // getAddVariant, a refused run does not stop the search.
                        for (i = from_size; i > 1; i--, card = card.next) {
                            result = from_size - i;
                            if (from_pile.isEnableRemove(result, i)
                                    && isEnableAdd(from_pile, i, card))
                                return_value.add(new MoveVariant(
                                        MoveVariantType.ONE, result, i, card));
                        }
                        break;
                    case REMOVE_SERIES_ONLY:
                        if (mOwner.mAddType != Pile.ADD_ONE_OR_SERIES)
                            break;

                        i = from_pile.mOwner.mRemoveSeriesSize;
                        result = from_size - i;
                        if (result >= 0 && from_pile.isEnableRemove(result, i)) {
                            card = from_pile.getCard(result);
                            if (isEnableAdd(from_pile, i, card))
                                return_value.add(new MoveVariant(
                                        MoveVariantType.ONE, result, i, card));
                        }
                        break;
                }

                // A source that gives any single card offers every index. Other sources offer only
                // the top card as a single move, plus sequential and complex runs.
                if (from_pile.mOwner.mRemoveType == Pile.REMOVE_ANY_ONE) {
                    Card card = from_pile.firstElement();
                    for (result = 0, i = from_size; result < i; result++, card = card.next)
                        if (from_pile.isEnableRemove(result, 1)
                                && isEnableAdd(from_pile, 1, card))
                            return_value.add(new MoveVariant(
                                    MoveVariantType.ONE, result, 1, card));
                } else {
                    result = from_size - 1;
                    if (from_pile.isEnableRemove(result, 1)
                            && isEnableAdd(from_pile, 1, from_pile.lastElement()))
                        return_value.add(new MoveVariant(MoveVariantType.ONE,
                                result, 1, from_pile.lastElement()));

                    // getSequentiallyAddCount moves cards to test and restores them, so from_pile
                    // is unchanged after it returns.
                    count = getSequentiallyAddCount(from_pile);
                    Card card;
                    if (count > 1) {
                        result = from_size - count;
                        card = from_pile.getCard(result);
                        // Lists each suffix of the sequential run down to 2 cards. For example,
                        // from_size 8 and count 3 give entries (5, 3) and (6, 2).
                        while (count > 1) {
                            return_value.add(new MoveVariant(
                                    MoveVariantType.SEQUENTIALLY, result, count, card));
                            result++;
                            count--;
                            card = card.next;
                        }
                    }

                    // Complex runs are tried from the whole pile down to 2 cards, and their bottom
                    // card must be addable alone.
                    card = from_pile.firstElement();
                    for (count = from_size; count > 1; count--) {
                        result = from_size - count;
                        if (isEnableAdd(from_pile, 1, card)
                                && isEnableComplexAdd(from_pile, count)) {
                            // A complex run is skipped if a ONE or COMPLEX entry with the same
                            // start, length and card already exists.
                            boolean f_exist = false;
                            for (MoveVariant variant : return_value)
                                if ((variant.Type == MoveVariantType.ONE || variant.Type == MoveVariantType.COMPLEX)
                                        && variant.Number == result
                                        && variant.Count == count
                                        && variant.card == card) {
                                    f_exist = true;
                                    break;
                                }
                            if (!f_exist)
                                return_value.add(new MoveVariant(
                                        MoveVariantType.COMPLEX, result, count,
                                        card));
                        }
                        card = card.next;
                    }
                }
                break;
        }

        return return_value.size() > 0 ? return_value : null;
    }

    /**
     * Measures how much a dragged card covers this pile. On an empty pile that accepts cards, it
     * is the overlap with the placeholder; for example, width 100, height 140 and a shift of 30 by
     * 40 give 70 * 100 = 7000. Otherwise it is the sum over the pile's cards.
     */
    int getOverlapping(Card card) {
        CardData card_data = mOwner.mGame.getCardData();
        if (card_data != null) {
            if (size() == 0) {
                if (mOwner.mAddType == ADD_DISABLE
                        || card.xPos >= xPos + card_data.Width
                        || xPos >= card.xPos + card_data.Width
                        || card.yPos >= yPos + card_data.Height
                        || yPos >= card.yPos + card_data.Height)
                    return 0;
                return (card_data.Width - Math.abs(xPos - card.xPos))
                        * (card_data.Height - Math.abs(yPos - card.yPos));
            } else {
                int overlap = 0;
                for (Card pile_card : this)
                    overlap += pile_card.getOverlapping(card);
                return overlap;
            }
        }
        return 0;
    }

    /**
     * Hit test for a screen point. An empty pile matches its placeholder only if it accepts cards,
     * and a non-empty pile matches if any card contains the point.
     */
    boolean isBelong(int x, int y) {
        CardData card_data = mOwner.mGame.getCardData();
        if (card_data != null) {
            if (size() == 0)
                return mOwner.mAddType != Pile.ADD_DISABLE
                        && xPos <= x && x < xPos + card_data.Width && yPos <= y
                        && y < yPos + card_data.Height;
            else
                for (Card card : this)
                    if (card.isBelong(x, y)) return true;
        }
        return false;
    }

    /**
     * Ends dealing for this pile without touching its cards. DealStep returns false from then on.
     */
    void setDealCompleted() {
        mDealComplete = true;
    }
}
