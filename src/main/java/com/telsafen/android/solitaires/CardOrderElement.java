/*
 * Describes one step of a card-ordering rule as a value rule paired with a suit rule, and answers
 * questions about it with bit masks. In these masks bits 1 to 13 stand for values and bits 16 to
 * 19 for the four suits, with suits 0/1 and 2/3 forming the two colours. The rule comes either
 * from plain order codes or from the game's rule bit stream. getSuit and getNextCard/getPrevCard
 * turn a card mask into the mask of acceptable neighbours, and TestOrder walks a linked run of
 * cards with those masks. TestTrashPiles and getMaxTrashCards check a group of pile tops against
 * the same rules, with value 0 treated as a joker.
 */
package com.telsafen.android.solitaires;

final class CardOrderElement {
  /**
   * Value rules; the stream constructor reads one of these in 3 bits, and mValueData holds
   * whatever parameter the chosen rule needs.
   */
  private static final int VALUE_ANY = 0;
  private static final int VALUE_EQUAL = 1;
  private static final int VALUE_INCREASE = 2;
  private static final int VALUE_DECREASE = 3;
  private static final int VALUE_SYMMETRIC = 4;
  private static final int VALUE_PAIR_SYMMETRIC = 5;
  private static final int VALUE_SUMMA = 6;
  private static final int VALUE_DIRECT  = 7;

  /**
   * Suit rules; SUIT_DIRECT uses the fixed bits in mSuit, while the others derive the allowed
   * suits from the neighbouring card's own suit bits.
   */
  private static final int SUIT_ANY = 0;
  private static final int SUIT_EQUAL = 1;
  private static final int SUIT_RED_BLACK = 2;
  private static final int SUIT_EQUAL_COLOR  = 3;
  private static final int SUIT_DIFFERENT = 4;
  private static final int SUIT_DIFFERENT_BUT_EQUAL_COLOR = 5;
  private static final int SUIT_DIRECT = 6;

  final Game mGame;

  final int mValueRule;
  /**
   * Holds the step for VALUE_INCREASE/DECREASE, the centre parameter for the symmetric rules, the
   * target sum for VALUE_SUMMA and a ready value-bit mask for VALUE_DIRECT; it is 0 otherwise.
   */
  final int mValueData;

  final int mSuitRule;
  /**
   * Suit bits already shifted into bits 16 to 19; nonzero only for SUIT_DIRECT.
   */
  final int mSuit;

  /**
   * Maps the plain order codes 1 to 3 onto rules, with a step of 1 for increase and decrease; any
   * other code, including 0, means no restriction.
   */
  CardOrderElement(Game game, int value_order, int suit_order) {
    mGame = game;
    switch (suit_order) {
      case 1 : mSuitRule = SUIT_EQUAL; break;
      case 2 : mSuitRule = SUIT_RED_BLACK; break;
      case 3 : mSuitRule = SUIT_EQUAL_COLOR; break;
      default : mSuitRule = SUIT_ANY;
    }

    mSuit = 0;

    switch (value_order) {
      case 1 : mValueRule = VALUE_EQUAL; mValueData = 0; break;
      case 2 : mValueRule = VALUE_INCREASE; mValueData = 1; break;
      case 3 : mValueRule = VALUE_DECREASE; mValueData = 1; break;
      default : mValueRule = VALUE_ANY; mValueData = 0;
    }
  }

