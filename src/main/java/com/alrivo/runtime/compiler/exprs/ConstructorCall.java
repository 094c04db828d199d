/*
 * Represents creating an object of a named type from argument expressions, under the CONSTRUCTOR
 * command. Its result type is left as CastExpr.UndefinedType, and it is never treated as constant.
 */
package com.alrivo.runtime.compiler.exprs;

import java.util.List;

import com.alrivo.runtime.compiler.TypeName;
import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

public class ConstructorCall extends Operation {

	private static final long serialVersionUID = 8126903417526611384L;

	public final TypeName objtype;

	public ConstructorCall(TypeName type, List<ValueExpr> args) {
		super(ExprCmd.CONSTRUCTOR, args);
		this.objtype = type;
	}

	@Override
	public Class<?> getType() {
		return CastExpr.UndefinedType.class;
	}

	@Override
	public boolean isConst() {
		// Returns false even when all arguments are constant.
		return false;
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitConstructorCall(this, params);
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && objtype.equals(((ConstructorCall) other).objtype);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + objtype.hashCode();
	}

	@Override
	public String toString() {
		// The type prints through TypeName, so array dimensions appear as brackets after the type
		// name.
		return exprToString() + "new " + objtype + "(" + argsToString() + ")";
	}
}
