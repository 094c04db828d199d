/*
 * Generates and parses 128-bit time-based identifiers held as two longs, a time field and a
 * clock-sequence-and-node field. Generated ids share one random clock sequence and node per
 * process. Their times come from a counter that stays strictly increasing across threads, so ids
 * made in the same millisecond still differ. The text form is five hex groups of 8-4-4-4-12
 * digits, which parse reads and toString writes; Jackson uses the String constructor and
 * getUUIDString.
 */
package com.alrivo.uuid;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public class UUID implements Serializable, Comparable<UUID> {

	private static final long serialVersionUID = 4183479519521384927L;

	/**
	 * Added to the millisecond count times 10000 in nextTime to form the time field.
	 */
	private static final long UUID_EPOCH_OFFSET = 0x01B21DD213814000L;

	/**
	 * Last time handed out, shared by all threads; starting at the smallest long lets the first
	 * candidate win.
	 */
	private static final AtomicLong lastTime = new AtomicLong(Long.MIN_VALUE);

	private static final long clockSeqAndNode;

	static {
		SecureRandom random = new SecureRandom();
		// Random 14-bit clock sequence with bit 15 set, shifted into bits 48 to 63 below.
		long clockSeq = random.nextInt(0x4000) | 0x8000;
		long node = (random.nextLong() & 0xFFFFFFFFFFFFL) | 0x010000000000L;
		clockSeqAndNode = (clockSeq << 48) | node;
	}

	private long time;

	private long clockSeqAndNodeBits;

	protected UUID() {
	}

	public UUID(long time) {
		this.time = nextTime(time);
		this.clockSeqAndNodeBits = clockSeqAndNode;
	}

	@JsonCreator
	public UUID(String uuidString) {
		long[] bits = parse(uuidString);
		this.time = bits[0];
		this.clockSeqAndNodeBits = bits[1];
	}

	public UUID(UUID other) {
		this.time = other.time;
		this.clockSeqAndNodeBits = other.clockSeqAndNodeBits;
	}

	private UUID(long time, long clockSeqAndNodeBits) {
		this.time = time;
		this.clockSeqAndNodeBits = clockSeqAndNodeBits;
	}

	public static UUID genCurTimeUUID() {
		return new UUID(System.currentTimeMillis());
	}

	public static UUID nilUUID() {
		return new UUID(0L, 0L);
	}

	private static long nextTime(long millis) {
		// In the same millisecond the first call takes the candidate and the next gets it plus
		// one; a failed compareAndSet rereads and retries, so no two calls return the same time.
		long candidate = millis * 10000L + UUID_EPOCH_OFFSET;
		while (true) {
			long last = lastTime.get();
			long next = candidate > last ? candidate : last + 1;
			if (lastTime.compareAndSet(last, next)) {
				return next;
			}
		}
	}

	private static long[] parse(String s) {
		if (s == null) {
			throw new IllegalArgumentException("UUID string is null");
		}
		String[] parts = s.trim().split("-");
		if (parts.length != 5 || parts[0].length() != 8 || parts[1].length() != 4 || parts[2].length() != 4
				|| parts[3].length() != 4 || parts[4].length() != 12) {
			throw new IllegalArgumentException("Invalid UUID string: " + s);
		}
		try {
			// The first three groups form the time field; parseUnsignedLong accepts all 16 digits
			// even when the top bit is set.
			long msb = Long.parseUnsignedLong(parts[0] + parts[1] + parts[2], 16);
			long lsb = Long.parseUnsignedLong(parts[3] + parts[4], 16);
			return new long[] { msb, lsb };
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid UUID string: " + s, e);
		}
	}

	@JsonValue
	public String getUUIDString() {
		return toString();
	}

	public byte[] toEightBytes() {
		// XORs both fields and writes the result most significant byte first.
		long folded = time ^ clockSeqAndNodeBits;
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) folded;
			folded >>>= 8;
		}
		return result;
	}

	@Override
	public String toString() {
		return hex(time >>> 32, 8) + "-" + hex(time >>> 16, 4) + "-" + hex(time, 4) + "-"
				+ hex(clockSeqAndNodeBits >>> 48, 4) + "-" + hex(clockSeqAndNodeBits, 12);
	}

	private static String hex(long value, int digits) {
		// Sets the bit above the wanted digits to keep leading zeros, then drops it: 0xA with 4
		// digits gives "1000a", returned as "000a".
		long hi = 1L << (digits * 4);
		return Long.toHexString(hi | (value & (hi - 1))).substring(1);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof UUID)) {
			return false;
		}
		UUID other = (UUID) obj;
		return time == other.time && clockSeqAndNodeBits == other.clockSeqAndNodeBits;
	}

	@Override
	public int hashCode() {
		long x = time ^ clockSeqAndNodeBits;
		return (int) (x >> 32) ^ (int) x;
	}

	@Override
	public int compareTo(UUID other) {
		// Time decides first, so ids generated in this process sort in creation order.
		int c = Long.compareUnsigned(time, other.time);
		return c != 0 ? c : Long.compareUnsigned(clockSeqAndNodeBits, other.clockSeqAndNodeBits);
	}
}
