/*
 * Unresolved name node with op VAR, held until validation replaces it; asking its type fails, so
 * anything that needs types must run after resolution.
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.Objects;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

/**
 * A name as written, <code>field</code> or <code>alias.field</code>, before validation resolves it.
 */
public class NameRef extends ValueExpr {

	private static final long serialVersionUID = -1758294337107646125L;

	/** The data set name before the dot, or null. */
	public final String qualifier;
	public final String name;

	public NameRef(String qualifier, String name) {
		super(ExprCmd.VAR);
		this.qualifier = qualifier;
		this.name = name;
	}

	@Override
	public Class<?> getType() {
		// Throws rather than guessing, so an unresolved name that reaches type checks is reported
		// with its text, for example s.price.
		throw new IllegalStateException("Name not resolved: " + this);
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitNameRef(this, params);
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		NameRef o = (NameRef) other;
		// The qualifier may be null on either side, hence Objects.equals; name is compared
		// directly and must be non-null.
		return Objects.equals(qualifier, o.qualifier) && name.equals(o.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(qualifier, name);
	}

	@Override
	public String toString() {
		return qualifier == null ? name : qualifier + "." + name;
	}
}
