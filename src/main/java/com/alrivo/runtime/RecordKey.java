package com.alrivo.runtime;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The key of a record, made of one value or of several values in order. A key of one value is
 * kept in singleField, so a one-element key built by a KeyFactory equals the key made from that
 * value alone. Keys are equal when their values are equal position by position; array values
 * are compared by content.
 */
public class RecordKey implements Serializable {
	private static final long serialVersionUID = 5147215672383461738L;

	public final Object singleField;
	private final Object[] fields;

	/**
	 * Exactly one form is used: fields is null for a single-value key, and then only singleField
	 * counts.
	 */
	protected RecordKey(Object singleField) {
		this.singleField = singleField;
		this.fields = null;
	}

	private RecordKey(Object[] fields) {
		this.singleField = null;
		this.fields = fields;
	}

	public static RecordKey createRecordKey(Object key) {
		if (key instanceof Object[]) {
			// Cloned, so later changes to the caller's array do not change the key.
			return createKeyFromObjArray(((Object[]) key).clone());
		}
		return new RecordKey(key);
	}

	public static RecordKey createKeyFromObjArray(Object[] key) {
		// An array of one, {"a"}, gives the same key as createRecordKey("a"); an empty array gives
		// a key whose isNull is true.
		if (key.length == 1) {
			return new RecordKey(key[0]);
		}
		// The array is kept, not copied; changing it afterwards changes the key and its hash.
		return new RecordKey(key);
	}

	/**
	 * The static call that generated KeyFactory code applies to its Object[] of key values.
	 */
	public static String getObjArrayKeyFactory() {
		return RecordKey.class.getName() + ".createKeyFromObjArray";
	}

	/**
	 * True when the key holds no value: its single value is null, or every one of its values is.
	 */
	public boolean isNull() {
		if (fields == null) {
			return singleField == null;
		}
		for (Object f : fields) {
			if (f != null) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof RecordKey)) {
			return false;
		}
		RecordKey other = (RecordKey) obj;
		// A single-value key never equals a multi-value key.
		if (fields == null || other.fields == null) {
			return fields == other.fields && Objects.deepEquals(singleField, other.singleField);
		}
		return Arrays.deepEquals(fields, other.fields);
	}

	@Override
	public int hashCode() {
		if (fields == null) {
			// Hashed as a one-element array, so an array value hashes by content, in step with
			// Objects.deepEquals in equals.
			return Arrays.deepHashCode(new Object[] { singleField });
		}
		return Arrays.deepHashCode(fields);
	}
}
