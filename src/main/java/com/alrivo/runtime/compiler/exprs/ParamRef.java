/*
 * Parameter node with op PARAMETER, identified by name alone; its type is Object until bound, and
 * it prints as a colon before the name, for example :limit.
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.Objects;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

/**
 * A named parameter of a query, bound to a value when the query runs.
 */
public class ParamRef extends ValueExpr {

	private static final long serialVersionUID = -3987521478212302547L;

	public final String name;

	public ParamRef(String name) {
		super(ExprCmd.PARAMETER);
		this.name = name;
	}

	@Override
	public Class<?> getType() {
		return Object.class;
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitParamRef(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && name.equals(((ParamRef) other).name);
	}

	@Override
	public int hashCode() {
		// Hash covers op and name, the same two values equals compares.
		return Objects.hash(op, name);
	}

	@Override
	public String toString() {
		return ":" + name;
	}
}
