package com.alrivo.runtime.compiler;

import java.io.StringReader;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.compiler.stmts.Stmt;

public class Compiler {

	private static final Logger logger = LogManager.getLogger(Compiler.class);

	public interface ExecutionCallback {
		void execute(Stmt stmt, Compiler compiler) throws Exception;
	}

	private final Context context;

	public Compiler(Context context) {
		this.context = context;
	}

	/**
	 * Parses the text and hands each statement to the callback, in order. When the text has an error, the
	 * statements before it still go to the callback and the error is then thrown as a CompilationException.
	 */
	public static void compile(String text, Context context, ExecutionCallback callback) throws Exception {
		Lexer lexer = new Lexer(new StringReader(text));
		Grammar parser = new Grammar(lexer);
		List<Stmt> stmts;
		Exception fatal = null;
		try {
			stmts = parser.parseStmt(false);
		} catch (CompilationException e) {
			throw e;
		} catch (Exception e) {
			stmts = null;
			fatal = e;
		}
		String error = lexer.getFirstError();
		if (error == null && fatal != null)
			throw new CompilationException(fatal.getMessage());
		Compiler compiler = new Compiler(context);
		if (stmts != null) {
			int n = error == null ? stmts.size() : Math.min(lexer.getStatementsBeforeError(), stmts.size());
			for (Stmt stmt : stmts.subList(0, n)) {
				if (logger.isDebugEnabled())
					logger.debug("Executing: " + stmt.getRedactedSourceText());
				callback.execute(stmt, compiler);
			}
		}
		if (error != null)
			throw new CompilationException(error);
	}

	public Object compileStmt(Stmt stmt) throws Exception {
		return stmt.execute(this);
	}

	public Context getContext() {
		return context;
	}

	public void error(String message, Object info) {
		throw new CompilationException(info == null ? message : message + ": " + info);
	}
}
