/*
 * Holds an application or flow name and an output format, and on execution passes itself with the
 * compiler's context to the compiler's show-checkpoint handler, which reads both through the
 * getters.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import java.io.UnsupportedEncodingException;

public class ShowCheckpointStatement extends Stmt
{
    private final String format ;
    private final String applicationOrFlowName;
    
    public ShowCheckpointStatement(String applicationOrFlowName, String format)
    {
        this.applicationOrFlowName = applicationOrFlowName;
        this.format = format;
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException
    {
        return c.compileShowCheckpointStatement(this, c.getContext());
    }

    /**
     * The returned name may belong to a flow as well as an application.
     */
    public String getApplicationName()
    {
        return this.applicationOrFlowName;
    }
    
    public String getFormat(){
        return this.format;
    }
}
