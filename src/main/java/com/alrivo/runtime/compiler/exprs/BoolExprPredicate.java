/*
 * Wraps one value expression as a predicate under the BOOLEXPR command. It takes its constness and
 * printed form from that value and dispatches to visitBoolExprPredicate.
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

/**
 * A boolean value used as a condition; a null value is false.
 */
public class BoolExprPredicate extends Predicate {

	private static final long serialVersionUID = -8706409127283330262L;

	public final ValueExpr arg;

	public BoolExprPredicate(ValueExpr arg) {
		super(ExprCmd.BOOLEXPR);
		this.arg = arg;
	}

	@Override
	public boolean isConst() {
		return arg.isConst();
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitBoolExprPredicate(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && arg.equals(((BoolExprPredicate) other).arg);
	}

	@Override
	public int hashCode() {
		// Mixes the base hash with the argument's hash, matching equals, which compares both.
		return 31 * super.hashCode() + arg.hashCode();
	}

	@Override
	public String toString() {
		return arg.toString();
	}
}
