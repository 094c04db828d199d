package com.alrivo.runtime.compiler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java_cup.runtime.Symbol;

%%

%public
%class Lexer
%cup
%unicode
%line
%column
%char

%{
	private static final Logger logger = LogManager.getLogger(Lexer.class);

	private static final Map<String, Integer> keywords = new HashMap<>();

	static {
		for (Field f : Sym.class.getFields()) {
			String name = f.getName();
			if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class
					|| name.startsWith("$") || name.equals("EOF") || name.equals("error"))
				continue;
			try {
				keywords.put(name, f.getInt(null));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private final StringBuilder text = new StringBuilder();
	private int stmtStart = 0;
	private int lastSemicolon = 0;
	private int semicolons = 0;
	private boolean atSemicolon;
	private String firstError;
	private int stmtsBeforeError = -1;

	private Symbol symbol(int type, Object value) {
		atSemicolon = type == Sym.$SEMICOLON;
		return new Symbol(type, yyline + 1, yycolumn + 1, value);
	}

	private Symbol symbol(int type) {
		return symbol(type, yytext());
	}

	private Symbol word(String w) {
		Integer kw = keywords.get(w.toUpperCase(Locale.ROOT));
		return kw != null ? symbol(kw, w) : symbol(Sym.$IDENTIFIER, w);
	}

	private Symbol number(int type, String digits) {
		try {
			switch (type) {
			case Sym.$INTEGER_LITERAL:
				return symbol(type, Integer.valueOf(digits));
			case Sym.$LONG_LITERAL:
				return symbol(type, Long.valueOf(digits));
			case Sym.$FLOAT_LITERAL:
				return symbol(type, Float.valueOf(digits));
			default:
				return symbol(type, Double.valueOf(digits));
			}
		} catch (NumberFormatException e) {
			if (type == Sym.$INTEGER_LITERAL)
				return number(Sym.$LONG_LITERAL, digits);
			report_error("Number out of range: " + yytext(), symbol(type));
			return symbol(Sym.error);
		}
	}

	/** Text of the statement that ends with the last semicolon scanned, the semicolon left out. */
	public String statementText() {
		String s = text.substring(Math.min(stmtStart, lastSemicolon), lastSemicolon).trim();
		stmtStart = lastSemicolon + 1;
		return s;
	}

	public void report_error(String message, Object info) {
		if (info instanceof Symbol && ((Symbol) info).left > 0) {
			Symbol s = (Symbol) info;
			message = message + " at line " + s.left + ", position " + s.right;
		}
		logger.debug(message);
		if (firstError == null) {
			firstError = message;
			stmtsBeforeError = atSemicolon ? semicolons - 1 : semicolons;
		}
	}

	public void parseError(String message, Object obj) {
		report_error(message, obj);
	}

	public void syntaxError(Grammar parser, Symbol cur) {
		String found;
		if (cur.sym == Sym.EOF)
			found = "end of input";
		else
			found = "\"" + cur.value + "\"";
		report_error("Syntax error: unexpected " + found, cur);
	}

	/** Reports an error when a word that the grammar reads as an identifier is not the expected one. */
	public void expectWord(String expected, String word, int line, int column) {
		if (!expected.equalsIgnoreCase(word))
			report_error("Syntax error: expected " + expected + " but found \"" + word + "\"",
					new Symbol(Sym.$IDENTIFIER, line, column, word));
	}

	/** The first error reported while scanning or parsing, or null. */
	public String getFirstError() {
		return firstError;
	}

	/** How many statements ended before the first error. */
	public int getStatementsBeforeError() {
		return stmtsBeforeError;
	}
%}

%eofval{
	return new Symbol(Sym.EOF, yyline + 1, yycolumn + 1, null);
%eofval}

LineTerminator = \r|\n|\r\n
WhiteSpace     = {LineTerminator} | [ \t\f]
Comment        = "--" [^\r\n]* | "//" [^\r\n]* | "/*" ~"*/"
Identifier     = [A-Za-z_] [A-Za-z_0-9]*
Digits         = [0-9]+
Exponent       = [eE] [+-]? {Digits}
Decimal        = {Digits} "." {Digits} {Exponent}? | {Digits} {Exponent}

%%

<YYINITIAL> {
	{WhiteSpace}           { text.append(yytext()); }
	{Comment}              { text.append(yytext()); }

	{Identifier}           { text.append(yytext()); return word(yytext()); }

	{Digits} [lL]          { text.append(yytext()); return number(Sym.$LONG_LITERAL, yytext().substring(0, yylength() - 1)); }
	({Digits}|{Decimal}) [fF] { text.append(yytext()); return number(Sym.$FLOAT_LITERAL, yytext().substring(0, yylength() - 1)); }
	({Digits}|{Decimal}) [dD] { text.append(yytext()); return number(Sym.$DOUBLE_LITERAL, yytext().substring(0, yylength() - 1)); }
	{Decimal}              { text.append(yytext()); return number(Sym.$DOUBLE_LITERAL, yytext()); }
	{Digits}               { text.append(yytext()); return number(Sym.$INTEGER_LITERAL, yytext()); }

	\' ([^\'] | \'\')* \'  { text.append(yytext()); return symbol(Sym.$SQ_STRING_LITERAL, yytext().substring(1, yylength() - 1).replace("''", "'")); }
	\" ([^\"\\] | \\.)* \" { text.append(yytext()); return symbol(Sym.$DQ_STRING_LITERAL, yytext().substring(1, yylength() - 1).replace("\\\"", "\"")); }

	";"                    { semicolons++; lastSemicolon = text.length(); text.append(';'); return symbol(Sym.$SEMICOLON); }
	"{"                    { text.append(yytext()); return symbol(Sym.$LBRACE); }
	"}"                    { text.append(yytext()); return symbol(Sym.$RBRACE); }
	"["                    { text.append(yytext()); return symbol(Sym.$LBRACK); }
	"]"                    { text.append(yytext()); return symbol(Sym.$RBRACK); }
	"("                    { text.append(yytext()); return symbol(Sym.$LPAREN); }
	")"                    { text.append(yytext()); return symbol(Sym.$RPAREN); }
	"<<"                   { text.append(yytext()); return symbol(Sym.$LSHIFT); }
	">>"                   { text.append(yytext()); return symbol(Sym.$RSHIFT); }
	">>>"                  { text.append(yytext()); return symbol(Sym.$URSHIFT); }
	"&"                    { text.append(yytext()); return symbol(Sym.$BITAND); }
	"|"                    { text.append(yytext()); return symbol(Sym.$BITOR); }
	"^"                    { text.append(yytext()); return symbol(Sym.$BITXOR); }
	":"                    { text.append(yytext()); return symbol(Sym.$COLON); }
	","                    { text.append(yytext()); return symbol(Sym.$COMMA); }
	"/"                    { text.append(yytext()); return symbol(Sym.$DIV); }
	"."                    { text.append(yytext()); return symbol(Sym.$DOT); }
	"="                    { text.append(yytext()); return symbol(Sym.$EQ); }
	"=="                   { text.append(yytext()); return symbol(Sym.$EQEQ); }
	">"                    { text.append(yytext()); return symbol(Sym.$GT); }
	">="                   { text.append(yytext()); return symbol(Sym.$GTEQ); }
	"<"                    { text.append(yytext()); return symbol(Sym.$LT); }
	"<="                   { text.append(yytext()); return symbol(Sym.$LTEQ); }
	"<>"                   { text.append(yytext()); return symbol(Sym.$LTGT); }
	"-"                    { text.append(yytext()); return symbol(Sym.$MINUS); }
	"%"                    { text.append(yytext()); return symbol(Sym.$MOD); }
	"*"                    { text.append(yytext()); return symbol(Sym.$MULT); }
	"!="                   { text.append(yytext()); return symbol(Sym.$NOTEQ); }
	"#"                    { text.append(yytext()); return symbol(Sym.$NUMBER_SIGN); }
	"+"                    { text.append(yytext()); return symbol(Sym.$PLUS); }
	"?"                    { text.append(yytext()); return symbol(Sym.$QUESTION); }
	"~"                    { text.append(yytext()); return symbol(Sym.$TILDE); }
}

[^]                        { text.append(yytext()); report_error("Illegal character \"" + yytext() + "\"", symbol(Sym.error)); return symbol(Sym.error); }
