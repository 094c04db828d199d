/*
 * Pairs a forwarding predicate with the name of the stream that matching events go to.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.runtime.compiler.exprs.Predicate;

public class RouterForwardingRule
{
    public final Predicate forwardingExpr;
    public final String outStream;
    public RouterForwardingRule(Predicate forwardingExpr, String outStream)
    {
        this.forwardingExpr = forwardingExpr;
        this.outStream = outStream;
    }
    
    @Override
    public String toString()
    {
        // A null predicate marks the default branch: null with stream s gives " ELSE  TO s", while
        // a predicate p gives " WHEN p TO s".
        return (forwardingExpr == null? " ELSE ": " WHEN " + forwardingExpr) + " TO " +outStream; 
    }
}
