/*
 * Reference to a named field of an optional object expression, built with op FIELD; subclasses
 * decide whether the field is static and how access code is written for a given object text.
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.Objects;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

public abstract class FieldRef extends ValueExpr {

	private static final long serialVersionUID = -7024396458214467371L;

	private final ValueExpr obj;
	private final String name;

	public FieldRef(ValueExpr obj, String name) {
		super(ExprCmd.FIELD);
		this.obj = obj;
		this.name = name;
	}

	public abstract boolean isStatic();

	public abstract String genFieldAccess(String obj);

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitFieldRef(this, params);
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		FieldRef o = (FieldRef) other;
		return Objects.equals(obj, o.obj) && name.equals(o.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(obj, name);
	}

	@Override
	public String toString() {
		// Prints the object before the name when there is one, for example a.b, and the bare name
		// otherwise, after any exprToString prefix.
		return exprToString() + (obj == null ? "" : obj + ".") + name;
	}
}
