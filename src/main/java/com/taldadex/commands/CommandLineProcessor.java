/*
 * Runs console statement text through the compiler with this session's context and prints each
 * statement's result, or the first error, in JSON or row form. The constructor keeps the context's
 * current renderer as the display, or a new console renderer if it has none. It then installs on
 * the context a renderer that writes each text to that display and then to the spool file when one
 * is open. The spool writer and its file name change together under the instance lock, so spoolOn,
 * spoolOff and rendered writes do not interleave.
 */
package com.taldadex.commands;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;
import com.taldadex.commands.renderer.ConsoleRenderer;
import com.taldadex.commands.renderer.Renderer;

/**
 * A console session: runs statement text through the compiler with the session's context and prints
 * results and errors through the context's renderer, which can also spool to a file.
 */
public class CommandLineProcessor {

	private static final Logger logger = LogManager.getLogger(CommandLineProcessor.class);

	public static final String PRINTFORMAT_JSON = "JSON";
	public static final String PRINTFORMAT_ROW = "ROW_FORMAT";

	private final Context context;
	/**
	 * The renderer that output actually reaches; the context itself holds the spooling wrapper
	 * around it.
	 */
	private final Renderer display;
	/**
	 * Null whenever spooling is off; spoolFile is set and cleared together with it.
	 */
	private transient Writer spool;
	private String spoolFile;
	private String printFormat = PRINTFORMAT_ROW;

	public CommandLineProcessor(Context context) {
		this.context = context;
		// The display must be read before the next line replaces the context's renderer; otherwise
		// the spooling renderer would render into itself.
		this.display = context.getRenderer() != null ? context.getRenderer() : new ConsoleRenderer();
		context.setRenderer(new SpoolingRenderer());
	}

	public Context getContext() {
		return context;
	}

	/**
	 * A null renderer falls back to a new console renderer on each call.
	 */
	public static void printf(String text, Renderer renderer) {
		(renderer != null ? renderer : new ConsoleRenderer()).render(text);
	}

	public static void printfln(String text, Renderer renderer) {
		printf(text + "\n", renderer);
	}

	/**
	 * Prints text of several lines one line at a time.
	 */
	public static void multiPrint(String text, Renderer renderer) {
		// Each piece rendered keeps its own newline: "a\nb" renders "a\n" and then "b", and empty
		// text renders nothing.
		Renderer r = renderer != null ? renderer : new ConsoleRenderer();
		int start = 0;
		while (start < text.length()) {
			int nl = text.indexOf('\n', start);
			int end = nl < 0 ? text.length() : nl + 1;
			r.render(text.substring(start, end));
			start = end;
		}
	}

