/*
 * A CastOperation over arg and targetType that adds no behaviour of its own.
 */
package com.alrivo.runtime.compiler.exprs;

public class CastParam extends CastOperation {
	public CastParam(ValueExpr arg, Class<?> targetType) {
		super(arg, targetType);
	}

}
