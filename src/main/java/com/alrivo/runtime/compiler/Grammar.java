/*
 * A java_cup LR parser that pulls tokens from a scanner and drives shift and reduce steps from the
 * shared tables in GrammarTables. Each reduction is handed to the action object made in
 * init_actions, and parseStmt runs the parse and returns the start symbol's value as statements.
 * Error reporting goes to the Lexer held in lex, which only the Lexer-taking constructors set.
 */
package com.alrivo.runtime.compiler;

import com.alrivo.runtime.compiler.stmts.Stmt;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.SymbolFactory;
import java_cup.runtime.lr_parser;

public class Grammar extends lr_parser {

	/** Default constructor. */
	public Grammar() {
		super();
	}

	/** Constructor which sets the default scanner. */
	public Grammar(Scanner s) {
		super(s);
	}

	/** Constructor which sets the default scanner. */
	public Grammar(Scanner s, SymbolFactory sf) {
		super(s, sf);
	}

	/**
	 * Static, so all instances share one copy; lr_parser reads the tables only through the
	 * accessor methods.
	 */
	protected static final short _production_table[][] = GrammarTables._production_table;

	public short[][] production_table() {
		return _production_table;
	}

	protected static final short _action_table[][] = GrammarTables._action_table;

	public short[][] action_table() {
		return _action_table;
	}

	/**
	 * Access to <code>reduce_goto</code> table.
	 */
	protected static final short _reduce_table[][] = GrammarTables._reduce_table;

	public short[][] reduce_table() {
		return _reduce_table;
	}

	/**
	 * Reads a serialized short[][] from a classpath resource beside this class. The nested finally
	 * blocks close both streams even if readObject throws, and any failure is rethrown with its
	 * cause.
	 */
	private static short[][] loadTableFromFile(String tableName) {
		String tableFileName = tableName+"";

		InputStream is= Grammar.class.getResourceAsStream(tableFileName);
		if (is == null)
			throw new RuntimeException("Cannot find external parser table "+tableFileName);
		short[][] table;
		try {
			try {
				ObjectInputStream in= new ObjectInputStream(is);
				try {
					table= (short[][])in.readObject();
				} finally {
					in.close();
				}
			} finally {
				is.close();
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot load external parser table "+tableFileName, e);
		}
		return table;
	}

	protected CUP$Grammar$actions action_obj;

	protected void init_actions() {
		// do_action forwards every reduction to this object, so it must exist before the first
		// reduce.
		action_obj = new CUP$Grammar$actions(this);
	}

	public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top) throws java.lang.Exception {
		return action_obj.CUP$Grammar$do_action(act_num, parser, stack, top);
	}

	/**
	 * State 0, production 0, EOF as symbol 0 and error as symbol 1 must match the numbering the
	 * tables were built with.
	 */
	public int start_state() {
		return 0;
	}

	public int start_production() {
		return 0;
	}

	public int EOF_sym() {
		return 0;
	}

	public int error_sym() {
		return 1;
	}

	public void user_init() throws java.lang.Exception {
	}

	public Symbol scan() throws java.lang.Exception {
		Symbol sym = getScanner().next_token();
		// With tracing on, each token and its value are printed as they are read.
		if (do_trace) {
			System.out.println(sym);
			if (sym.value != null) {
				System.out.println(sym.value.toString());
			}
		}
		return sym;
	}

	/** do a parse trace */
	private boolean do_trace = false;

	public void setTrace() {
		do_trace = true;
	}
	
	public Lexer lex;
	
	public Grammar(Lexer s) {
		super(s);
		lex = s;
	}
	
	public Grammar(Lexer s, SymbolFactory sf) {
		super(s, sf);
		lex = s;
	}
	
	public void report_error(String message, Object info) {
		lex.report_error(message, info);
	}
	
	public void report_fatal_error(String message, Object info) throws java.lang.Exception {
		// Stops the parse loop, then throws so the caller gets a failure instead of a result.
		done_parsing();
		throw new Exception("Fatal parse error");
	}
	
	@SuppressWarnings("unchecked")
	public List<Stmt> parseStmt(boolean doDebug) throws Exception {
		Symbol s = doDebug ? debug_parse() : parse();
		// The value is whatever the top-level action built; it is assumed to be a statement list.
		return (List<Stmt>)s.value;
	}

	public void parseError(String message, Object obj) {
		lex.parseError(message, obj);
	}
	
	public void syntax_error(Symbol cur_token) {
		// Passes this parser along so the lexer can report the offending token in context.
		lex.syntaxError(this,cur_token);
	}
	
}
