/*
 * Checks record keys built by a KeyFactory subclass compiled at runtime with javassist against
 * keys from RecordKey.createRecordKey and CacheKey, then uses a single-field key to look up rows
 * in ExternalCacheInMemoryStorage. Keys must compare by value and by field order. A key counts as
 * null only when all its fields are null.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alrivo.historicalcache.ExternalCacheInMemoryStorage;
import com.alrivo.runtime.containers.WAEvent;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

class RecordKeyTest {

	/** A KeyFactory whose makeKey is compiled as KeyFactoryUtils writes it: row fields into an Object[], then the factory call. */
	private static KeyFactory keyFactory(String name, int width) throws Exception {
		// The default pool covers the system class path; adding the test's class loader lets
		// javassist resolve KeyFactory and RecordKey as loaded here.
		ClassPool pool = new ClassPool(true);
		pool.appendClassPath(new LoaderClassPath(RecordKeyTest.class.getClassLoader()));
		// The class is named in KeyFactory's own package because toClass(KeyFactory.class) defines
		// it beside that class, which javassist allows only within the same package.
		CtClass klass = pool.makeClass("com.alrivo.runtime.KeyFactory_test_" + name, pool.get(KeyFactory.class.getName()));
		StringBuilder code = new StringBuilder("public " + RecordKey.class.getName() + " makeKey(Object obj)\n{\n"
				+ "if (obj == null) return null;\nsetRow(obj);\nObject[] row = (Object[]) getRowData(0);\n"
				+ "Object[] key = new Object[" + width + "];\n");
		for (int i = 0; i < width; i++)
			code.append("key[" + i + "] = row[" + i + "];\n");
		code.append("return " + RecordKey.getObjArrayKeyFactory() + "(key);\n}\n");
		klass.addMethod(CtNewMethod.make(code.toString(), klass));
		return (KeyFactory) klass.toClass(KeyFactory.class).getDeclaredConstructor().newInstance();
	}

	@Test
	void generatedKeysMatchByValueInOrder() throws Exception {
		KeyFactory two = keyFactory("two", 2);
		RecordKey k = two.makeKey(new Object[] { "IBM", 7 });
		assertEquals(k, two.makeKey(new Object[] { "IBM", 7 }));
		assertEquals(k.hashCode(), two.makeKey(new Object[] { "IBM", 7 }).hashCode());
		assertNotEquals(k, two.makeKey(new Object[] { 7, "IBM" }));
		assertNotEquals(k, RecordKey.createRecordKey("IBM"));
		// One null field does not make the key null; only all-null fields do, and a null row
		// yields no key at all.
		assertFalse(two.makeKey(new Object[] { null, 1 }).isNull());
		assertTrue(two.makeKey(new Object[] { null, null }).isNull());
		assertNull(two.makeKey(null));

		KeyFactory one = keyFactory("one", 1);
		RecordKey single = one.makeKey(new Object[] { "IBM" });
		assertEquals("IBM", single.singleField);
		assertEquals(RecordKey.createRecordKey("IBM"), single);
		// Single-field keys hash like CacheKey of the same value, so either form can find the same
		// entry.
		assertEquals(single.hashCode(), new CacheKey("IBM").hashCode());
		assertEquals(RecordKey.createRecordKey(new byte[] { 1, 2 }), new CacheKey(new byte[] { 1, 2 }));
		assertTrue(new CacheKey(null).isNull());

		ExternalCacheInMemoryStorage buffer = new ExternalCacheInMemoryStorage();
		List<WAEvent> rows = Collections.singletonList(new WAEvent("row"));
		buffer.put("ns.cq", new CacheKey("IBM"), rows);
		// Storage is keyed first by the name and then by the key. A hit returns the same list
		// instance, and a miss at either level returns null.
		assertSame(rows, buffer.get("ns.cq", single));
		assertNull(buffer.get("ns.cq", new CacheKey("MSFT")));
		assertNull(buffer.get("ns.other", single));
	}
}
