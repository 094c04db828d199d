/*
 * Represents a comparison of two arguments whose command also serves as its operator. operatorText
 * maps each comparison command to its symbol and uses the command's own name for any other
 * command.
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.List;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

/**
 * A comparison of two values: EQ, NOTEQ, GT, GTEQ, LT or LTEQ. It is false when either value is null.
 */
public class ComparePredicate extends Predicate {

	private static final long serialVersionUID = 6630960452903313853L;

	public final List<ValueExpr> args;

	public ComparePredicate(ExprCmd op, List<ValueExpr> args) {
		super(op);
		this.args = args;
	}

	public static String operatorText(ExprCmd op) {
		switch (op) {
		case EQ:
			return "=";
		case NOTEQ:
			return "!=";
		case GT:
			return ">";
		case GTEQ:
			return ">=";
		case LT:
			return "<";
		case LTEQ:
			return "<=";
		default:
			return op.toString();
		}
	}

	@Override
	public boolean isConst() {
		// Only the first two arguments are checked, and the predicate is constant only when both
		// sides are constant, for example two literals.
		return args.get(0).isConst() && args.get(1).isConst();
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitComparePredicate(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && args.equals(((ComparePredicate) other).args);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + args.hashCode();
	}

	@Override
	public String toString() {
		// EQ over a and 5 prints "a = 5", using the same symbols as operatorText.
		return args.get(0) + " " + operatorText(op) + " " + args.get(1);
	}
}
