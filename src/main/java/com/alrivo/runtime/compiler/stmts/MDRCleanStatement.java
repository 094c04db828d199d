/*
 * A statement with no fields; executing it passes itself to the compiler's
 * compileMDRCleanStatement and returns that call's result.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import java.io.UnsupportedEncodingException;

public class MDRCleanStatement extends Stmt
{
    
    public MDRCleanStatement()
    {
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException
    {
        return c.compileMDRCleanStatement(this);
    }

}
