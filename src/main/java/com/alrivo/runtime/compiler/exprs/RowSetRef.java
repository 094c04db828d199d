/*
 * Reference to a table: the object expression is its one argument, and the RowSet supplies the
 * Java type, string form and field lookup.
 */
package com.alrivo.runtime.compiler.exprs;

import com.alrivo.runtime.compiler.AST;
import com.alrivo.runtime.compiler.select.RowSet;
import com.alrivo.runtime.compiler.visitors.ExpressionVisitor;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * AST Expression node for rowset ref (table) 

 */
public class RowSetRef extends Operation {
    private final RowSet rowSet;

    public RowSetRef(ValueExpr object, RowSet rs) {
        super(ExprCmd.ROWSET, AST.NewList(object));
        this.rowSet = rs;
    }

    @Override
    public Class<?> getType() {
        // The type comes from the RowSet, not from the wrapped object expression.
        return this.rowSet.getJavaType();
    }
    
    @Override
	public <T> Expr visit(ExpressionVisitor<T> visitor, T params) {
		return visitor.visitRowSetRef(this, params);
	}
    
    @Override
    public boolean equals(Object other) {
        if(this == other) return true;
        if(!(other instanceof RowSetRef)) return false;
        RowSetRef o = (RowSetRef)other;
        // Both the Operation parts and the RowSets must be equal.
        return super.equals(o)
            && this.rowSet.equals(o.rowSet)
            ;
    }
    
    @Override
    public int hashCode() {
        // The hash mixes the RowSet's string form with the superclass hash.
        return new HashCodeBuilder()
            .append(rowSet.toString())
            .append(super.hashCode())
            .toHashCode();
    }
    
    @Override
    public String toString() {
        return exprToString() + rowSet.toString();
    }
    
    @Override
    public FieldRef getField(String fieldName) throws NoSuchFieldException, SecurityException {
    	// Lookup goes to the RowSet with this node as owner, so unknown names raise the checked
    	// exceptions from makeFieldRef.
    	return rowSet.makeFieldRef(this, fieldName);
    }

    public RowSet getRowSet() {
        return rowSet;
    }
    
    /**
     * The constructor stores the object as the only argument, at index 0.
     */
    public ValueExpr getExpr() { return args.get(0); }
}
