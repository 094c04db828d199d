/*
 * Root of the serializable expression tree: each node has an operation code and a Java type, and
 * accepts a visitor that may return a replacement node.
 */
package com.alrivo.runtime.compiler.exprs;

import java.io.Serializable;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

public abstract class Expr implements Serializable {

	private static final long serialVersionUID = -5097285412309624114L;

	public final ExprCmd op;

	public Expr(ExprCmd op) {
		this.op = op;
	}

	public abstract Class<?> getType();

	public abstract <T> Expr visit(ExpressionVisitor<T> visitor, T params);

	public String exprToString() {
		return "";
	}

	public boolean isConst() {
		return false;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		// Exact class match, so subclass equals methods can cast other once this returns true.
		if (other == null || other.getClass() != getClass())
			return false;
		return op == ((Expr) other).op;
	}

	@Override
	public int hashCode() {
		return op.hashCode();
	}
}
