/*
 * Holds the name of an exceptionstore to drop; executing it passes the whole statement to the
 * compiler, which reads the public name field.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

public class DropExceptionstoreStatement extends Stmt {
    
    public final String exceptionstoreName;

    public DropExceptionstoreStatement(String name){
        exceptionstoreName  = name;
    }
    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException {
        return c.compileDropExceptionstoreStatement(this);
    }
}
