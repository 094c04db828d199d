/*
 * Base of every parsed statement: each subclass runs itself through the compiler in execute, and
 * each statement carries its source text, the console session it came from and named options.
 */
package com.alrivo.runtime.compiler.stmts;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.taldadex.commands.CommandLineProcessor;

public abstract class Stmt {

	public String sourceText;

	private CommandLineProcessor commandLineProcessor;

	/**
	 * Option names match ignoring case, so setOption("Force", x) makes haveOption("FORCE") true;
	 * setting a name again replaces its value, and haveOption tells an option set to null from one
	 * never set.
	 */
	private final Map<String, Object> options = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

	public abstract Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException;

	public void setOption(String name, Object value) {
		options.put(name, value);
	}

	public boolean haveOption(String name) {
		return options.containsKey(name);
	}

	public Object getOption(String name) {
		return options.get(name);
	}

	/**
	 * The console session that runs this statement, or null when it does not come from a console.
	 */
	public CommandLineProcessor getCommandLineProcessor() {
		return commandLineProcessor;
	}

	public void setCommandLineProcessor(CommandLineProcessor commandLineProcessor) {
		this.commandLineProcessor = commandLineProcessor;
	}

	public String getRedactedSourceText() {
		return sourceText;
	}

	@Override
	public String toString() {
		// Falls back to the class name when no source text was kept.
		return sourceText != null ? sourceText : getClass().getSimpleName();
	}
}
