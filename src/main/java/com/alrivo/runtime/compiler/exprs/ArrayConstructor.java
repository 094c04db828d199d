/*
 * Array allocation node that passes the element type and dimension expressions to ConstructorCall.
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.TypeName;

import java.util.List;

/**
 * AST node type represeting new array expr 

 */
public class ArrayConstructor extends ConstructorCall {
	public ArrayConstructor(TypeName type, List<ValueExpr> indices) {
		super(type, indices);
	}

	@Override
	public String toString() {
		// Prints the type then the dimension arguments in brackets.
		return exprToString() + super.objtype + "[" + argsToString() + "]";
	}
}
