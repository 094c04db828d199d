/*
 * Checks how Compiler.compile reports a syntax error: the callback receives each statement parsed
 * before the bad one and none from the bad statement on, and the exception message carries the
 * line and column of the fault.
 */
package com.alrivo.runtime.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.compiler.stmts.EmptyStmt;
import com.alrivo.runtime.compiler.stmts.Stmt;

class CompilerSyntaxErrorTest {

	@Test
	void statementsBeforeASyntaxErrorRunAndTheErrorHasItsPosition() {
		String text = "; -- nothing\n  ;  42 'now';\n;";
		List<Stmt> run = new ArrayList<>();
		CompilationException e = assertThrows(CompilationException.class,
				() -> Compiler.compile(text, null, (stmt, compiler) -> run.add(stmt)));
		assertEquals(2, run.size());
		assertTrue(run.get(0) instanceof EmptyStmt && run.get(1) instanceof EmptyStmt);
		assertTrue(e.getMessage().endsWith("at line 2, position 6"), e.getMessage());
	}

	@Test
	void aStatementWithAWrongWordRunsNothing() {
		for (String text : new String[] { "FOO CLEAN;", "FOO BAR;", "CREATE WIDGET w2 (type: 'x');" }) {
			List<Stmt> run = new ArrayList<>();
			CompilationException e = assertThrows(CompilationException.class,
					() -> Compiler.compile(";" + text, null, (stmt, compiler) -> run.add(stmt)));
			assertEquals(1, run.size(), text);
			assertTrue(e.getMessage().startsWith("Syntax error: expected"), e.getMessage());
		}
	}
}