  /**
   * Reads the rule from the game's rule stream. The reads must keep this order (suit rule,
   * optional suit mask, value rule, optional data) because each one consumes bits from the same
   * BitStack.
   */
  CardOrderElement(Game game) {
    mGame = game;
    BitStack rule = game.mSource.mRule;

    mSuitRule = rule.getInt(3);

    // The 4-bit suit mask is shifted up by 16 so it lines up with the suit bits of card masks.
    if (mSuitRule == SUIT_DIRECT)
      mSuit = rule.getInt(4) << 16;
    else
      mSuit = 0;

    mValueRule = rule.getInt(3);
    switch (mValueRule) {
      case VALUE_INCREASE :
      case VALUE_DECREASE :
        // Without the flag the step is 1; with it the step is 2 plus a 3-bit field, so the common
        // step of 1 costs a single bit.
        boolean is_data = rule.getFlag();
        if (is_data)
          mValueData = 2 + rule.getInt(3);
        else
          mValueData = 1;
        break;
      case VALUE_SYMMETRIC :
      case VALUE_PAIR_SYMMETRIC :
        mValueData = rule.getInt(4);
        break;
      case VALUE_SUMMA :
          mValueData = 2 + rule.getInt(4, 8);
          break;
      case VALUE_DIRECT :
        // The 14 bits can be ORed straight into bits 0 to 13 of a card mask by getNextCard and
        // getPrevCard.
        mValueData = rule.getInt(14);
        break;
      default : mValueData = 0;
    }
  }

  /**
   * Returns the suits allowed for a card next to one with the given mask. For example, under
   * SUIT_RED_BLACK suit bit 0x10000 gives 0xc0000, the two suits of the other colour. A mask with
   * suits of both colours gives all four, and an unknown rule gives 0, which matches no card.
   */
  final int getSuit(int card_mask) {
    int out = 0;

    switch (mSuitRule) {
      case SUIT_ANY: return 0xf0000;

      case SUIT_EQUAL: return card_mask & 0xf0000;

      case SUIT_RED_BLACK:
        if ((card_mask & 0x30000) != 0)
          out |= 0xc0000;
        if ((card_mask & 0xc0000) != 0)
          out |= 0x30000;
        return out;

      case SUIT_EQUAL_COLOR:
        if ((card_mask & 0x30000) != 0)
          out |= 0x30000;
        if ((card_mask & 0xc0000) != 0)
          out |= 0xc0000;
        return out;

      // Allows every suit except the card's own: suit bit 0x10000 gives 0xe0000.
      case SUIT_DIFFERENT :
        if ((card_mask & 0x10000) != 0)
          out |= 0xe0000;
        if ((card_mask & 0x20000) != 0)
          out |= 0xd0000;
        if ((card_mask & 0x40000) != 0)
          out |= 0xb0000;
        if ((card_mask & 0x80000) != 0)
          out |= 0x70000;
        return out;

      // Allows only the other suit of the same colour, by swapping the bits within each colour
      // pair.
      case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
        if ((card_mask & 0x10000) != 0)
          out |= 0x20000;
        if ((card_mask & 0x20000) != 0)
          out |= 0x10000;

        if ((card_mask & 0x40000) != 0)
          out |= 0x80000;
        if ((card_mask & 0x80000) != 0)
          out |= 0x40000;
        return out;

      case SUIT_DIRECT : return mSuit;

      default : return out;
    }
  }

