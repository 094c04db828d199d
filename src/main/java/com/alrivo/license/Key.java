/*
 * Each Key keeps its own copy of the bytes, and getBytes hands out another copy, so callers cannot
 * change a key. The text constructor is the inverse of toString; it also takes lower-case digits
 * and any dashes or whitespace.
 */
package com.alrivo.license;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The bytes of a product or licence key and their printable form: upper-case hexadecimal in
 * groups of eight separated by '-'. Equal keys have equal texts, and the hash code is the hash
 * of the text.
 */
public class Key implements Serializable {
	private static final long serialVersionUID = -3306711240271418911L;
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	/**
	 * Hex digits per printed group; each group is four bytes.
	 */
	private static final int GROUP = 8;

	private final byte[] bytes;

	public Key(byte[] bytes) {
		this.bytes = Arrays.copyOf(bytes, bytes.length);
	}

	public Key(String text) {
		if (text == null) {
			throw new IllegalArgumentException("Key text is null");
		}
		StringBuilder digits = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '-' || Character.isWhitespace(c)) {
				continue;
			}
			// Any character that is not a hex digit, dash or whitespace makes the whole text
			// invalid.
			if (Character.digit(c, 16) < 0) {
				throw new IllegalArgumentException("Key is invalid: '" + text + "' is not a key");
			}
			digits.append(c);
		}
		// Each byte needs two digits; an empty text or an odd digit count is refused.
		if (digits.length() == 0 || digits.length() % 2 != 0) {
			throw new IllegalArgumentException("Key is invalid: '" + text + "' has an incomplete byte");
		}
		bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// The first digit of each pair is the high half of the byte; "ab-cd" becomes the bytes
			// AB and CD, printed back as "ABCD".
			bytes[i] = (byte) ((Character.digit(digits.charAt(2 * i), 16) << 4) | Character.digit(digits.charAt(2 * i + 1), 16));
		}
	}

	public byte[] getBytes() {
		return Arrays.copyOf(bytes, bytes.length);
	}

	@Override
	public String toString() {
		// Capacity covers two characters per byte plus about one dash per group.
		StringBuilder sb = new StringBuilder(bytes.length * 2 + bytes.length / (GROUP / 2));
		for (int i = 0; i < bytes.length; i++) {
			// A dash goes before every fourth byte after the first, so five bytes print as
			// "01020304-05".
			if (i > 0 && (2 * i) % GROUP == 0) {
				sb.append('-');
			}
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Key)) {
			return false;
		}
		// Compares bytes, which matches hashCode because equal bytes always print the same text.
		return Arrays.equals(bytes, ((Key) obj).bytes);
	}
}
