/*
 * Array literal node built from constant element expressions under the ARRAYINIT code.
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.CompilerUtils;
import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

import java.util.List;

/**
 * AST Expression for array initialization (defined by constant values) 

 */
public class ArrayInitializer extends Operation {
    /**
     * Set once in the constructor from the passed type, so getType and toString both report the
     * converted array class, not the element type passed in.
     */
    private final Class<?> arrayType;

    public ArrayInitializer(Class<?> type, List<ValueExpr> args) {
        super(ExprCmd.ARRAYINIT, args);
        // The conversion is done by CompilerUtils.toArrayType.
        this.arrayType = CompilerUtils.toArrayType(type); 
    }

    @Override
    public String toString() {
        return exprToString() + arrayType + "[] {" + argsToString() + "}";
    }

    @Override
	public Class<?> getType() {
		return arrayType;
	}

    @Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitArrayInitializer(this, params);
	}

}