  /**
   * ORs the suit bits from getSuit with the values allowed after the given card, so one mask can
   * be tested against a candidate's mCardMask. Several value bits in the input produce the union
   * of their results.
   */
  final int getNextCard(int card_mask) {
    int out = getSuit(card_mask);

    switch (mValueRule) {
      case VALUE_ANY : return out | 0x3fff;

      case VALUE_EQUAL : return out | (card_mask & 0x3fff);

      // Shifting up by the step moves each value to value plus step, and results above 13 fall off
      // under the 0x3ffe mask. With wrapping, shifting down by 13 minus the step brings them back
      // from 1: for step 1, King (0x2000) shifted down by 12 becomes Ace (0x2).
      case VALUE_INCREASE :
        out |= ((card_mask & 0x3ffe) << mValueData) & 0x3ffe;
        if (!mGame.isNoWrap())
            out |= ((card_mask & 0x3ffe) >> (13 - mValueData)) & 0x3ffe;
        return out;

      case VALUE_DECREASE :
          out |= ((card_mask & 0x3ffe) >> mValueData) & 0x3ffe;
          if (!mGame.isNoWrap())
            out |= ((card_mask & 0x3ffe) << (13 - mValueData)) & 0x3ffe;
          return out;

      // Each value present maps to mValueData minus that value, folded into 1 to 13; for a target
      // of 13, a 6 yields a 7.
      case VALUE_SUMMA : {
        int value = 1;
        int mask = 2;
        while (value <= 13) {
          if ((card_mask & mask) != 0) {
            int v = mValueData - value;
            while (v > 13)
              v -= 13;
            while (v < 1)
              v += 13;
            out |= 1 << v;
          }
          value++;
          mask <<= 1;
        }
        return out;
      }

      case VALUE_DIRECT :
        return out | mValueData;

      // Reflects each value around mValueData plus 1: with mValueData 6, value 1 gives 13 and 7
      // gives itself. A single fold by 13 brings results just outside 1 to 13 back into range.
      case VALUE_SYMMETRIC: {
        int value = 1;
        int mask = 2;
        while (value <= 13) {
          if ((card_mask & mask) != 0) {
            int v = mValueData + mValueData + 2 - value;
            if (v > 13)
              v -= 13;
            else if (v < 1)
              v += 13;
            out |= 1 << v;
          }
          value++;
          mask <<= 1;
        }
        return out;
      }

      // Works like the symmetric rule but is centred half a step higher: with mValueData 5, 1
      // gives 12 and 6 gives 7.
      case VALUE_PAIR_SYMMETRIC: {
        int value = 1;
        int mask = 2;
        while (value <= 13) {
          if ((card_mask & mask) != 0) {
            int v = (mValueData * 2) + 3 - value;
            if (v > 13)
              v -= 13;
            else if (v < 1)
              v += 13;
            out |= 1 << v;
          }
          value++;
          mask <<= 1;
        }
        return out;
      }
    }

    return out;
  }

  /**
   * Mirrors getNextCard. Only the increase and decrease cases differ, with their shifts swapped,
   * because the summa and symmetric mappings are their own inverse.
   */
  final int getPrevCard(int card_mask) {
    int out = getSuit(card_mask);

    switch (mValueRule) {
      case VALUE_ANY : return out | 0x3fff;

      case VALUE_EQUAL : return out | (card_mask & 0x3fff);

      case VALUE_INCREASE :
        out |= ((card_mask & 0x3ffe) >> mValueData) & 0x3ffe;
        if (!mGame.isNoWrap())
          out |= ((card_mask & 0x3ffe) << (13 - mValueData)) & 0x3ffe;
        return out;

      case VALUE_DECREASE :
          out |= ((card_mask & 0x3ffe) << mValueData) & 0x3ffe;
          if (!mGame.isNoWrap())
            out |= ((card_mask & 0x3ffe) >> (13 - mValueData)) & 0x3ffe;
          return out;

      case VALUE_SUMMA : {
        int value = 1;
        int mask = 2;
        while (value <= 13) {
          if ((card_mask & mask) != 0) {
            int v = mValueData - value;
            while (v > 13)
              v -= 13;
            while (v < 1)
              v += 13;
            out |= 1 << v;
          }
          value++;
          mask <<= 1;
        }
        return out;
      }

      case VALUE_DIRECT :
        return out | mValueData;

      case VALUE_SYMMETRIC: {
        int value = 1;
        int mask = 2;
        while (value <= 13) {
          if ((card_mask & mask) != 0) {
            int v = mValueData + mValueData + 2 - value;
            if (v > 13)
              v -= 13;
            else if (v < 1)
              v += 13;
            out |= 1 << v;
          }
          value++;
          mask <<= 1;
        }
        return out;
      }

      case VALUE_PAIR_SYMMETRIC: {
        int value = 1;
        int mask = 2;
        while (value <= 13) {
          if ((card_mask & mask) != 0) {
            int v = (mValueData * 2) + 3 - value;
            if (v > 13)
              v -= 13;
            else if (v < 1)
              v += 13;
            out |= 1 << v;
          }
          value++;
          mask <<= 1;
        }
        return out;
      }
    }

    return out;
  }

