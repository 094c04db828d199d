package com.alrivo.runtime.compiler.exprs;

import java.util.List;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

/**
 * AND or OR of two conditions, or NOT of one. AND and OR evaluate their second condition only when the
 * first does not decide.
 */
public class LogicalPredicate extends Predicate {

	private static final long serialVersionUID = -2282771916366920143L;

	/**
	 * NOT holds one predicate and AND or OR hold two; toString and code generation read only
	 * those.
	 */
	public final List<Predicate> args;

	public LogicalPredicate(ExprCmd op, List<Predicate> args) {
		super(op);
		this.args = args;
	}

	/**
	 * Constant only when every operand is; an empty list counts as constant.
	 */
	@Override
	public boolean isConst() {
		for (Predicate p : args)
			if (!p.isConst())
				return false;
		return true;
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitLogicalPredicate(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && args.equals(((LogicalPredicate) other).args);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + args.hashCode();
	}

	private static String operand(Predicate p) {
		// A nested AND or OR is bracketed so the text keeps its grouping, as in "a AND (b OR c)";
		// a NOT operand is not bracketed.
		return p instanceof LogicalPredicate && p.op != ExprCmd.NOT ? "(" + p + ")" : p.toString();
	}

	@Override
	public String toString() {
		if (op == ExprCmd.NOT)
			return "NOT " + operand(args.get(0));
		return operand(args.get(0)) + " " + op + " " + operand(args.get(1));
	}
}
