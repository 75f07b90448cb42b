package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Test;

import sun.misc.Unsafe;

public class CardOrderTest {

	/**
	 * CardOrder reads only mSource.mRule and isNoWrap() from its game. A real Game needs a
	 * GamePage, an activity and the game data, so this one is allocated without its constructor.
	 */
	private static final class RuleGame extends Game {
		RuleGame() throws IOException {
			super(null, null);
		}

		@Override
		public boolean isNoWrap() {
			return true;
		}

		@Override
		protected void Redeal_DealCardFinish() {
		}

		@Override
		public void initToolbar() {
		}

		@Override
		public void doCommand(int command, Object data) {
		}
	}

	private static Game gameWithRule(BitStack rule) throws Exception {
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Unsafe unsafe = (Unsafe) field.get(null);

		DataSource source = (DataSource) unsafe.allocateInstance(DataSource.class);
		source.mRule = rule;
		Game game = (Game) unsafe.allocateInstance(RuleGame.class);
		field = Game.class.getDeclaredField("mSource");
		field.setAccessible(true);
		field.set(game, source);
		return game;
	}

	private static Card open(int suit, int value) {
		Card card = new Card(suit, value, null);
		card.mOpen = true;
		return card;
	}

	/**
	 * Links the cards as a pile would.
	 */
	private static Card run(Card... cards) {
		CardList list = new CardList();
		for (Card card : cards)
			list.add(card);
		return list.firstElement();
	}

	/**
	 * "Same suit, down by one" from rule bits, followed by a 4-bit marker.
	 */
	private static BitStack sameSuitDownRule() {
		BitStack rule = new BitStack();
		rule.add(0, 1, 3);	// element count - 1
		rule.add(1, 3);		// suit rule: same
		rule.add(3, 3);		// value rule: down
		rule.add(false);	// step 1
		rule.add(0xA, 4);
		rule.ResetPos();
		return rule;
	}

	@Test
	public void readsExactlyItsBits() throws Exception {
		BitStack rule = sameSuitDownRule();
		new CardOrder(gameWithRule(rule));

		assertEquals(0xA, rule.getInt(4));
	}

	@Test
	public void sameSuitDownAcceptsRunAndRefusesBrokenOnes() throws Exception {
		CardOrder order = new CardOrder(gameWithRule(sameSuitDownRule()));

		assertTrue(order.TestOrder(run(open(3, 13), open(3, 12), open(3, 11)), 3, true));
		assertFalse(order.TestOrder(run(open(3, 13), open(2, 12)), 2, true));
		assertFalse(order.TestOrder(run(open(3, 13), open(3, 11)), 2, true));
		assertFalse(order.TestOrder(run(open(3, 12), open(3, 13)), 2, true));
		assertFalse(order.TestOrder(null, 1, true));
	}

	@Test
	public void jokersFailOnlyWhenDisabled() throws Exception {
		CardOrder order = new CardOrder(gameWithRule(sameSuitDownRule()));

		assertTrue(order.TestOrder(run(open(3, 13), open(0, 0), open(3, 11)), 3, true));
		assertFalse(order.TestOrder(run(open(3, 13), open(0, 0), open(3, 11)), 3, false));
	}
}