  /**
   * Gives how many pile tops one group may hold for TestTrashPiles. It starts at 1 for free or
   * direct values, the target sum for VALUE_SUMMA and 2 for the pairwise rules, then the suit rule
   * raises or caps it. For example, VALUE_SUMMA with target 13 and SUIT_DIFFERENT gives 4, since
   * only four distinct suits exist.
   */
  final int getMaxTrashCards() {
    int val;
    switch (mValueRule) {
      case VALUE_ANY:
      case VALUE_DIRECT:
        val = 1;
        break;

      case VALUE_SUMMA:
        val = mValueData;
        break;

      default:
        val = 2;
        break;
    }

    switch (mSuitRule) {
      case SUIT_EQUAL:
      case SUIT_EQUAL_COLOR:
        if (val == 1)
          val = 2;
        break;

      case SUIT_RED_BLACK:
      case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
        val = 2;
        break;

      case SUIT_DIFFERENT:
        if (val > 4)
          val = 4;
        else if (val < 2)
          val = 2;
        break;
    }

    return val;
  }

  /**
   * Checks whether the top cards of the first size piles form a valid group under both rules. It
   * returns false on any missing pile, empty pile or failed rule, and a joker (value 0) passes
   * every comparison it takes part in.
   */
  final boolean TestTrashPiles(Pile[] piles, int size) {
    if (size < 1)
      return false;

    if (piles[0] == null)
      return false;

    Card prev = piles[0].lastElement();
    if (prev == null) return false;

    if (!prev.mOpen)
      return false;

    Card next;
    if ((size == 1) || (piles[1] == null))
      next = null;
    else
      next = piles[1].lastElement();

    // Value rules from EQUAL to PAIR_SYMMETRIC compare exactly two cards. Any other size, or a
    // missing or face-down second card, fails here, which also keeps next non-null in those cases
    // below.
    if (((mValueRule >= VALUE_EQUAL) && (mValueRule <= VALUE_PAIR_SYMMETRIC)) &&
            ((size != 2) || (next == null) || !next.mOpen))
      return false;

    switch (mValueRule) {
      case VALUE_EQUAL:
        if (prev.mValue != next.mValue)
          if ((prev.mValue != 0) && (next.mValue != 0))
            return false;
        break;

      case VALUE_INCREASE:
      case VALUE_DECREASE:
        // The distance between the values must equal the step, or 13 minus the step when wrapping
        // is allowed, in either order. With step 1, King and Ace give d = 12, and 13 - 12 = 1, so
        // they pair.
        int d = Math.abs(prev.mValue - next.mValue);
        if ((mValueData != d) && (mGame.isNoWrap() || (mValueData != 13 - d)))
          if ((prev.mValue != 0) && (next.mValue != 0))
            return false;
        break;

      case VALUE_SYMMETRIC:
        if ((prev.mValue != 0) && (next.mValue != 0)) {
          int n = ((mValueData + 1) * 2) - prev.mValue;
          if (n < 1)
            n += 13;
          else if (n > 13)
            n -= 13;
          if (n != next.mValue)
            return false;
        }
        break;

      case VALUE_PAIR_SYMMETRIC:
        if ((prev.mValue != 0) && (next.mValue != 0)) {
          int n = (mValueData * 2) + 3 - prev.mValue;
          if (n < 1)
            n += 13;
          else if (n > 13)
            n -= 13;
          if (n != next.mValue)
            return false;
        }
        break;

      case VALUE_SUMMA:
        int n = 0;
        int joker_count = 0;
        for (int i = 0; i < size; i++) {
                  if (piles[i] == null)
                      return false;

                  Card card = piles[i].lastElement();
                  if (card == null) return false;

                  n += card.mValue;
                  if (card.mValue == 0) ++joker_count;
              }

              // Without jokers the values must add up to the target exactly. With jokers, the
              // known sum must fall short of the target by at most 13 per joker: for target 13, a
              // 5 and a joker leave a gap of 8 and pass, but a 13 and a joker do not.
              if (joker_count == 0) {
            if (n != mValueData)
              return false;
        } else if ((n >= mValueData) || ((mValueData - n) > joker_count * 13))
          return false;
        break;

      case VALUE_DIRECT:
        for (int i = 0; i < size; i++) {
          if (piles[i] == null)
            return false;

          Card card = piles[i].lastElement();
          if (card == null) return false;

          if ((card.mValue != 0) && ((card.mValueMask & mValueData) == 0))
            return false;
        }
        break;
    }

    // Suit checks run after the value checks. EQUAL and EQUAL_COLOR compare each top with the
    // previous one along the piles, reusing prev and next.
    switch (mSuitRule) {
      case SUIT_EQUAL:
        for (int i = 1; i < size; i++) {
          if (piles[i] == null)
            return false;

          next = piles[i].lastElement();
          if (next == null)
            return false;

          if ((next.mSuit != prev.mSuit) && (prev.mValue != 0) && (next.mValue != 0))
            return false;
          
          prev = next;
        }
        break;

      // Colour is suit divided by 2, so suits 0 and 1 share one colour and suits 2 and 3 the
      // other.
      case SUIT_RED_BLACK:
        if ((size != 2) || (next == null) ||
                ((prev.mSuit / 2 == next.mSuit / 2) && (prev.mValue != 0) && (next.mValue != 0)))
          return false;
        break;

      case SUIT_EQUAL_COLOR:
        for (int i = 1; i < size; i++) {
          if (piles[i] == null)
            return false;

          next = piles[i].lastElement();
          if (next == null)
            return false;

          if (((next.mSuit / 2) != (prev.mSuit / 2)) && (prev.mValue != 0) && (next.mValue != 0))
            return false;

          prev = next;
        }
        break;

      case SUIT_DIFFERENT_BUT_EQUAL_COLOR:
        if ((size != 2) || (next == null) ||
                ((prev.mValue != 0) && (next.mValue != 0) && !(((prev.mSuit / 2) == (next.mSuit / 2)) &&
                        (prev.mSuit != next.mSuit))))
          return false;
        break;

      // No two non-joker tops may share a suit, so more than four tops can never pass.
      case SUIT_DIFFERENT:
        if (size > 4)
          return false;

        for (int i = 1; i < size; i++) {
          if (piles[i] == null)
            return false;

          Card card_i = piles[i].lastElement();
          if (card_i == null) return false;

          if (card_i.mValue != 0) {
            for (int j = 0; j < i; j++) {
              Card card_j = piles[j].lastElement();
              if ((card_i.mSuit == card_j.mSuit) && (card_j.mValue != 0))
                return false;
            }
          }
        }
        break;

      case SUIT_DIRECT:
        for (int i = 0; i < size; i++) {
          if (piles[i] == null)
            return false;

          Card card = piles[i].lastElement();
          if (card == null) return false;

          if ((card.mValue != 0) && ((card.mSuitMask & mSuit) == 0))
            return false;
        }
        break;
    }

    return true;
  }

  /**
   * Checks that count cards, starting at card and following next links, are all face up. Each
   * non-joker must also fit the mask produced from the card before it, and a count of 1 or less
   * checks only the first card.
   */
  final boolean TestOrder(Card card, int count, boolean f_enable_jokers) {
    if (!card.mOpen)
      return false;

    // a joker stands for any suit and any value
    int mask = getNextCard(card.mValue == 0 ? 0xf3ffe : card.mCardMask);
    for (int i = 1; i < count; i++) {
      card = card.next;
      if ((card == null) || !card.mOpen)
        return false;

      // A candidate passes only if all its bits, suit and value, lie inside the allowed mask.
      if (card.mValue > 0) {
        if ((mask & card.mCardMask) != card.mCardMask)
          return false;
      }

      // A joker passes the current mask on, so the following card is tested as if the joker were
      // any card that mask allowed.
      mask = getNextCard(card.mValue == 0 ? mask : card.mCardMask);
    }

    return true;
  }
}
