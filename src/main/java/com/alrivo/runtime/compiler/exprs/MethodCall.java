package com.alrivo.runtime.compiler.exprs;

import java.util.List;

/**
 * AST Expression node for method calls 

 */
public class MethodCall extends FuncCall {

    /**
     * args holds the receiver first and then the call arguments.
     */
    public MethodCall(String funcName, List<ValueExpr> exprs, int options) {
        super(funcName, exprs, options);
    }
    
    @Override
    public ValueExpr getThis() {
        // Index 0 is the receiver object.
        return args.get(0);
    }
    
    @Override
    public List<ValueExpr> getFuncArgs() {
        // This is a view of args without the receiver; an empty list means a call with no
        // arguments.
        return args.subList(1, args.size());
    }

    @Override
    public boolean isConst() {
    	if(getFuncArgs().isEmpty()) { // consider as non-const any functions without parameters (random number, etc.)
    		return false;
    	}
    	return super.isConst();
    }
}
