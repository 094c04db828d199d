/*
 * Turns the rows a cache reads into typed records and tracks each node's snapshot id. A
 * QueryManager takes the cache name and cache object from its CacheInfo. It must have
 * createCacheRecordExtractor called before the extractor field is used. That method resolves a key
 * field index and builds a CacheRecordExtractor, which maps each row onto the type's public fields
 * by position and returns the key with the record. close drops the snapshots and the extractor, so
 * a later use needs a new extractor.
 */
package com.alrivo.historicalcache;

import com.alrivo.classloading.WALoader;
import com.alrivo.errorhandling.InternalException;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Turns the rows a cache reads into records of the cache's type, keyed by the key field, and keeps
 * the snapshot each node of the cache has reached.
 */
public class QueryManager {

	public final String cacheName;
	public final BaseCache cacheObj;
	public volatile CacheRecordExtractor extractor;
	private final CacheInfo cacheInfo;
	/**
	 * Latest snapshot id per node; a later report for the same node overwrites the earlier one.
	 */
	private final Map<UUID, Long> nodeSnapshots = new ConcurrentHashMap<UUID, Long>();

	public QueryManager(CacheInfo cacheInfo, BaseCacheEntity entity) {
		this.cacheInfo = cacheInfo;
		this.cacheName = cacheInfo.getCacheName();
		this.cacheObj = cacheInfo.cacheObj;
	}

	/**
	 * Makes the extractor for the cache's type. The key is the type field named keyField, or else
	 * the one of the column KeyToMap, or else the type's first key field.
	 */
	public void createCacheRecordExtractor(String keyField) throws InternalException {
		// The type comes from the cache object, so a cache with no resolved type fails here with
		// an InternalException.
		MetaInfo.Type type = cacheObj.KVStorageType;
		if (type == null) {
			throw new InternalException("The type of the cache is not known", null, cacheName,
					EntityType.EXTERNALCACHE.name(), new String[] { "Check that the cache's type exists" });
		}
		try {
			// The class is loaded through WALoader by the type's class name; the key index is
			// resolved before the extractor is built.
			extractor = new CacheRecordExtractor(WALoader.get().loadClass(type.className), type,
					keyFieldIndex(type, keyField));
		} catch (ClassNotFoundException | NoSuchFieldException e) {
			throw new InternalException("The class of type " + type.getFullName() + " cannot be used", e, cacheName,
					EntityType.EXTERNALCACHE.name(), new String[] { "Check that the cache's type is loaded" });
		}
	}

