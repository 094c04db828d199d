/*
 * Represents a cast of one argument to a fixed Java class. The argument is kept as the only entry
 * of the operation's list under CAST, so getType reports the target class, not the argument's
 * type.
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.AST;
import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

public class CastOperation extends Operation {

	private static final long serialVersionUID = -1298450163361302497L;

	private final Class<?> targetType;

	public CastOperation(ValueExpr arg, Class<?> targetType) {
		super(ExprCmd.CAST, AST.NewList(arg));
		this.targetType = targetType;
	}

	public ValueExpr getExpr() {
		return args.get(0);
	}

	@Override
	public Class<?> getType() {
		return targetType;
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitCastOperation(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && targetType.equals(((CastOperation) other).targetType);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + targetType.hashCode();
	}

	@Override
	public String toString() {
		// Prints the binary class name, so a cast of x to String gives "((java.lang.String)x)".
		return "((" + targetType.getName() + ")" + getExpr() + ")";
	}
}
