/*
 * Defines the two hooks for a nonstandard function call: validate turns a FuncCall into a
 * ValueExpr, and generate returns its code as a String.
 */
package com.alrivo.runtime.compiler.custom;

import com.alrivo.runtime.compiler.exprs.FuncCall;
import com.alrivo.runtime.compiler.exprs.ValueExpr;
import com.alrivo.runtime.compiler.select.ExprGenerator;
import com.alrivo.runtime.compiler.select.ExprValidator;

/**
 * Interface for translating non standard function calls 

 */
public interface CustomFunctionTranslator {
    public ValueExpr validate(ExprValidator validator, FuncCall func);

    public String generate(ExprGenerator generator, FuncCall func);
}
