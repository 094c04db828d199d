/*
 * Checks that CREATE TYPE statements compiled through Compiler with an admin context give public,
 * Serializable classes that WALoader loads as wa.<namespace>.<name>. It also checks that CREATE OR
 * REPLACE changes the loaded fields and that a type whose bundle was removed is built again from
 * its stored definition when another type refers to it. Finally, a type that fails to compile
 * leaves nothing in the repository. One repository is started before the tests and stopped after
 * them.
 */
package com.alrivo.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alrivo.TestMdr;
import com.alrivo.classloading.BundleDefinition;
import com.alrivo.classloading.WALoader;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.components.EntityType;

class TypeGeneratorTest {

	private static Context admin;

	@BeforeAll
	static void start() throws Exception {
		admin = TestMdr.startWithAdmin("type-gen-test");
	}

	@AfterAll
	static void stop() throws Exception {
		TestMdr.stop();
	}

	/**
	 * Compiles each statement in the text as admin and discards results; a refused statement
	 * reaches the caller as the exception thrown by compile, which the last assertions rely on.
	 */
	private static void run(String text) throws Exception {
		Compiler.compile(text, admin, (stmt, compiler) -> compiler.compileStmt(stmt));
	}

	@Test
	void createTypeGivesLoadableClass() throws Exception {
		WALoader wal = WALoader.get();
		run("CREATE NAMESPACE tg; CREATE TYPE P (id String KEY, tags String[]);\n"
				+ "CREATE TYPE O (p P, v Double);");
		Class<?> p = wal.loadClass("wa.tg.P");
		Class<?> o = wal.loadClass("wa.tg.O");
		assertTrue(Serializable.class.isAssignableFrom(o) && Modifier.isPublic(o.getModifiers()));
		// Field p of O is typed with the class just generated for P, so a type used as a field
		// resolves to that generated class.
		assertEquals(p, o.getField("p").getType());
		assertEquals(Double.class, o.getField("v").getType());
		assertEquals(String[].class, p.getField("tags").getType());
		// A public no-argument constructor and public fields let an event be built and filled by
		// reflection; 2.5 autoboxes to Double, matching field v.
		Object event = o.getConstructor().newInstance();
		o.getField("v").set(event, 2.5);

		run("CREATE OR REPLACE TYPE P (id String KEY, n Long);");
		assertEquals(Long.class, wal.loadClass("wa.tg.P").getField("n").getType());

		// A node that does not hold the class yet makes it from the stored type when it is needed.
		wal.removeBundle("tg", BundleDefinition.Type.type, "P");
		// With the bundle removed the loader holds no definition of P, so the reference to tg.P
		// below must rebuild it; the Long field n shows the replaced definition is used.
		assertNull(wal.getClassDefinition("wa.tg.P"));
		run("CREATE TYPE Q (p tg.P);");
		assertEquals(Long.class, wal.loadClass("wa.tg.Q").getField("p").getType().getField("n").getType());

		assertThrows(CompilationException.class, () -> run("CREATE TYPE Bad (x NoSuchType);"));
		// Null here shows the refused Bad type was never stored.
		assertNull(MetadataRepository.getINSTANCE().getMetaObjectByName(EntityType.TYPE, "tg", "Bad", null,
				admin.getAuthToken()));
	}
}
