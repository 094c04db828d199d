/*
 * Base for boolean expression nodes: passes the op code to Expr and always reports the primitive
 * boolean type.
 */
package com.alrivo.runtime.compiler.exprs;

import java.io.Serializable;

public abstract class Predicate extends Expr implements Serializable {

    public Predicate(ExprCmd op) {
        super(op);
    }

    @Override
    public Class<?> getType() {
        return Boolean.TYPE;
    }
}
