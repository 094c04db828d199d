/*
 * CAST node holding one operand and a target TypeName, with visitor dispatch, equality and a
 * string form such as CAST(x AS T).
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.AST;
import com.alrivo.runtime.compiler.TypeName;
import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * AST Expression node for CAST 

 */

public class CastExpr extends Operation {
    public final TypeName casttype;
    
    /**
     * Empty marker class that getType returns, because the cast target is kept only as a TypeName,
     * not as a Class.
     */
    public static class UndefinedType {
        
    }

    public CastExpr(TypeName type, ValueExpr arg) {
        super(ExprCmd.CAST, AST.NewList(arg));
        this.casttype = type;
    }

    @Override
    public String toString() {
        return exprToString() + "CAST(" + getExpr() + " AS " + casttype + ")"; 
    }
    
    @Override
    public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
        return visitor.visitCastExpr(this, params);
    }
    
    @Override
    public boolean equals(Object other) {
        if(this == other) return true;
        if(!(other instanceof CastExpr)) return false;
        CastExpr o = (CastExpr)other;
        // Two casts are equal only when the Operation parts match and the target TypeNames are
        // equal.
        return super.equals(o)
            && this.casttype.equals(o.casttype)
            ;
    }
    
    @Override
    public int hashCode() {
        // The hash mixes the superclass string form with the target TypeName.
        return new HashCodeBuilder()
            .append(super.toString())
            .append(casttype)
            .toHashCode();
    }
    
    @Override
    public Class<?> getType() { return UndefinedType.class; }
    
    /**
     * The constructor builds a one-element list, so the operand is always at index 0.
     */
    public ValueExpr getExpr() { return args.get(0); }
}
