/*
 * Call of a named function on a list of argument expressions, kept in Operation's args with op
 * FUNC; its type is left undefined here, and getThis gives no receiver, so toString prints
 * name(args), for example f(1, x).
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.List;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

public class FuncCall extends Operation {

	private static final long serialVersionUID = 4871093360021468522L;

	private final String name;
	private final int options;

	public FuncCall(String name, List<ValueExpr> args, int options) {
		super(ExprCmd.FUNC, args);
		this.name = name;
		this.options = options;
	}

	public ValueExpr getThis() {
		return null;
	}

	public List<ValueExpr> getFuncArgs() {
		return args;
	}

	@Override
	public Class<?> getType() {
		return CastExpr.UndefinedType.class;
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitFuncCall(this, params);
	}

	@Override
	public boolean equals(Object other) {
		// Equal only with the same op, args, name and options; the hash leaves options out, so
		// calls differing only there share a bucket.
		return super.equals(other) && name.equals(((FuncCall) other).name) && options == ((FuncCall) other).options;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + name.hashCode();
	}

	@Override
	public String toString() {
		ValueExpr self = getThis();
		return exprToString() + (self == null ? "" : self + ".") + name + "(" + getFuncArgs().stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(", ")) + ")";
	}
}
