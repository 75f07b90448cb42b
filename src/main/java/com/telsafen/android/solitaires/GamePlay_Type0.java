/*
 * Runs touch-driven play for one solitaire style. A press on a pile with movable cards starts a
 * drag (mDrag). Each drag step finds the source run and the target pile that the drag image
 * overlaps most, and marks the cards that would move. On release, a short tap triggers a quick
 * move, opens the pack or expands a pile; otherwise the marked run is committed to the target.
 * Runs that cannot be added in one step are planned as one-card moves through helper piles
 * (ComplexMovement) or moved card by card. Hint browsing keeps mAvailableMoves,
 * mCurrentAvailableMoves and mAvailableMovesToPiles in step and draws arrows. Animated actions
 * chain by passing the next GameAction into MoveCard, so each finished step starts the next.
 */
package com.telsafen.android.solitaires;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.Toast;

import com.telsafen.android.cards.CardData;
import com.telsafen.android.select.BuildinGameInfo;
import com.telsafen.android.ui.popup.MoveSelectPopup;
import com.telsafen.android.ui.popup.ShowPilePopup;

import java.io.IOException;
import java.util.Vector;

/**
 * Also implements AdditionalDraw, so that hint arrows are painted while mDraw points at this
 * object during a hint session.
 */
final public class GamePlay_Type0 extends GamePlay implements AdditionalDraw {

    /**
     * Used twice: as the delay before a long press expands a pile, and as the cutoff (minus 50 ms)
     * for treating a release as a tap.
     */
    final private static int LONG_CLICK_DELAY = 750; //ms

    /**
     * Non-null only from a successful PenDownAction until PenUp, or until ShowAllDelay drops it
     * after expanding a pile; PenDrag and PenUp do nothing while it is null.
     */
    private DragData mDrag;

    /**
     * Null outside a hint session; when set, it always holds at least one move, because
     * getAvailableMoves returns null instead of an empty list.
     */
    private Vector<AvailableMove> mAvailableMoves = null;
    /**
     * Target piles for the current hint move; index 0 holds the pile with the highest add
     * priority, and the rest are in no particular order.
     */
    private final Vector<Pile> mAvailableMovesToPiles = new Vector<>();
    /**
     * Index into mAvailableMoves, kept in range by setCurrentAvailableMoves.
     */
    private int mCurrentAvailableMoves;
    /**
     * Created lazily on the first hint draw, because it needs the activity.
     */
    private ArrowDrawer mArrowDrawer;

    public GamePlay_Type0(GamePage view, BuildinGameInfo game_info) throws IOException {
        super(view, game_info);
    }

    @Override
    boolean isPenDownPile(Pile pile) {
        // Only piles that offer at least one way to remove cards accept a pen-down.
        return pile.getRemoveVariantCount() > 0;
    }

    @Override
    boolean isPenDownPackOpen() {
        // Pack opening is never triggered on press; PenUp handles it after deciding whether the
        // gesture was a tap.
        return false;
    }

