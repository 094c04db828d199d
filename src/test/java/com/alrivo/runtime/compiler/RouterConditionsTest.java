/*
 * Compiles a router whose WHEN conditions mix arithmetic, AND, OR, NOT and IS NULL, then checks
 * the stored rule text, runs the generated predicate class on sample rows, and checks that bad
 * conditions fail compilation and leave no router behind. The router's generated bytes are defined
 * in a fresh class loader and fed rows of the compiled Ord class, which are built by reflection.
 */
package com.alrivo.runtime.compiler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.classloading.WALoader;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.StreamExprProcessor;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;

class RouterConditionsTest {

	private static Context admin;

	@BeforeAll
	static void start() throws Exception {
		admin = TestMdr.startWithAdmin("router-test");
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	/**
	 * Hands each parsed statement straight back to the compiler, so statements run one by one
	 * under the admin context.
	 */
	private static void run(String text) throws Exception {
		Compiler.compile(text, admin, (stmt, compiler) -> compiler.compileStmt(stmt));
	}

	private static MetaInfo.MetaObject get(EntityType type, String name) throws Exception {
		return MetadataRepository.getINSTANCE().getMetaObjectByName(type, "rt", name, null, admin.getAuthToken());
	}

	/**
	 * Parents on WALoader so the class defined from the router's bytes resolves the generated type
	 * and runtime classes through it.
	 */
	private static class ByteLoader extends ClassLoader {
		ByteLoader() {
			super(WALoader.get());
		}

		Class<?> define(byte[] b) {
			return defineClass(null, b, 0, b.length);
		}
	}

	/**
	 * Fills the public fields of a new row, loads it into the processor and returns one flag per
	 * WHEN rule; the ELSE rule adds no entry.
	 */
	private static Object[] route(StreamExprProcessor p, Class<?> type, Integer qty, Double price, String region)
			throws Exception {
		Object row = type.getConstructor().newInstance();
		type.getField("qty").set(row, qty);
		type.getField("price").set(row, price);
		type.getField("region").set(row, region);
		p.setRow(new WAEvent(row));
		return p.processRouterPredicates();
	}

	@Test
	void routerConditionsRouteRows() throws Exception {
		run("CREATE NAMESPACE rt; CREATE TYPE Ord (id String KEY, qty Integer, price Double, region String);\n"
				+ "CREATE STREAM Orders OF Ord; CREATE STREAM Big OF Ord; CREATE STREAM Us OF Ord; CREATE STREAM Rest OF Ord;\n"
				+ "CREATE ROUTER R1 INPUT FROM Orders o CASE\n"
				+ "  WHEN o.qty * o.price > 100 AND region = 'EU' THEN ROUTE TO Big,\n"
				+ "  WHEN qty IS NULL OR NOT (o.region <> \"US\") THEN ROUTE TO Us,\n"
				+ "  ELSE ROUTE TO Rest;");
		MetaInfo.Router r = (MetaInfo.Router) get(EntityType.ROUTER, "R1");
		assertEquals(3, r.forwardingRules.size());
		// The ELSE rule is kept with no expression.
		assertNull(r.forwardingRules.get(2).forwardingExpr);
		String first = r.forwardingRules.get(0).forwardingExpr;
		// The stored text drops the o alias and brackets the product.
		assertEquals("(qty * price) > 100 AND region = 'EU'", first);
		assertTrue(r.describe(admin.getAuthToken()).contains("WHEN " + first));

		Class<?> type = WALoader.get().loadClass(((MetaInfo.Type) get(EntityType.TYPE, "Ord")).className);
		StreamExprProcessor p = (StreamExprProcessor) new ByteLoader().define(r.streamExprProcessor)
				.getConstructor().newInstance();
		// 10 * 20.0 = 200 exceeds 100 in EU, so rule one holds; qty is set and EU <> US is true,
		// so NOT makes rule two false. A null qty fails rule one and satisfies rule two, US
		// satisfies rule two through NOT, and FR matches neither.
		assertArrayEquals(new Object[] { true, false }, route(p, type, 10, 20.0, "EU"));
		assertArrayEquals(new Object[] { false, true }, route(p, type, null, 20.0, "EU"));
		assertArrayEquals(new Object[] { false, true }, route(p, type, 1, 1.0, "US"));
		assertArrayEquals(new Object[] { false, false }, route(p, type, 200, 1.0, "FR"));

		// The stored text reads again without the alias.
		run("CREATE ROUTER R2 INPUT FROM Orders CASE WHEN " + first + " THEN ROUTE TO Big;");
		assertEquals(first, ((MetaInfo.Router) get(EntityType.ROUTER, "R2")).forwardingRules.get(0).forwardingExpr);

		String unknown = assertThrows(CompilationException.class,
				() -> run("CREATE ROUTER E1 INPUT FROM Orders o CASE WHEN o.nosuch > 1 THEN ROUTE TO Big;")).getMessage();
		assertTrue(unknown.contains("nosuch"), unknown);
		String mismatch = assertThrows(CompilationException.class,
				() -> run("CREATE ROUTER E2 INPUT FROM Orders CASE WHEN region > 5 THEN ROUTE TO Big;")).getMessage();
		assertTrue(mismatch.contains("Type mismatch") && mismatch.contains(">") && mismatch.contains("region"), mismatch);
		String syntax = assertThrows(CompilationException.class,
				() -> run("CREATE ROUTER E3 INPUT FROM Orders CASE WHEN qty > THEN ROUTE TO Big;")).getMessage();
		assertTrue(syntax.contains("Syntax error"), syntax);
		// A condition that fails to compile stores no router.
		for (String name : new String[] { "E1", "E2", "E3" })
			assertNull(get(EntityType.ROUTER, name));
	}
}
