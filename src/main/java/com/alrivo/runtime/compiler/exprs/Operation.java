/*
 * Base for operation nodes that hold an ordered argument list; equality and hash cover op plus
 * arguments.
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.List;
import java.util.stream.Collectors;

public abstract class Operation extends ValueExpr {

	private static final long serialVersionUID = -4310927870244263528L;

	public final List<ValueExpr> args;

	public Operation(ExprCmd op, List<ValueExpr> args) {
		super(op);
		this.args = args;
	}

	public String argsToString() {
		return args.stream().map(String::valueOf).collect(Collectors.joining(", "));
	}

	@Override
	public boolean isConst() {
		// Constant only when each argument is; an empty argument list counts as constant.
		for (ValueExpr arg : args)
			if (!arg.isConst())
				return false;
		return true;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && args.equals(((Operation) other).args);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + args.hashCode();
	}

	@Override
	public String toString() {
		// Prints the op then the arguments, so an op printing as PLUS with args 1 and 2 gives
		// PLUS(1, 2).
		return exprToString() + op + "(" + argsToString() + ")";
	}
}
