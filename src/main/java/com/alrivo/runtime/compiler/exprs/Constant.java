/*
 * Represents a literal value tagged with a command that gives its kind. The static factories are
 * the only way to build one, and getType and toString both switch on that command.
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.Objects;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

/**
 * A literal: an int, long or double number, a string, TRUE/FALSE or NULL.
 */
public class Constant extends ValueExpr {

	private static final long serialVersionUID = 3920771652187334529L;

	public final Object value;

	private Constant(ExprCmd op, Object value) {
		super(op);
		this.value = value;
	}

	public static Constant newInt(Integer value) {
		return new Constant(ExprCmd.INT, value);
	}

	public static Constant newLong(Long value) {
		return new Constant(ExprCmd.LONG, value);
	}

	public static Constant newDouble(Double value) {
		return new Constant(ExprCmd.DOUBLE, value);
	}

	public static Constant newString(String value) {
		return new Constant(ExprCmd.STRING, value);
	}

	public static Constant newBool(boolean value) {
		return new Constant(ExprCmd.BOOL, value);
	}

	public static Constant newNull() {
		return new Constant(ExprCmd.NULL, null);
	}

	@Override
	public Class<?> getType() {
		switch (op) {
		case INT:
			return int.class;
		case LONG:
			return long.class;
		case DOUBLE:
			return double.class;
		case BOOL:
			return boolean.class;
		case STRING:
			return String.class;
		default:
			// Of the factory commands, only NULL reaches this default, so a null literal reports
			// Object.class.
			return Object.class;
		}
	}

	@Override
	public boolean isConst() {
		// Every literal is constant, so compare and boolean predicates built over literals report
		// constant as well.
		return true;
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitConstant(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && Objects.equals(value, ((Constant) other).value);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(value);
	}

	@Override
	public String toString() {
		switch (op) {
		case NULL:
			return "NULL";
		case BOOL:
			return ((Boolean) value) ? "TRUE" : "FALSE";
		case LONG:
			// The L suffix keeps a long apart from an int when printed, so 5 becomes "5L".
			return value + "L";
		case STRING:
			// Single quotes inside the text are doubled, so it's becomes 'it''s'.
			return "'" + ((String) value).replace("'", "''") + "'";
		default:
			// INT and DOUBLE values print through String.valueOf.
			return String.valueOf(value);
		}
	}
}
