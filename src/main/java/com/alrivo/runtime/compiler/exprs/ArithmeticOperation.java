package com.alrivo.runtime.compiler.exprs;

import java.util.List;

/**
 * <code>a + b</code>, <code>a - b</code>, <code>a * b</code>, <code>a / b</code> or <code>-a</code> as
 * written in a condition; validation sets its numeric type.
 */
public class ArithmeticOperation extends NumericOperation {

	private static final long serialVersionUID = 5171356102547710388L;

	public ArithmeticOperation(ExprCmd op, List<ValueExpr> args) {
		super(op, args);
	}

	public static String operatorText(ExprCmd op) {
		switch (op) {
		case PLUS:
			return "+";
		case MINUS:
		// Binary and unary minus share one symbol; any other op prints its enum name.
		case UMINUS:
			return "-";
		case MUL:
			return "*";
		case DIV:
			return "/";
		default:
			return op.toString();
		}
	}

	@Override
	public String toString() {
		// One argument means unary minus, printed without parentheses, e.g. "-x"; two print as "(a
		// + b)".
		if (args.size() == 1)
			return "-" + args.get(0);
		return "(" + args.get(0) + " " + operatorText(op) + " " + args.get(1) + ")";
	}
}
