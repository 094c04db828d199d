/*
 * Holds one application or flow name and on execution passes the statement and the compiler's
 * context to the checkpoint-history handler.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import java.io.UnsupportedEncodingException;

public class ShowCheckpointHistoryStatement extends Stmt
{
    private String applicationOrFlowName = null;

    public ShowCheckpointHistoryStatement(String applicationOrFlowName)
    {
        this.applicationOrFlowName = applicationOrFlowName;
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException
    {
        return c.compileShowCheckpointHistoryStatement(this, c.getContext());
    }

    /**
     * Returns the stored name even when it names a flow rather than an application.
     */
    public String getApplicationName()
    {
        return this.applicationOrFlowName;
    }
}
