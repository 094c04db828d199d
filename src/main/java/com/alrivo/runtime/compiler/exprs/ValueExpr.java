package com.alrivo.runtime.compiler.exprs;

import java.lang.reflect.Field;

public abstract class ValueExpr extends Expr {

	private static final long serialVersionUID = 2745129553308716893L;

	public ValueExpr(ExprCmd op) {
		super(op);
	}

	/** A reference to a field of this expression's value; "length" of an array value has no Field. */
	public FieldRef getField(String fieldName) throws NoSuchFieldException, SecurityException {
		// Calls getType, which throws for an unresolved NameRef, so use this only on validated
		// expressions.
		Class<?> type = getType();
		if (type.isArray() && fieldName.equals("length"))
			return new ObjFieldRef(this, fieldName, null);
		// Class.getField finds only public fields, inherited ones included; for any other name it
		// throws NoSuchFieldException.
		Field field = type.getField(fieldName);
		return new ObjFieldRef(this, fieldName, field);
	}
}
