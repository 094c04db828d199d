/*
 * Arithmetic node whose result type is not known at construction and must be set later through
 * setType.
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

import java.util.List;

public class NumericOperation extends Operation {
	/**
	 * Starts null, so setType must run before getType.
	 */
	private Class<?> resultType;
	
	public NumericOperation(ExprCmd op, List<ValueExpr> args) {
		super(op, args);
	}

	@Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitNumericOperation(this, params);
	}

	@Override
    public Class<?> getType() {
		// With assertions enabled, a call before setType fails here; with them off it returns
		// null.
		assert resultType != null;
		return resultType;
	}
	public void setType(Class<?> resType) {
		assert resType != null;
		this.resultType = resType;
	}

	

}
