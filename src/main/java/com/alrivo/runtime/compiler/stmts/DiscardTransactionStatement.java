/*
 * Carries a component name and a transaction id from the parsed statement to the compiler's
 * discard-transaction handling.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

public class DiscardTransactionStatement extends Stmt {

    String component;
    String txnid;
    
    public DiscardTransactionStatement(String component, String txnid) {
        this.component = component;
        this.txnid = txnid;
    }
    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException {
        // The auth token is not stored in the statement; it is read from the compiler's context at
        // execution time.
        return c.compileDiscardTransactionStatement(component,txnid,c.getContext().getAuthToken());
    }

}
