/*
 * A CastOperation to String that prints its operand followed by .toString().
 */
package com.alrivo.runtime.compiler.exprs;

public class CastToStringOperation extends CastOperation {
	public CastToStringOperation(ValueExpr expr) {
		super(expr, String.class);
	}

	@Override
	public String toString() {
	    return "(" + getExpr() + ").toString()";
	}
}
