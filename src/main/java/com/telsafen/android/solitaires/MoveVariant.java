/*
 * Holds a move variant's type, number, count and card in final fields set once by its constructor.
 */
package com.telsafen.android.solitaires;

public final class MoveVariant {
   public final MoveVariantType Type;
   public final int Number;
   public final int Count;
   public final Card card;
	
   MoveVariant(MoveVariantType type, int number, int count, Card card_on_move) {
	 Number = number;
	 Count = count;
	 card = card_on_move;
	 Type = type;
   }
}