	/**
	 * Runs every statement of the text and prints what each returns. A syntax error is printed after
	 * the statements before it have run; a failing statement prints its error and the rest of the text
	 * is not run.
	 *
	 * @return true when every statement ran
	 */
	public boolean executeCommand(String text) {
		try {
			// The callback receives each parsed statement in turn and prints its result before the
			// next one is compiled.
			Compiler.compile(text, context, (stmt, compiler) -> {
				stmt.setCommandLineProcessor(this);
				Object result;
				try {
					result = compiler.compileStmt(stmt);
				} catch (Exception e) {
					// Wrapping the failure in an unchecked StatementFailure lets it leave the
					// lambda and be told apart below. A CompilationException raised while
					// compiling one statement is wrapped too, so it is reported as a FAILURE.
					throw new StatementFailure(e);
				}
				printResult(result);
			});
			return true;
		} catch (CompilationException e) {
			// Errors raised by the parse itself are printed as they are, without the FAILURE
			// prefix.
			printfln(e.getMessage(), context.getRenderer());
		} catch (Exception e) {
			logger.debug("Statement failed", e);
			Throwable cause = e instanceof StatementFailure ? e.getCause() : e;
			// Walks down to the first cause that has a message. For example, a message-less
			// exception caused by an IOException("disk full") prints "-> FAILURE disk full". If no
			// cause has a message, the deepest one's toString is printed.
			while (cause.getMessage() == null && cause.getCause() != null) {
				cause = cause.getCause();
			}
			printfln("-> FAILURE " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()),
					context.getRenderer());
		}
		return false;
	}

	/**
	 * Uses the context's renderer, so results are spooled as well.
	 */
	private void printResult(Object result) throws Exception {
		Renderer r = context.getRenderer();
		// Maps and collections follow the print format. Other non-null results print as text,
		// except UUIDs and meta objects, which print nothing. Every call, even for a null result,
		// ends with "-> SUCCESS".
		if (result instanceof Map || result instanceof Collection) {
			if (PRINTFORMAT_JSON.equals(printFormat)) {
				// Pretty-printed with an indent of two spaces.
				printfln(result instanceof Map ? new JSONObject((Map<?, ?>) result).toString(2)
						: new JSONArray((Collection<?>) result).toString(2), r);
			} else if (result instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) result).entrySet()) {
					// Row format prints one "key : value" line per entry.
					printfln(e.getKey() + " : " + e.getValue(), r);
				}
			} else {
				for (Object o : (Collection<?>) result) {
					printfln(String.valueOf(o), r);
				}
			}
		} else if (result != null && !(result instanceof UUID) && !(result instanceof MetaInfo.MetaObject)) {
			printfln(String.valueOf(result), r);
		}
		printfln("-> SUCCESS", r);
	}

	public String getPrintFormat() {
		return printFormat;
	}

	public void setPrintFormat(String format) {
		// The value is normalised, so " json " becomes "JSON". Any other value throws and leaves
		// the current format unchanged.
		String f = format.trim().toUpperCase();
		if (!PRINTFORMAT_JSON.equals(f) && !PRINTFORMAT_ROW.equals(f)) {
			throw new IllegalArgumentException("Print format must be " + PRINTFORMAT_JSON + " or " + PRINTFORMAT_ROW);
		}
		printFormat = f;
	}

	/**
	 * From now on output is also written to the file, which is started afresh.
	 */
	public synchronized void spoolOn(String fileName) throws IOException {
		// Closes any open spool first, so switching files does not leave the old writer open. If
		// the new file cannot be opened, spooling stays off.
		spoolOff();
		// The false flag truncates an existing file rather than appending to it.
		spool = new OutputStreamWriter(new FileOutputStream(fileName, false), StandardCharsets.UTF_8);
		spoolFile = fileName;
	}

	public synchronized void spoolOff() throws IOException {
		if (spool != null) {
			try {
				spool.close();
			} finally {
				// Cleared in finally, so spooling is off even when close throws and the
				// IOException reaches the caller.
				spool = null;
				spoolFile = null;
			}
		}
	}

	public synchronized String getSpoolFile() {
		return spoolFile;
	}

	/**
	 * Called after each render. The flush keeps the file current line by line, and a failed write
	 * is only logged, so console output carries on.
	 */
	private synchronized void spool(String text) {
		if (spool == null) {
			return;
		}
		try {
			spool.write(text);
			spool.flush();
		} catch (IOException e) {
			logger.warn("Cannot write to spool file " + spoolFile + ": " + e.getMessage());
		}
	}

	/**
	 * An unchecked carrier for a statement's exception, unwrapped again in executeCommand.
	 */
	private static class StatementFailure extends RuntimeException {
		private static final long serialVersionUID = 4426511977473150437L;

		StatementFailure(Exception cause) {
			super(cause);
		}
	}

	/**
	 * Renders to the display before the spool, so a failing spool write never holds back console
	 * output.
	 */
	private class SpoolingRenderer implements Renderer {
		private static final long serialVersionUID = -2751183658036587104L;

		@Override
		public void render(String text) {
			display.render(text);
			spool(text);
		}
	}
}