    @Override
    void PenDownAction(int x, int y, Vector<Pile> pile_list) {
        // Without card data no drag is created, so later PenDrag and PenUp calls are ignored.
        CardData card_data = getCardData();
        if (card_data != null) {
            playTakeSound();
            mDrag = new DragData(pile_list, x, y, card_data);
            // In tap mode a press held still for LONG_CLICK_DELAY expands the nearest pile;
            // ShowAllDelay checks that this same drag is still active.
            if (isMoveByTapping()) {
                mGamePage.postDelayed(new ShowAllDelay(mDrag), LONG_CLICK_DELAY);
            }
            // setDragPos may allocate a new drag card; if memory runs out, the drag is abandoned
            // and the error text is shown.
            try {
                setDragPos(x, y);
            } catch (OutOfMemoryError ex) {
                mDrag = null;
                Toast.makeText(mGamePage.mActivity, ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Picks, among the pressed piles that are expandable or that belong to a group not showing all
     * cards (and are non-empty), the one nearest the press point. Distance is the larger of the
     * horizontal and vertical gaps to the card bounds, and zero inside them. Example: press at
     * x=10, y=50 with bounds left=30 and top..bottom spanning 0..100 gives p=20. The chosen pile's
     * marks are cleared, the drag area is redrawn and the pile popup is shown. Returns false when
     * no pile qualifies.
     */
    private boolean expandPile(DragData drag) {
        Pile expand_pile = null;
        int distance = Integer.MAX_VALUE;
        int x = drag.xStart;
        int y = drag.yStart;

        for (Pile pile : drag.piles) {
            if (pile.mExpandable || (pile.mOwner.mVisible != Pile.VISIBLE_ALL && pile.size() > 0)) {
                int p;
                if (x < pile.mCardBounds.left)
                    p = pile.mCardBounds.left - x;
                else if (x > pile.mCardBounds.right)
                    p = x - pile.mCardBounds.right;
                else
                    p = 0;

                if (y < pile.mCardBounds.top)
                    p = Math.max(p, pile.mCardBounds.top - y);
                else if (y > pile.mCardBounds.bottom)
                    p = Math.max(p, y - pile.mCardBounds.bottom);

                // The first qualifying pile is always taken; later piles replace it only when
                // strictly closer, so ties keep the earlier one.
                if (expand_pile == null || p < distance) {
                    expand_pile = pile;
                    distance = p;
                }
            }
        }

        if (expand_pile != null) {
            // Clears marks left by dragging, so the popup shows no cards flagged for moving.
            for (Card card : expand_pile)
                card.mMark = false;
            addRedrawRect(drag.rect);
            CorrectAndRedrawIfNeed();
            ShowPilePopup.show(expand_pile);
            return true;
        }

        return false;
    }

    /**
     * Moves the drag image, then searches every pile overlapped by the drag card for the
     * source/target pair with the largest overlap that accepts cards. For each pair, getAddVariant
     * gives n, the index in the source of the first card to move. A negative n means no direct
     * add. For single or series removal it then tries complex adds of the top i cards, from i=2
     * upward; the first match sets n = size - i.
     */
    private void setDragPos(int x, int y) {
        // An empty pile list means nothing under the press can be dragged, so the image is not
        // moved either.
        if (mDrag.piles.size() == 0)
            return;

        // Both the old and the new image rectangles are invalidated, so no trail is left behind.
        addRedrawRect(mDrag.rect);
        mDrag.setPos(x, y);
        addRedrawRect(mDrag.rect);

        Pile src_pile = null;
        Pile dst_pile = null;
        int number = 0;
        int overlapping = 0;
        for (Pile pile : mPiles) {
            int ov = pile.getOverlapping(mDrag.card);
            if (ov > 0) {
                for (Pile src : mDrag.piles) {
                    if (pile != src) {
                        int n = pile.getAddVariant(src);
                        int remove_type = src.mOwner.mRemoveType;
                        if (n < 0 && (remove_type == Pile.REMOVE_LAST_ONLY || remove_type == Pile.REMOVE_ONE_OR_SERIES)) {
                            for (int i = 2; i <= src.size(); i++) {
                                if (pile.isEnableComplexAdd(src, i)) {
                                    n = src.size() - i;
                                    break;
                                }
                            }
                        }


                        // Strict comparison: among pairs with equal overlap, the first one found
                        // wins.
                        if (n >= 0 && ov > overlapping) {
                            src_pile = src;
                            dst_pile = pile;
                            number = n;
                            overlapping = ov;
                        }
                    }
                }
            }
        }

        // A valid target is under the image; the marking and drag state change only when the
        // source or target pair differs from the last step.
        if (dst_pile != null && src_pile != null) {
            if (mDrag.sourcePile != src_pile || mDrag.targetPile != dst_pile) {
                boolean f_redraw_source = true;
                // REMOVE_ANY_ONE moves just the card at the given index; other types move
                // everything from that index to the top. Example: 7 cards and number 4 give count
                // 3.
                int count = src_pile.mOwner.mRemoveType == Pile.REMOVE_ANY_ONE ? 1 : src_pile.size() - number;
                // With the same source and the same number and count, nothing changes and the
                // redraw is skipped; any other difference unmarks the old source first.
                if (mDrag.sourcePile != null) {
                    if (mDrag.sourcePile != src_pile) {
                        mDrag.sourcePile.unmarkAll();
                        addRedrawRect(mDrag.sourcePile.mCardBounds);
                    } else if (mDrag.number != number || mDrag.count != count)
                        mDrag.sourcePile.unmarkAll();
                    else
                        f_redraw_source = false;
                }

                if (f_redraw_source) {
                    mDrag.sourcePile = src_pile;
                    mDrag.number = number;
                    mDrag.count = count;

                    // The drag image becomes a copy of the first card to move, and is set up like
                    // the placeholder card in DragData's constructor. It is replaced only when the
                    // value or suit differs, which avoids a new allocation on every step.
                    Card card = src_pile.getCard(number);
                    if (card.mValue != mDrag.card.mValue || card.mSuit != mDrag.card.mSuit) {
                        mDrag.card = new Card(card);
                        mDrag.card.mNextOffset = 5;
                        mDrag.card.mOpen = true;
                        mDrag.setPos(mDrag.xPos, mDrag.yPos);
                    }
                    // Marks count cards by following next links from the first moved card,
                    // stopping early at the end of the chain.
                    for (int i = 0; i < count && card != null; i++) {
                        card.mMark = true;
                        card = card.next;
                    }
                    addRedrawRect(mDrag.sourcePile.mCardBounds);
                }
                // When only the target changed, both the old and the new target bounds are redrawn
                // so the highlight moves.
                if (mDrag.targetPile != dst_pile) {
                    if (mDrag.targetPile != null)
                        addRedrawRect(mDrag.targetPile.mCardBounds);
                    mDrag.targetPile = dst_pile;
                    addRedrawRect(mDrag.targetPile.mCardBounds);
                }
            }
        } else {
            // No valid target: clear marks and both piles, reset number and count, and show the
            // value -1, suit -1 placeholder again.
            if (mDrag.sourcePile != null) {
                mDrag.sourcePile.unmarkAll();
                addRedrawRect(mDrag.sourcePile.mCardBounds);
                mDrag.sourcePile = null;
                mDrag.number = mDrag.count = 0;
            }
            if (mDrag.targetPile != null) {
                addRedrawRect(mDrag.targetPile.mCardBounds);
                mDrag.targetPile = null;
                mDrag.number = mDrag.count = 0;
            }
            if (mDrag.card.mValue != -1 || mDrag.card.mSuit != -1) {
                mDrag.card = new Card(-1, -1, getCardData());
                mDrag.card.mNextOffset = 5;
                mDrag.card.mOpen = true;
                mDrag.setPos(mDrag.xPos, mDrag.yPos);
            }
        }
        // Applies all collected redraw rectangles and layout corrections once per drag step.
        CorrectAndRedrawIfNeed();
    }

    @Override
    boolean PenDrag(int x, int y) {
        if (mDrag != null) {
            setDragPos(x, y);
            return true;
        }
        return false;
    }

    @Override
    boolean PenUp(int x, int y) {
        if (mDrag == null) return false;

        DragData drag = mDrag;
        mDrag = null;
        mDraw = null;
        addRedrawRect(drag.rect);
        if (drag.sourcePile != null)
            addRedrawRect(drag.sourcePile.mCardBounds);

        if (drag.targetPile != null)
            addRedrawRect(drag.targetPile.mCardBounds);

        // A tap counts only when it is released at least 50 ms before LONG_CLICK_DELAY, which is
        // 700 ms after the press, and within half of TOUCH_AREA of the start.
        if (System.currentTimeMillis() < mPenDownTime + LONG_CLICK_DELAY - 50 && drag.maxDrag <= TOUCH_AREA / 2) {
            // In tap mode, the tapped card is found and quick-moved; if no quick move exists, a
            // tap on the pack opens it.
            if (isMoveByTapping()) {
                Pile tapped_pile = null;
                int number = 0;

                for (Pile pile : drag.piles) {
                    if (pile.mCardBounds.contains(x, y)) {
                        Card card = pile.lastElement();

                        // Scans from the top card downward via prev links, so where cards overlap
                        // the topmost card under the point is chosen.
                        for (int i = pile.size() - 1; i >= 0 && card != null; i--, card = card.prev) {
                            if (card.isBelong(x, y)) {
                                number = i;
                                tapped_pile = pile;
                                break;
                            }
                        }
                        // Only the first pile whose bounds contain the point is examined, even if
                        // it has no card under the point.
                        break;
                    }
                }

                if (tapped_pile != null && quickMove(tapped_pile, number))
                    return true;

                if (mPack.isAvailable() && mPack.isAround(x, y)) {
                    ResetSelection();
                    new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
                    return true;
                }
            } else {
                if (mPack.isAvailable() && mPack.isAround(x, y)) {
                    ResetSelection();
                    new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
                    return true;
                } else if (expandPile(drag)) {
                    return true;
                }
            }
        }

        // A drop onto a target: marks are cleared, then the possible add variants decide. Several
        // variants open a chooser popup, and exactly one is performed at once. With no variants
        // the code falls through to the pack and drop handling.
        if (drag.sourcePile != null && drag.targetPile != null) {
            for (Card card : drag.sourcePile)
                card.mMark = false;

            Vector<MoveVariant> variants = drag.targetPile.getAllAddVariants(drag.sourcePile);
            if (variants != null) {
                if (variants.size() > 1) {
                    CorrectAndRedrawIfNeed();
                    MoveSelectPopup.show(drag.sourcePile, drag.targetPile, variants);
                } else
                    VariantAction(drag.sourcePile, drag.targetPile, variants.get(0));
                return true;
            }
        }

        // The pack opens only when both the press and the release are near it, so a drag that
        // passes over the pack does not open it.
        if (mPack.isAvailable() && mPack.isAround(x, y) && mPack.isAround(drag.xStart, drag.yStart)) {
            ResetSelection();
            new PackOpenCardsAction(new ResumeMoveAction(true), mMoves).run();
        } else {
            CorrectAndRedrawIfNeed();
            playDropSound();
        }

        // Returns true once a drag existed, whatever the outcome.
        return true;
    }

    /**
     * Performs one chosen add variant. ONE moves a single card at Number or the top Count cards.
     * SEQUENTIALLY moves the top cards one by one. COMPLEX plans a move through helper piles. The
     * flag given to ResumeMoveAction is false only when a card leaves a foundation for a
     * non-foundation pile.
     */
    public void VariantAction(Pile from_pile, Pile to_pile, MoveVariant variant) {
        switch (variant.Type) {
            case ONE: {
                GameAction action = new ResumeMoveAction(!from_pile.mOwner.mFoundation || to_pile.mOwner.mFoundation);
                if (variant.Count == 1)
                    MoveCardAndSave(from_pile, variant.Number, to_pile, true, action);
                else
                    MoveCardsAndSave(from_pile, to_pile, variant.Count, true, action);
            } break;
            case SEQUENTIALLY:
                new SequentiallyMovementAction(from_pile, to_pile, variant.Count).run();
                break;
            case COMPLEX:
                ComplexMovement(from_pile, to_pile, variant.Count);
                break;
        }
    }

    /**
     * Uses the defaults: the move number is increased and the follow-up is built from the source
     * pile.
     */
    boolean ComplexMovement(Pile from_pile, Pile to_pile, int cards_count) {
        return ComplexMovement(from_pile, to_pile, cards_count, true, null);
    }

    // Moves a run of cards one by one, parking them in the free cells and empty piles on the way
    boolean ComplexMovement(Pile from_pile, Pile to_pile, int cards_count, boolean increase_move_number, GameAction action) {
        Pile[] free_cells = new Pile[mPiles.length];
        Pile[] free_piles = new Pile[mPiles.length];
        int n_cells = 0;
        int n_piles = 0;

        for (Pile pile : mPiles) {
            if (pile != from_pile && pile != to_pile)
                switch (pile.getComplexMovePileType()) {
                    case Pile.COMPLEX_TYPE_SERIES:
                        free_cells[n_cells++] = pile;
                        break;
                    case Pile.COMPLEX_TYPE_ONLY_ONE:
                        free_piles[n_piles++] = pile;
                        break;
                }
        }

        int n_free = n_cells + n_piles;

        if (n_free == 0)
            return false;

        Vector<Pile> cards_flow = new Vector<>();

        // Simple case, with one helper for every card but the last. Example: 3 cards, one ONLY_ONE
        // helper A and one SERIES helper B give from→A, from→B, from→to, B→to, A→to. That is five
        // moves, with the helpers emptied in reverse order.
        if (n_free >= cards_count - 1) {
            // Appends the SERIES helpers after the ONLY_ONE ones. Both arrays are sized to
            // mPiles.length, so the combined list always fits.
            for (int i = 0; i < n_cells; i++)
                free_piles[n_piles + i] = free_cells[i];

            for (int i = 0; i < cards_count - 1; i++) {
                cards_flow.add(from_pile);
                cards_flow.add(free_piles[i]);
            }
            cards_flow.add(from_pile);
            cards_flow.add(to_pile);

            for (int i = cards_count - 2; i >= 0; i--) {
                cards_flow.add(free_piles[i]);
                cards_flow.add(to_pile);
            }

            ComplexMovementAction complex_action = action != null ? new ComplexMovementAction(cards_flow, action) : new ComplexMovementAction(cards_flow, !from_pile.mOwner.mFoundation);
            complex_action.start(increase_move_number);
            return true;
        }

        // With no single-card helper, the last SERIES helper is borrowed as one, so the stacking
        // scheme below has at least one scratch slot. If that leaves no SERIES helper, max stays 0
        // and the move fails.
        if (n_piles == 0) {
            n_piles++;
            n_cells--;
            free_piles[0] = free_cells[n_cells];
        }

        // Capacity of the stacking scheme, not counting the last card: n_piles plus the sum of
        // (n_piles + 1) * i for i = 1..n_cells. Example: n_piles=1 and n_cells=2 give 1 + 2 + 4 =
        // 7, so runs of up to 8 cards fit.
        int max = 0;
        if (n_free >= 2 && n_cells > 0) {
            max += n_piles;
            for (int i = 1; i <= n_cells; i++)
                max += (n_piles + 1) * i;
        }

        // First phase, parking the cards. cells[k] counts cards stacked on SERIES helper k, and
        // piles[k] is 1 while ONLY_ONE helper k holds a card. Each card goes to an empty ONLY_ONE
        // helper when there is one. Otherwise it goes to the first empty SERIES helper, and the
        // ONLY_ONE cards are then moved onto it in reverse, which frees them again.
        if (max >= cards_count - 1) {
            int[] cells = new int[n_cells];
            int[] piles = new int[n_piles];
            int n_group = n_cells;
            for (int i = 0; i < cards_count - 1; i++) {
                boolean simple_add = true;
                for (int k = 0; k < n_piles; k++)
                    if (piles[k] == 0) {
                        cards_flow.add(from_pile);
                        cards_flow.add(free_piles[k]);
                        piles[k] = 1;
                        simple_add = false;
                        break;
                    }

                if (simple_add) {
                    for (int k = 0; k < n_cells; k++)
                        if (cells[k] == 0) {
                            cards_flow.add(from_pile);
                            cards_flow.add(free_cells[k]);
                            cells[k] = 1;
                            if (i < cards_count - 1) {
                                for (int n = n_piles - 1; n >= 0; n--) {
                                    cards_flow.add(free_piles[n]);
                                    cards_flow.add(free_cells[k]);
                                    piles[n] = 0;
                                    cells[k]++;
                                }
                                // When the highest SERIES helper still in the group gets its
                                // stack, the stacks of the lower helpers are moved onto it, using
                                // the ONLY_ONE helpers as scratch. Each lower helper is emptied
                                // into it, and n_group shrinks so the merged helper drops out of
                                // the group.
                                if (k == n_group - 1 && k > 0) {
                                    n_group--;
                                    for (int n = n_group - 1; n >= 0; n--) {
                                        for (int i1 = 0; i1 < n_piles; i1++) {
                                            cards_flow.add(free_cells[n]);
                                            cards_flow.add(free_piles[i1]);
                                        }
                                        cards_flow.add(free_cells[n]);
                                        cards_flow.add(free_cells[k]);

                                        for (int i1 = n_piles - 1; i1 >= 0; i1--) {
                                            cards_flow.add(free_piles[i1]);
                                            cards_flow.add(free_cells[k]);
                                        }
                                        cells[k] += cells[n];
                                        cells[n] = 0;
                                    }
                                }
                            }
                            break;
                        }
                }
            }

            // With all other cards parked, the bottom card of the run goes straight to the target.
            cards_flow.add(from_pile);
            cards_flow.add(to_pile);

            // Second phase, unwinding in reverse. First, the highest-indexed filled ONLY_ONE
            // helper gives its card to the target. Next, the highest SERIES helper below n_group
            // that holds cards is used: all but one card are spread to the ONLY_ONE helpers, and
            // the last goes to the target. When only the merged helper at n_group is left, its
            // cards are rebuilt into stacks on the lower helpers, and then dealt out the same way.
            for (int i = 0; i < cards_count - 1; i++) {
                boolean simple_add = true;
                for (int k = n_piles - 1; k >= 0; k--)
                    if (piles[k] != 0) {
                        cards_flow.add(free_piles[k]);
                        cards_flow.add(to_pile);
                        piles[k] = 0;
                        simple_add = false;
                        break;
                    }

                if (simple_add) {
                    for (int k = n_group - 1; k >= 0; k--)
                        if (cells[k] > 0) {
                            for (int n = 0; n < cells[k] - 1; n++) {
                                cards_flow.add(free_cells[k]);
                                cards_flow.add(free_piles[n]);
                                piles[n] = 1;
                            }
                            cards_flow.add(free_cells[k]);
                            cards_flow.add(to_pile);
                            cells[k] = 0;
                            simple_add = false;
                            break;
                        }

                    if (simple_add) {
                        for (int k = 0; k < n_group; k++) {
                            for (int n = 0; n < n_piles; n++) {
                                cards_flow.add(free_cells[n_group]);
                                cards_flow.add(free_piles[n]);
                            }
                            cards_flow.add(free_cells[n_group]);
                            cards_flow.add(free_cells[k]);

                            for (int n = n_piles - 1; n >= 0; n--) {
                                cards_flow.add(free_piles[n]);
                                cards_flow.add(free_cells[k]);
                            }
                            cells[k] = n_piles + 1;
                        }

                        for (int k = 0; k < n_piles; k++) {
                            cards_flow.add(free_cells[n_group]);
                            cards_flow.add(free_piles[k]);
                            piles[k] = 1;
                        }
                        cards_flow.add(free_cells[n_group]);
                        cards_flow.add(to_pile);
                        cells[n_group] = 0;
                    }
                }
            }

            // The same start as in the simple case: a supplied action becomes the follow-up;
            // otherwise a ResumeMoveAction is built from whether the source is a foundation.
            ComplexMovementAction complex_action = action != null ? new ComplexMovementAction(cards_flow, action) : new ComplexMovementAction(cards_flow, !from_pile.mOwner.mFoundation);
            complex_action.start(increase_move_number);
            return true;
        }
        return false;
    }

    /**
     * True only when the draw pack is empty and the buried cards of non-foundation piles fit into
     * the empty piles usable for complex moves. A buried card is any card below the top, so size -
     * 1 per pile of two or more. Example: piles of 3 and 1 cards with two empty usable piles give
     * cards_count=2 and free=2, so the result is true. When every pile holds at most one card, the
     * count is 0 and the result is false.
     */
    private boolean isFinishAutoplay() {
        if (mPack.mWorkPack.size() > 0)
            return false;

        int cards_count = 0;
        int free = 0;

        for (PileGroup group : mGroup) {
            if (!group.mFoundation && group.mRemoveType != Pile.REMOVE_DISABLE) {
                for (Pile pile : group.mPile) {
                    int n = pile.size();
                    if (n == 0) {
                        if (pile.getComplexMovePileType() != Pile.COMPLEX_TYPE_DISABLE)
                            free++;
                    } else if (n > 1)
                        cards_count += n - 1;

                }
            }
        }

        return cards_count > 0 && cards_count <= free;
    }

    @Override
    void CollectAll() {
        // Starts the animated collection; each card move chains the next through ResumeMoveAction.
        new CollectAllAction().run();
    }

    @Override
    boolean isAvailablePileMove() {
        for (Pile pile : mPiles) {
            final int size = pile.size();
            if (size > 0)
                switch (pile.mOwner.mRemoveType) {
                    case Pile.REMOVE_LAST_ONLY:
                        if (pile.isEnableRemove(size - 1, 1)) {
                            if (isValidMoveExists(pile, size - 1, 1))
                                return true;
                        }
                        break;
                    case Pile.REMOVE_ANY_ONE:
                        for (int i = 0; i < size; i++)
                            if (pile.isEnableRemove(i, 1)) {
                                if (isValidMoveExists(pile, i, 1))
                                    return true;
                            }
                        break;
                    case Pile.REMOVE_ONE_OR_SERIES:
                        // Runs grow downward from the top card; the scan stops at the first index
                        // whose run cannot be removed, so only unbroken runs ending at the top
                        // card are tried.
                        for (int i = size - 1; i >= 0; i--) {
                            int count = size - i;
                            if (pile.isEnableRemove(i, count)) {
                                if (isValidMoveExists(pile, i, count))
                                    return true;
                            } else
                                break;
                        }
                        break;

                    case Pile.REMOVE_SERIES_ONLY: {
                        // Only the top mRemoveSeriesSize cards, taken as one block, are tried, and
                        // only if the pile holds that many.
                        int count = pile.mOwner.mRemoveSeriesSize;
                        if (size >= count && pile.isEnableRemove(size - count, count)) {
                            if (isValidMoveExists(pile, size - count, count))
                                return true;
                        }
                    }
                    break;
                }
        }

        return false;
    }

    @Override
    boolean AvailableMoves() {
        boolean result = false;

        mAvailableMoves = getAvailableMoves();
        if (mAvailableMoves != null) {
            setCurrentAvailableMoves(0);

            mDraw = this;
            result = super.AvailableMoves();
        } else
            NoAvailableMovesMessage();

        return result;
    }

    /**
     * Rejects moves into the same pile. A move that would take every card of a pile into an empty
     * pile of the same group is also rejected, unless the game is of carpet type. In every other
     * case the target's isEnableAdd decides.
     */
    private boolean isValidMove(Pile from_pile, int count, Card first_card, Pile to_pile) {
        if (to_pile != from_pile && (from_pile.mOwner != to_pile.mOwner || getGameInfo().isCarpetType() || from_pile.size() != count || to_pile.size() != 0))
            return to_pile.isEnableAdd(from_pile, count, first_card);

        return false;
    }

    /**
     * The card at index is passed to isEnableAdd as the first card of the run; the search stops at
     * the first accepting pile.
     */
    private boolean isValidMoveExists(Pile from_pile, int index, int count) {
        boolean result = false;
        Card first_card = from_pile.getCard(index);

        for (Pile to_pile : mPiles) {
            if (isValidMove(from_pile, count, first_card, to_pile)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Lists every removable run that has at least one valid target, using the candidates of each
     * pile's removal type. Returns null rather than an empty list, and callers test for null.
     */
    private Vector<AvailableMove> getAvailableMoves() {
        Vector<AvailableMove> moves = new Vector<>();

        for (Pile pile : mPiles) {
            final int size = pile.size();
            if (size > 0) {
                switch (pile.mOwner.mRemoveType) {
                    case Pile.REMOVE_LAST_ONLY: {
                        final int index = size - 1;
                        if (pile.isEnableRemove(index, 1)) {
                            if (isValidMoveExists(pile, index, 1))
                                moves.add(new AvailableMove(pile, index, 1));
                        }
                    }
                    break;
                    case Pile.REMOVE_ANY_ONE:
                        for (int i = 0; i < size; i++)
                            if (pile.isEnableRemove(i, 1)) {
                                if (isValidMoveExists(pile, i, 1))
                                    moves.add(new AvailableMove(pile, i, 1));
                            }
                        break;
                    case Pile.REMOVE_ONE_OR_SERIES:
                        for (int i = size - 1; i >= 0; i--) {
                            int count = size - i;
                            if (pile.isEnableRemove(i, count)) {
                                if (isValidMoveExists(pile, i, count))
                                    moves.add(new AvailableMove(pile, i, count));
                            } else
                                break;
                        }
                        break;

                    case Pile.REMOVE_SERIES_ONLY: {
                        int count = pile.mOwner.mRemoveSeriesSize;
                        final int index = size - count;
                        if (size >= count && pile.isEnableRemove(index, count)) {
                            if (isValidMoveExists(pile, index, count))
                                moves.add(new AvailableMove(pile, index, count));
                        }
                    }
                    break;
                }
            }
        }

        if (moves.size() > 0)
            return moves;

        return null;
    }

    /**
     * Ignores indexes outside the list. A valid index rebuilds the target piles for that move from
     * groups that allow adding.
     */
    private void setCurrentAvailableMoves(int current) {
        if (mAvailableMoves == null || (current < 0 | current >= mAvailableMoves.size()))
            return;

        mCurrentAvailableMoves = current;
        mAvailableMovesToPiles.clear();
        int top_priority = 0;

        AvailableMove move = mAvailableMoves.get(current);
        Card first_card = move.mFromPile.getCard(move.mNumber);

        for (PileGroup group : mGroup) {
            if (group.mAddType != Pile.ADD_DISABLE) {
                for (Pile to_pile : group.mPile) {
                    if (to_pile.isEnableAdd(move.mFromPile, move.mCount, first_card)) {
                        int priority = to_pile.getAddPriority(move.mFromPile, move.mNumber, move.mCount, first_card);
                        // Ordering example: priorities 2, 5, 3 found in that order give [5, 2, 3].
                        // Only the front entry is guaranteed to be the highest, and for equal
                        // priorities the first one found stays in front.
                        if (mAvailableMovesToPiles.size() == 0) {
                            top_priority = priority;
                            mAvailableMovesToPiles.add(to_pile);
                        } else if (priority > top_priority) {
                            top_priority = priority;
                            mAvailableMovesToPiles.insertElementAt(to_pile, 0);
                        } else {
                            mAvailableMovesToPiles.add(to_pile);
                        }
                    }
                }
            }
        }
    }

    @Override
    void AvailableMovesFinish() {
        mAvailableMoves = null;
        mAvailableMovesToPiles.clear();
        mDraw = null;

        super.AvailableMovesFinish();
    }

    @Override
    boolean hasNextAvailableMoves() {
        // True while the selection is not on the last move.
        return (mAvailableMoves != null && mCurrentAvailableMoves < mAvailableMoves.size() - 1);
    }

    @Override
    void NextAvailableMoves() {
        // setCurrentAvailableMoves ignores an index past the end, so the refresh still happens
        // with the selection unchanged.
        setCurrentAvailableMoves(mCurrentAvailableMoves + 1);
        updateAvailableMoves();
    }

    @Override
    boolean hasPreviousAvailableMoves() {
        return (mAvailableMoves != null && mCurrentAvailableMoves > 0);
    }

    @Override
    void PreviousAvailableMoves() {
        setCurrentAvailableMoves(mCurrentAvailableMoves - 1);
        updateAvailableMoves();
    }

    @Override
    void moveFirstAvailable() {
        int current = mCurrentAvailableMoves;
        if (mAvailableMoves != null && (current >= 0 & current < mAvailableMoves.size())) {
            if (mAvailableMovesToPiles.size() > 0) {
                Pile to_pile = mAvailableMovesToPiles.get(0);
                AvailableMove move = mAvailableMoves.get(current);

                AvailableMovesFinish();
                GameAction action = new ResumeMoveAction(!move.mFromPile.mOwner.mFoundation || to_pile.mOwner.mFoundation);

                if (move.mCount == 1)
                    MoveCardAndSave(move.mFromPile, move.mNumber, to_pile, true, action);
                else
                    MoveCardsAndSave(move.mFromPile, to_pile, move.mCount, true, action);
            }
        }
    }

    /**
     * Quick move for a tapped card at index number. If that card alone can be removed, only it
     * moves. Otherwise the run from it to the top is used: a single top card that cannot be
     * removed does nothing. A run that cannot be removed as a block is tried first as a complex
     * move and then as a card-by-card move, each to the highest-priority accepting pile. Otherwise
     * the whole run is added directly.
     */
    private boolean quickMove(Pile from_pile, int number) {
        if (number < 0 || number >= from_pile.size())
            return false;

        int count = from_pile.size() - number;
        int priority = -2;
        Pile to_pile = null;
        Card card = from_pile.getCard(number);

        if (from_pile.isEnableRemove(number, 1)) {
            count = 1;
        } else {
            if (count == 1)
                return false;

            if (!from_pile.isEnableRemove(number, count)) {
                for (Pile pile : mPiles) {
                    if (pile != from_pile && pile.isEnableComplexAdd(from_pile, count)) {
                        int p = pile.getAddPriority(from_pile, number, count, card);
                        if (to_pile == null || priority < p) {
                            to_pile = pile;
                            priority = p;
                        }
                    }
                }

                // If ComplexMovement cannot plan the move, the search continues with card-by-card
                // targets, and the pile and priority found so far stay in to_pile and priority.
                if (to_pile != null && ComplexMovement(from_pile, to_pile, count))
                    return true;

                for (Pile pile : mPiles) {
                    if (pile != from_pile && pile.getSequentiallyAddCount(from_pile) >= count) {
                        int p = pile.getAddPriority(from_pile, number, count, card);
                        if (to_pile == null || priority < p) {
                            to_pile = pile;
                            priority = p;
                        }
                    }
                }

                if (to_pile != null) {
                    new SequentiallyMovementAction(from_pile, to_pile, count).run();
                    return true;
                }
                return false;
            }
        }

        // The first accepting pile is always taken, since to_pile starts null. A move that would
        // undo the last recorded move scores -1, so any target with a higher priority is chosen
        // over it.
        for (Pile pile : mPiles) {
            if (pile != from_pile && pile.isEnableAdd(from_pile, count, card)) {
                int p;
                if (mMoves.isUndoMove(from_pile, number, count, pile))
                    p = -1;
                else
                    p = pile.getAddPriority(from_pile, number, count, card);

                if (to_pile == null || priority < p) {
                    to_pile = pile;
                    priority = p;
                }
            }
        }

        if (to_pile != null) {
            // The flag given to ResumeMoveAction is false only when the tapped card comes from a
            // foundation.
            GameAction action = new ResumeMoveAction(!from_pile.mOwner.mFoundation);
            if (count == 1)
                MoveCardAndSave(from_pile, number, to_pile, true, action);
            else
                MoveCardsAndSave(from_pile, to_pile, count, true, action);
            return true;
        }

        return false;
    }

    @Override
    public void additionalDraw(Canvas g, Rect clip_rect) {
        if (mAvailableMoves != null) {
            if (mArrowDrawer == null)
                mArrowDrawer = new ArrowDrawer(mGamePage.mActivity);

            AvailableMove move = mAvailableMoves.get(mCurrentAvailableMoves);
            Card card = move.mFromPile.getCard(move.mNumber);
            CardData data = getCardData();
            if (card != null && data != null) {
                int x1 = card.xPos + data.Width / 2;
                int y1 = card.yPos + data.Height / 2;
                switch (card.mNextOffset) {
                    case 1:
                        y1 = card.yPos + data.yOffset / 2;
                        break;
                    case 2:
                        y1 = card.yPos + data.Height - data.yOffset / 2;
                        break;
                    case 3:
                        x1 = card.xPos + data.xOffset / 2;
                        break;
                    case 4:
                        x1 = card.xPos + data.Width - data.xOffset / 2;
                        break;
                }

                int x2, y2;
                boolean primary = true;
                // Each arrow ends at the centre of an empty pile's slot or of the pile's top card.
                // Only the first, highest-priority target is drawn as primary.
                for (Pile pile : mAvailableMovesToPiles) {
                    if (pile.size() == 0) {
                        x2 = pile.xPos + data.Width / 2;
                        y2 = pile.yPos + data.Height / 2;
                    } else {
                        x2 = pile.lastElement().xPos + data.Width / 2;
                        y2 = pile.lastElement().yPos + data.Height / 2;
                    }

                    mArrowDrawer.draw(g, x1, y1, x2, y2, primary);

                    primary = false;
                }
            }
        }
    }

    /**
     * Drag state, and also the drawer for the drag image: its constructor installs it as mDraw,
     * and PenUp clears it.
     */
    private final class DragData implements AdditionalDraw {
        final Rect rect = new Rect();
        /**
         * The piles under the press point, as given to PenDownAction; only these can serve as drag
         * sources.
         */
        final Vector<Pile> piles;
        final private CardData mCardData;
        Card card;
        int xPos;
        int yPos;
        int xStart;
        int yStart;
        /**
         * Index in sourcePile of the first card to move; together with count it describes the
         * marked run.
         */
        int number;
        Pile sourcePile;
        Pile targetPile;
        int count;
        /**
         * Largest distance from the start along either axis so far; used to tell a tap from a
         * drag.
         */
        int maxDrag;

        DragData(Vector<Pile> pile_list, int x, int y, CardData card_data) {
            mCardData = card_data;
            piles = pile_list;

            card = new Card(-1, -1, card_data);
            card.mNextOffset = 5;
            card.mOpen = true;
            // setPos runs before xStart and yStart are set, so its maxDrag is measured from 0,0;
            // the reset below discards that value.
            setPos(x, y);
            xStart = x;
            yStart = y;
            maxDrag = 0;
            mDraw = this;
        }

        /**
         * The pen point is kept at the bottom centre of the image and clamped so the card stays on
         * screen. Example: Width 80 and screen left 0 with x=10 give xPos=40 and card.xPos=0.
         * Vertically, the point is clamped between top + Height and bottom.
         */
        final void setPos(int x, int y) {
            maxDrag = Math.max(maxDrag, Math.abs(xStart - x));
            maxDrag = Math.max(maxDrag, Math.abs(yStart - y));
            final int w2 = mCardData.Width / 2;

            if (x < mScreen.left + w2)
                xPos = mScreen.left + w2;
            else if (x > mScreen.right - w2)
                xPos = mScreen.right - w2;
            else
                xPos = x;

            if (y < mScreen.top + mCardData.Height)
                yPos = mScreen.top + mCardData.Height;
            else if (y > mScreen.bottom)
                yPos = mScreen.bottom;
            else
                yPos = y;

            card.xPos = xPos - w2;
            card.yPos = yPos - mCardData.Height;

            rect.set(card.xPos, card.yPos, card.xPos + mCardData.Width, card.yPos + mCardData.Height);
        }

        @Override
        public void additionalDraw(Canvas g, Rect clip_rect) {
            // The card is drawn only after the pen has moved half of TOUCH_AREA, so taps show no
            // drag image.
            if (maxDrag >= TOUCH_AREA / 2)
                card.draw(g, null);
        }
    }

    /**
     * One hint candidate: a pile, the index of the first card to move, and the number of cards.
     */
    private static final class AvailableMove {
        final Pile mFromPile;
        final int mNumber;
        final int mCount;

        AvailableMove(Pile from_pile, int number, int cards_count) {
            mFromPile = from_pile;
            mNumber = number;
            mCount = cards_count;
        }
    }

    /**
     * Moves cards to foundations. run() animates one move at a time, and fastRun() completes the
     * collection at once. mNewMove ensures the move number is increased only once for the whole
     * collection.
     */
    private class CollectAllAction implements GameAction {
        private boolean mNewMove = true;

        /**
         * Instant version of findFoundationAndAdd: the first accepting foundation pile gets the
         * cards at once. The move is recorded, and mNeedCorrect requests a layout correction
         * afterwards.
         */
        private boolean fastFindFoundationAndAdd(Pile from_pile, Card first_card, int number, int cards_count) {
            for (PileGroup group : mGroup) {
                if (group.mFoundation && group.mAddType != Pile.ADD_DISABLE) {
                    for (Pile pile : group.mPile) {
                        if (pile.isEnableAdd(from_pile, cards_count, first_card)) {
                            ResetSelection();
                            if (mNewMove) {
                                mNewMove = false;
                                mMoves.IncreaseMoveNumber();
                            }

                            if (cards_count == 1) {
                                mMoves.addOneCardMove(from_pile, number, pile);
                                pile.add(from_pile.remove(number));
                            } else {
                                mMoves.addSeriesCardMove(from_pile, pile, cards_count);
                                pile.add(from_pile.removeLast(cards_count));
                            }
                            mNeedCorrect = true;
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void fastRun() {
            boolean f_repeat;
            do {
                f_repeat = false;

                scan:
                for (PileGroup group : mGroup) {
                    if (!group.mFoundation && group.mRemoveType != Pile.REMOVE_DISABLE) {
                        for (Pile pile : group.mPile) {
                            if (pile.size() > 0) {
                                Card card = pile.lastElement();
                                if (pile.isEnableRemove(pile.size() - 1, 1)) {
                                    f_repeat = fastFindFoundationAndAdd(pile, card, pile.size() - 1, 1);
                                    if (f_repeat) {
                                        if (fastResumeMove(false))
                                            return;
                                        else
                                            break scan;
                                    }
                                }

                                // Beyond the top card, further candidates depend on the removal
                                // type. card steps down via prev in step with i, so it is the card
                                // at size - i.
                                switch (group.mRemoveType) {
                                    case Pile.REMOVE_ANY_ONE:
                                        for (int i = 2; i <= pile.size(); i++) {
                                            card = card.prev;
                                            if (pile.isEnableRemove(pile.size() - i, 1)) {
                                                f_repeat = fastFindFoundationAndAdd(pile, card, pile.size() - i, 1);
                                                if (f_repeat) {
                                                    if (fastResumeMove(false))
                                                        return;
                                                    else
                                                        break scan;
                                                }
                                            }
                                        }
                                        break;
                                    case Pile.REMOVE_ONE_OR_SERIES:
                                        for (int i = 2; i <= pile.size(); i++) {
                                            card = card.prev;
                                            if (pile.isEnableRemove(pile.size() - i, i)) {
                                                f_repeat = fastFindFoundationAndAdd(pile, card, pile.size() - i, i);
                                                if (f_repeat) {
                                                    if (fastResumeMove(false))
                                                        return;
                                                    else
                                                        break scan;
                                                }
                                            }
                                        }
                                        break;

                                    case Pile.REMOVE_SERIES_ONLY: {
                                        if (pile.size() >= group.mRemoveSeriesSize && pile.isEnableRemove(pile.size() - group.mRemoveSeriesSize, group.mRemoveSeriesSize)) {
                                            f_repeat = fastFindFoundationAndAdd(pile, card, pile.size() - group.mRemoveSeriesSize,
                                                    group.mRemoveSeriesSize);
                                            if (f_repeat) {
                                                if (fastResumeMove(false))
                                                    return;
                                                else
                                                    break scan;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            } while (f_repeat);
        }

        /**
         * Animated version: records the move and starts the card animation. It hands this action
         * to ResumeMoveAction as the follow-up, so the collection continues after each landing.
         */
        private boolean findFoundationAndAdd(Pile from_pile, Card first_card, int number, int cards_count) {
            GameAction next_action = new ResumeMoveAction(this, false);
            for (PileGroup group : mGroup) {
                if (group.mFoundation && group.mAddType != Pile.ADD_DISABLE) {
                    for (Pile pile : group.mPile) {
                        if (pile.isEnableAdd(from_pile, cards_count, first_card)) {
                            ResetSelection();
                            if (mNewMove) {
                                mNewMove = false;
                                mMoves.IncreaseMoveNumber();
                            }

                            if (cards_count == 1) {
                                mMoves.addOneCardMove(from_pile, number, pile);
                                MoveCard(from_pile, number, pile, pile.size(), true, next_action);
                            } else {
                                mMoves.addSeriesCardMove(from_pile, pile, cards_count);
                                MoveCards(from_pile, pile, cards_count, next_action);
                            }

                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * For each foundation pile, tries runs ending at the top card, from 2 cards upward. A run
         * stops growing at the first face-down card or when the foundation's add order test fails.
         * The first run the foundation accepts as a complex add, and that ComplexMovement can
         * plan, is started. mNewMove is passed as the move-number flag, so only the first move of
         * the collection increases it.
         */
        private boolean findFoundationAndComplexAdd(Pile from_pile) {
            final int size = from_pile.size();
            GameAction next_action = new ResumeMoveAction(this, false);
            for (PileGroup group : mGroup) {
                if (group.mFoundation && group.mAddType != Pile.ADD_DISABLE) {
                    for (Pile pile : group.mPile) {
                        for (int i = 2; i <= size; i++) {
                            Card first_card = from_pile.getCard(size - i);
                            if (first_card.mOpen && group.mAdd.TestOrder(first_card, i, false)) {
                                if (pile.isEnableComplexAdd(from_pile, i)) {
                                    ResetSelection();
                                    if (ComplexMovement(from_pile, pile, i, mNewMove, next_action)) {
                                        mNewMove = false;
                                        return true;
                                    }
                                }
                            } else
                                break;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public void run() {
            for (PileGroup group : mGroup) {
                if (!group.mFoundation && group.mRemoveType != Pile.REMOVE_DISABLE) {
                    for (Pile pile : group.mPile) {
                        if (pile.size() > 0) {
                            Card card = pile.lastElement();
                            if (pile.isEnableRemove(pile.size() - 1, 1)) {
                                if (findFoundationAndAdd(pile, card, pile.size() - 1, 1))
                                    return;
                            }

                            switch (group.mRemoveType) {
                                case Pile.REMOVE_ANY_ONE:
                                    for (int i = 2; i <= pile.size(); i++) {
                                        card = card.prev;
                                        if (pile.isEnableRemove(pile.size() - i, 1)) {
                                            if (findFoundationAndAdd(pile, card, pile.size() - i, 1))
                                                return;
                                        }
                                    }
                                    break;

                                case Pile.REMOVE_ONE_OR_SERIES:
                                    for (int i = 2; i <= pile.size(); i++) {
                                        card = card.prev;
                                        if (pile.isEnableRemove(pile.size() - i, i)) {
                                            if (findFoundationAndAdd(pile, card, pile.size() - i, i))
                                                return;
                                        }
                                    }
                                    break;

                                case Pile.REMOVE_SERIES_ONLY: {
                                    int index = pile.size() - group.mRemoveSeriesSize;
                                    if (pile.size() >= group.mRemoveSeriesSize && pile.isEnableRemove(index, group.mRemoveSeriesSize)) {
                                        if (findFoundationAndAdd(pile, card, index, group.mRemoveSeriesSize))
                                            return;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }

            for (PileGroup group : mGroup) {
                if (!group.mFoundation && group.mRemoveType != Pile.REMOVE_DISABLE) {
                    for (Pile pile : group.mPile) {
                        if (pile.size() > 1) {
                            if (findFoundationAndComplexAdd(pile))
                                return;
                        }
                    }
                }
            }

            if (isFinishAutoplay()) {
                for (PileGroup src_group : mGroup)
                    if (!src_group.mFoundation && src_group.mRemoveType != Pile.REMOVE_DISABLE) {
                        for (Pile src_pile : src_group.mPile) {
                            int index = src_pile.size() - 1;
                            // index > 0 limits the finishing step to piles holding at least two
                            // cards.
                            if (index > 0 && src_pile.isEnableRemove(index, 1)) {
                                for (PileGroup dst_group : mGroup)
                                    if (!dst_group.mFoundation && dst_group.mRemoveType != Pile.REMOVE_DISABLE) {
                                        for (Pile dst_pile : dst_group.mPile)
                                            if (dst_pile != src_pile && dst_pile.size() == 0 && dst_pile.isEnableAdd(src_pile, 1, src_pile.lastElement())) {
                                                ResetSelection();
                                                if (mNewMove) {
                                                    mNewMove = false;
                                                    mMoves.IncreaseMoveNumber();
                                                }

                                                mMoves.addOneCardMove(src_pile, index, dst_pile);
                                                MoveCard(src_pile, index, dst_pile, dst_pile.size(), true, new ResumeMoveAction(this, false));
                                                return;
                                            }
                                    }
                                // Collection stops after the first pile whose top card can be
                                // removed, even when no empty pile accepted it.
                                return;
                            }
                        }
                    }
                return;
            }
        }
    }

    /**
     * Moves mCount cards, each the current top card of the source, onto the target. mNumber counts
     * the cards already moved.
     */
    private class SequentiallyMovementAction implements GameAction {
        private final Pile mFromPile;
        private final Pile mToPile;
        private final int mCount;
        private int mNumber;

        SequentiallyMovementAction(Pile from_pile, Pile to_pile, int count) {
            mFromPile = from_pile;
            mToPile = to_pile;
            mCount = count;
            mNumber = 0;
        }

        @Override
        public void fastRun() {
            // The move number is increased only if no card has moved yet, so a fast finish of a
            // partly animated move stays in the same move.
            if (mNumber == 0) {
                ResetSelection();
                mMoves.IncreaseMoveNumber();
            }

            // Stops early if the source runs out of cards.
            while (mNumber < mCount && mFromPile.size() > 0) {
                mMoves.addOneCardMove(mFromPile, mFromPile.size() - 1, mToPile);
                mToPile.add(mFromPile.removeLast());
                mNumber++;
            }

            mNeedCorrect = true;
            fastResumeMove(!mFromPile.mOwner.mFoundation);
        }

        @Override
        public void run() {
            // Each call animates one card and passes itself as the follow-up until the last card,
            // which chains a ResumeMoveAction instead. The flag given to MoveCardAndSave is true
            // only for the first card of a multi-card move; with a count of 1, the only card takes
            // the final branch with false.
            if (mFromPile.size() == 0) {
                new ResumeMoveAction(!mFromPile.mOwner.mFoundation).run();
            } else {
                mNumber++;
                if (mNumber == mCount)
                    MoveCardAndSave(mFromPile, mFromPile.size() - 1, mToPile, false, new ResumeMoveAction(!mFromPile.mOwner.mFoundation));
                else
                    MoveCardAndSave(mFromPile, mFromPile.size() - 1, mToPile, mNumber == 1, this);
            }
        }
    }

    /**
     * Posted at pen-down in tap mode; it fires after LONG_CLICK_DELAY.
     */
    private class ShowAllDelay implements Runnable {
        private final DragData mDragData;

        ShowAllDelay(DragData drag) {
            mDragData = drag;
        }

        @Override
        public void run() {
            // Acts only if the same drag is still active and the pen has not moved half of
            // TOUCH_AREA. When a pile is expanded, the drag is dropped, so the following PenUp
            // does nothing.
            if (mDragData == mDrag && mDragData.maxDrag < TOUCH_AREA / 2) {
                if (expandPile(mDragData))
                    mDrag = null;
            }
        }
    }

    /**
     * Plays back a scenario of (source, destination) pile pairs; each pair moves the top card of
     * the source. mNumber is the scenario index of the next pair.
     */
    private class ComplexMovementAction implements GameAction {
        private int mNumber = 0;
        private final Vector<Pile> mScenario;
        private final GameAction mNextAction;

        ComplexMovementAction(Vector<Pile> scenario, GameAction next_action) {
            mScenario = scenario;
            mNextAction = next_action;
        }

        ComplexMovementAction(Vector<Pile> scenario, boolean collect) {
            mScenario = scenario;
            mNextAction = new ResumeMoveAction(collect);
        }

        /**
         * The move number is increased once for the whole scenario, before the first card moves.
         */
        void start(boolean increase_move_number) {
            if (increase_move_number)
                mMoves.IncreaseMoveNumber();
            run();
        }

        /**
         * Performs all remaining pairs at once, then runs the follow-up's fast path.
         */
        @Override
        public void fastRun() {
            int count = mScenario.size();
            while (mNumber < count) {
                Pile src_pile = mScenario.get(mNumber);
                mNumber++;
                Pile dst_pile = mScenario.get(mNumber);
                mNumber++;

                mMoves.addOneCardMove(src_pile, src_pile.size() - 1, dst_pile);

                dst_pile.add(src_pile.removeLast());
            }

            mNeedCorrect = true;
            mNextAction.fastRun();
        }

        /**
         * Animates one pair per call and passes itself as the follow-up until the last pair, which
         * hands over to mNextAction. An empty scenario starts nothing, not even the follow-up.
         */
        @Override
        public void run() {
            if (mNumber < mScenario.size()) {
                Pile src_pile = mScenario.get(mNumber);
                mNumber++;
                Pile dst_pile = mScenario.get(mNumber);
                mNumber++;

                mMoves.addOneCardMove(src_pile, src_pile.size() - 1, dst_pile);

                MoveCard(src_pile, src_pile.size() - 1, dst_pile, dst_pile.size(), true, mNumber < mScenario.size() ? this : mNextAction);
            }
        }
    }
}
