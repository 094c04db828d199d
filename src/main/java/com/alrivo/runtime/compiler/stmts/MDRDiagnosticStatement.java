/*
 * A statement with no fields; executing it passes itself to the compiler's
 * compileMDRDiagnosticStatement and returns whatever that call returns.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import java.io.UnsupportedEncodingException;

public class MDRDiagnosticStatement extends Stmt
{
    
    public MDRDiagnosticStatement()
    {
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException
    {
        return c.compileMDRDiagnosticStatement(this);
    }

}
