/*
 * Predicate node with op ISNULL testing one value expression; the negated flag takes part in both
 * equality and printed text.
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

/**
 * <code>value IS NULL</code>, or <code>value IS NOT NULL</code> when negated.
 */
public class IsNullPredicate extends Predicate {

	private static final long serialVersionUID = 4435529063937125270L;

	public final ValueExpr arg;
	public final boolean negated;

	public IsNullPredicate(ValueExpr arg, boolean negated) {
		super(ExprCmd.ISNULL);
		this.arg = arg;
		this.negated = negated;
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitIsNullPredicate(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && arg.equals(((IsNullPredicate) other).arg)
				&& negated == ((IsNullPredicate) other).negated;
	}

	@Override
	public int hashCode() {
		// The flag is mixed into the hash, so x IS NULL and x IS NOT NULL hash apart while their
		// argument hash is the same.
		return 31 * arg.hashCode() + (negated ? 1 : 0);
	}

	@Override
	public String toString() {
		return arg + (negated ? " IS NOT NULL" : " IS NULL");
	}
}
