/*
 * A serializable duration held as a count of microseconds in a public field. toHumanReadable
 * splits it into units from largest to smallest, and toString uses that text. equals and hashCode
 * compare only the count.
 */
package com.alrivo.runtime;

import java.io.Serializable;

/**
 * A length of time in microseconds.
 */
public class Interval implements Serializable {
	private static final long serialVersionUID = 4316412350725962318L;

	public long value;

	public Interval(long value) {
		this.value = value;
	}

	public String toHumanReadable() {
		long micros = value;
		if (micros == 0) {
			return "0 SECOND";
		}
		StringBuilder sb = new StringBuilder();
		// Units run largest first and a unit with a zero count is skipped, so 3,661,000,500 gives
		// "1 HOUR 1 MINUTE 1 SECOND 500 MICROSECOND". A negative value matches no unit and yields
		// an empty string.
		long[] units = { 86400000000L, 3600000000L, 60000000L, 1000000L, 1000L, 1L };
		String[] names = { "DAY", "HOUR", "MINUTE", "SECOND", "MILLISECOND", "MICROSECOND" };
		for (int i = 0; i < units.length; i++) {
			long n = micros / units[i];
			if (n > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(n).append(' ').append(names[i]);
				micros -= n * units[i];
			}
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Interval && ((Interval) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		return toHumanReadable();
	}
}
