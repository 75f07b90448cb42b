/*
 * Tests a bit stream that appends fields of given bit widths and reads them back in the same order
 * from a read position. Fields are plain widths, single flags, or a flag followed by one of two
 * widths. The stream can also be built from bytes or from a hex string and turned back into one.
 */
package com.telsafen.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BitStackTest {

	@Test
	public void fieldsRoundTripAndNegativeBytesAreMasked() {
		BitStack bits = new BitStack();
		bits.add(5, 3);
		bits.add(true);
		bits.add((byte) -3, 8);
		bits.add(0xABC, 12);
		bits.add(12, 5);

		// Each read must use the same width as its write, in the same order.
		assertEquals(5, bits.getInt(3));
		assertTrue(bits.getFlag());
		// -3 is 0xFD in its low byte, so the 8-bit read gives 253; only the cast back to byte
		// gives -3, which shows that only the low 8 bits were stored.
		assertEquals(-3, (byte) bits.getInt(8));
		assertEquals(0xABC, bits.getInt(12));
		// A count below 16 written in 5 bits reads back as a clear flag and 4 bits, as Demo does.
		assertFalse(bits.getFlag());
		assertEquals(12, bits.getInt(4));
		// A width of 0 reads no bits and gives 0.
		assertEquals(0, bits.getInt(0));

		// ResetPos sends reads back to the first bit.
		bits.ResetPos();
		assertEquals(5, bits.getInt(3));
	}

	@Test
	public void shortAndLongFormsRoundTrip() {
		BitStack bits = new BitStack();
		// 100 fits in 16 bits, so a clear flag and 16 bits are written; 70000 needs the 24-bit
		// form. Likewise 200 does not fit in 4 bits and takes the set flag and 8 bits.
		bits.add(100, 16, 24);
		bits.add(70000, 16, 24);
		bits.add(3, 4, 8);
		bits.add(200, 4, 8);

		assertFalse(bits.getFlag());
		assertEquals(100, bits.getInt(16));
		assertEquals(70000, bits.getInt(16, 24));
		assertEquals(3, bits.getInt(4, 8));
		assertTrue(bits.getFlag());
		assertEquals(200, bits.getInt(8));
	}

	@Test
	public void getIntFLongFormStartsAfterShortRange() {
		BitStack bits = new BitStack();
		bits.add(false);
		bits.add(6, 3);
		bits.add(true);
		bits.add(2, 4);

		// A clear flag reads 3 bits, giving 6. A set flag reads 4 bits, offset by the 8 values of
		// the short range: 8 + 2 = 10.
		assertEquals(6, bits.getIntF(3, 4));
		assertEquals(8 + 2, bits.getIntF(3, 4));
	}

	@Test
	public void stringRoundTrip() {
		BitStack bits = new BitStack();
		bits.add(0x1234, 16, 24);
		bits.add(true);
		bits.add(0x5A, 7);

		String text = bits.toString();
		assertTrue(text.matches("[0-9a-f]+"));

		BitStack copy = new BitStack(text);
		assertEquals(0x1234, copy.getInt(16, 24));
		assertTrue(copy.getFlag());
		assertEquals(0x5A, copy.getInt(7));
	}

	@Test
	public void bytesAreReadMostSignificantBitFirst() {
		// 0xA5 is 1010 0101: the flags 1 and 0, then 10 = 2, then 0101 = 5.
		BitStack bits = new BitStack(new byte[] {(byte) 0xA5, 0x1F});

		assertTrue(bits.getFlag());
		assertFalse(bits.getFlag());
		assertEquals(2, bits.getInt(2));
		assertEquals(5, bits.getInt(4));
		assertEquals(0x1F, bits.getInt(8));
	}

	@Test
	public void readingPastTheEndGivesZero() {
		BitStack bits = new BitStack(new byte[] {(byte) 0xFF});

		assertEquals(0xFF, bits.getInt(8));
		// Reads past the end give 0 bits, so the value is 0 and the flag is clear.
		assertEquals(0, bits.getInt(5));
		assertFalse(bits.getFlag());
		assertEquals(0, new BitStack(new byte[0]).getInt(3, 5));
	}
}
