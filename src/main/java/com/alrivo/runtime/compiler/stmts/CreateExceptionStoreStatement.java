/*
 * Carries an application name and time-to-live for an exception store, and passes itself to the
 * compiler's createExceptionStoreStatement when executed.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.io.UnsupportedEncodingException;

public class CreateExceptionStoreStatement extends Stmt {
    public final String appName;
    public final String timeToLive;
    public CreateExceptionStoreStatement(String appName, Object timeToLive) {
        this.appName = appName;
        // The cast throws ClassCastException if the caller passes a non-String; a null passes
        // through.
        this.timeToLive = (String) timeToLive;
    }
    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return c.createExceptionStoreStatement(this);
    }
}
