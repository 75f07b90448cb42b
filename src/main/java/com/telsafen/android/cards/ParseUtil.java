/*
 * Parses colour strings into packed ARGB ints. It accepts six or eight hex digits, or three or
 * four comma-separated components that are either all floats from 0 to 1 or all integers from 0 to
 * 255. Any malformed input raises ManifestParseException.
 */
package com.telsafen.android.cards;

import java.util.Locale;
import java.util.Scanner;

public final class ParseUtil {

	private static final int parseFloatColorComponent(String value_text)
			throws ManifestParseException {
		// A float component must contain a dot, so "1" inside a float list is rejected.
		if (value_text.indexOf('.') < 0) {
			throw new ManifestParseException();
		}

		float value;
		try {
			value = Float.parseFloat(value_text);
			if (value < 0 || value > 1) {
				throw new ManifestParseException();
			}
		} catch (NumberFormatException e) {
			throw new ManifestParseException();
		}

		// Truncates, so 0.5 maps to 127 and 1.0 maps to 255.
		return (int) (value * 255f);
	}

	private static final int parseIntColorComponent(String value_text)
			throws ManifestParseException {
		int value;
		try {
			value = Integer.parseInt(value_text);
			if (value < 0 || value > 255) {
				throw new ManifestParseException();
			}
		} catch (NumberFormatException e) {
			throw new ManifestParseException();
		}

		return value;
	}

	public static final int parseColor(String color_str)
			throws ManifestParseException {
		color_str = color_str.trim().toUpperCase(Locale.getDefault());
		final int len = color_str.length();
		// An all-digit string such as "123456" counts as hex here, before any comma parsing is
		// tried.
		if (len == 6 || len == 8) {
			boolean hex = true;
			for (int i = 0; i < len; i++) {
				final char ch = color_str.charAt(i);
				if (!(ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'F')) {
					hex = false;
					break;
				}
			}
			if (hex) {
				// parsed as long so that 8-digit values above 0x7FFFFFFF fit
				int color = (int) Long.parseLong(color_str, 16);
				if (len == 6) {
					// Six digits get full alpha, so "FF8800" yields 0xFFFF8800.
					color |= 0xFF000000;
				}
				return color;
			}
		}

		// Reached for non-hex input and for lengths other than 6 or 8; an empty string has no
		// token and throws.
		final Scanner scanner = new Scanner(color_str);
		scanner.useDelimiter(",");

		if (!scanner.hasNext()) {
			throw new ManifestParseException();
		}

		final int[] value = new int[4];

		String value_text = scanner.next().trim();

		int n = 1;
		// The first component alone sets the mode, so "0.5" after integers, or "1" after floats,
		// throws.
		if (value_text.indexOf('.') >= 0) {
			value[0] = parseFloatColorComponent(value_text);
			while (n < 4 && scanner.hasNext()) {
				value_text = scanner.next().trim();
				value[n++] = parseFloatColorComponent(value_text);
			}
		} else {
			value[0] = parseIntColorComponent(value_text);
			while (n < 4 && scanner.hasNext()) {
				value_text = scanner.next().trim();
				value[n++] = parseIntColorComponent(value_text);
			}
		}

		// Fewer than three components, or a fifth one, fails.
		if (scanner.hasNext() || n < 3) {
			throw new ManifestParseException();
		}

		int result;
		// Three components are RGB with full alpha, so "255,128,0" gives 0xFFFF8000; with four
		// components, the first one is alpha.
		if (n == 3) {
			result = 0xFF000000 | (value[0] << 16) | (value[1] << 8) | value[2];
		} else {
			result = (value[0] << 24) | (value[1] << 16) | (value[2] << 8)
					| value[3];
		}

		return result;
	}
}