	/**
	 * Index of the key within the type's fields, in the order of type.fields. The extractor
	 * iterates the same key set, so its indexes line up with these.
	 */
	private int keyFieldIndex(MetaInfo.Type type, String keyField) {
		List<String> names = new ArrayList<String>(type.fields.keySet());
		if (keyField != null) {
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equalsIgnoreCase(keyField)) {
					return i;
				}
			}
		}
		// The property names are matched ignoring case; if two names differ only in case, the last
		// one iterated wins.
		Map<String, Object> props = cacheInfo.getExternalProps();
		Object keyToMap = null;
		if (props != null) {
			for (Map.Entry<String, Object> e : props.entrySet()) {
				if (e.getKey().equalsIgnoreCase("KeyToMap")) {
					keyToMap = e.getValue();
				}
			}
		}
		// Props cannot be null here, because keyToMap is only set when props is non-null.
		if (keyToMap != null) {
			String key = String.valueOf(keyToMap).trim();
			Object columns = null;
			for (Map.Entry<String, Object> e : props.entrySet()) {
				if (e.getKey().equalsIgnoreCase("Columns")) {
					columns = e.getValue();
				}
			}
			if (columns != null) {
				// The KeyToMap column's position in the comma-separated Columns list is taken as
				// the field index. For example, Columns "id, name, city" with KeyToMap "name"
				// gives 1. Positions past the type's field count are not tried.
				String[] cols = String.valueOf(columns).split(",");
				for (int i = 0; i < cols.length && i < names.size(); i++) {
					if (cols[i].trim().equalsIgnoreCase(key)) {
						return i;
					}
				}
			}
			// If Columns does not place the key, the key is matched against the type's own field
			// names instead.
			for (int i = 0; i < names.size(); i++) {
				if (names.get(i).equalsIgnoreCase(key)) {
					return i;
				}
			}
		}
		if (!type.keyFields.isEmpty()) {
			// indexOf gives -1 when the first key field is not among the fields; convertToObject
			// then returns a null key.
			return names.indexOf(type.keyFields.get(0));
		}
		// With no key information at all, the first field is the key.
		return 0;
	}

	public void updateSnapshotIdForNode(UUID node, long snapshotId) {
		// A null node is ignored, since ConcurrentHashMap rejects null keys.
		if (node != null) {
			nodeSnapshots.put(node, snapshotId);
		}
	}

	public void close() {
		nodeSnapshots.clear();
		// Cleared so that no row is converted with the old type after close.
		extractor = null;
	}

	/**
	 * Makes a record of the cache's type from a row whose values are in the order of the type's
	 * fields; the pair holds the key value and the record.
	 */
	public static class CacheRecordExtractor {
		private final Class<?> recordClass;
		private final Field[] fields;
		private final int keyIndex;

		CacheRecordExtractor(Class<?> recordClass, MetaInfo.Type type, int keyIndex) throws NoSuchFieldException {
			this.recordClass = recordClass;
			List<Field> list = new ArrayList<Field>();
			for (String name : type.fields.keySet()) {
				// getField finds only public fields, including inherited ones; a missing one fails
				// the whole build with NoSuchFieldException.
				list.add(recordClass.getField(name));
			}
			this.fields = list.toArray(new Field[0]);
			this.keyIndex = keyIndex;
		}

		public Pair<Object, Object> convertToObject(Object[] row) throws Exception {
			// The record class needs a public no-argument constructor.
			Object record = recordClass.getConstructor().newInstance();
			// Extra row values are ignored, and fields beyond the row's length keep their
			// constructor values.
			int n = Math.min(row.length, fields.length);
			for (int i = 0; i < n; i++) {
				Object v = convert(row[i], fields[i].getType(), fields[i].getName());
				// A null is not written into a primitive field, because Field.set would reject it;
				// the field keeps its default, such as 0 or false.
				if (v != null || !fields[i].getType().isPrimitive()) {
					fields[i].set(record, v);
				}
			}
			// The key is read back from the record after conversion, so it is the converted value,
			// boxed when the field is primitive.
			Object key = keyIndex >= 0 && keyIndex < fields.length ? fields[keyIndex].get(record) : null;
			return new Pair<Object, Object>(key, record);
		}

		private static Object convert(Object v, Class<?> to, String field) {
			// A null, or a value already of the field's type, passes through unchanged.
			if (v == null || to.isInstance(v)) {
				return v;
			}
			// Primitive targets are compared through their wrappers, so an Integer value fits an
			// int field at once.
			Class<?> t = wrap(to);
			if (t.isInstance(v)) {
				return v;
			}
			// Any value becomes its String.valueOf text for a String field.
			if (t == String.class) {
				return String.valueOf(v);
			}
			if (v instanceof Number) {
				Number n = (Number) v;
				// Number conversions narrow silently; a Long 300 into a Byte field gives 44.
				if (t == Integer.class) return n.intValue();
				if (t == Long.class) return n.longValue();
				if (t == Double.class) return n.doubleValue();
				if (t == Float.class) return n.floatValue();
				if (t == Short.class) return n.shortValue();
				if (t == Byte.class) return n.byteValue();
				// Going through toString keeps the printed digits, so Double 0.1 becomes exactly
				// 0.1 rather than its binary expansion.
				if (t == BigDecimal.class) return new BigDecimal(n.toString());
				if (t == BigInteger.class) return new BigDecimal(n.toString()).toBigInteger();
				// Any non-zero number is true, and zero is false.
				if (t == Boolean.class) return n.intValue() != 0;
			}
			if (v instanceof String) {
				// Strings are trimmed before parsing. Text that does not parse throws
				// NumberFormatException, or an exception from BigDecimal or DateTime.
				String s = ((String) v).trim();
				if (t == Integer.class) return Integer.valueOf(s);
				if (t == Long.class) return Long.valueOf(s);
				if (t == Double.class) return Double.valueOf(s);
				if (t == Float.class) return Float.valueOf(s);
				if (t == Short.class) return Short.valueOf(s);
				if (t == Byte.class) return Byte.valueOf(s);
				if (t == BigDecimal.class) return new BigDecimal(s);
				// Boolean.valueOf gives true only for "true" in any case; any other text, such as
				// "yes" or "1", gives false.
				if (t == Boolean.class) return Boolean.valueOf(s);
				if (t == DateTime.class) return new DateTime(s);
			}
			if (v instanceof java.util.Date && t == DateTime.class) {
				return new DateTime(((java.util.Date) v).getTime());
			}
			if (v instanceof java.util.Date && t == Long.class) {
				return ((java.util.Date) v).getTime();
			}
			// Pairs not handled above end here, for example a String into a BigInteger or char
			// field.
			throw new IllegalArgumentException("Field " + field + ": cannot convert " + v.getClass().getName() + " "
					+ v + " to " + to.getName());
		}

		/**
		 * Maps each primitive class to its wrapper; any other class is returned as it is.
		 */
		private static Class<?> wrap(Class<?> c) {
			if (!c.isPrimitive()) return c;
			if (c == int.class) return Integer.class;
			if (c == long.class) return Long.class;
			if (c == double.class) return Double.class;
			if (c == float.class) return Float.class;
			if (c == short.class) return Short.class;
			if (c == byte.class) return Byte.class;
			if (c == boolean.class) return Boolean.class;
			if (c == char.class) return Character.class;
			return c;
		}
	}
}
