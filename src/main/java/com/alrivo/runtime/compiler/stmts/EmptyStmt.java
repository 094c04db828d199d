package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

//A statement that does nothing when executed.
public class EmptyStmt extends Stmt {

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException {
        // Returns null, the same result as the other statements that have nothing to report.
        return null;
    }

}
