/*
 * Describes a memory-size or event report request; execution hands the whole statement to the
 * compiler's ShowMemSizeStatement method.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import java.io.UnsupportedEncodingException;

public class ShowMemSizeStmt extends Stmt {
    public int opType;
    public String compName;
    public int depth;
    public String fileName;

    /**
     * Values for opType: node or component memory (1, 2) and node or component events (3, 4); the
     * constructor does not check that opType is one of these.
     */
    public static final int NODE_MEM = 1;
    public static final int COMP_MEM = 2;
    public static final int NODE_EVENT = 3;
    public static final int COMP_EVENT = 4;

    public ShowMemSizeStmt(int opType, String compName, int depth, String fileName) {
        this.opType = opType;
        this.compName = compName;
        this.depth = depth;
        this.fileName = fileName;
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return c.ShowMemSizeStatement(this);
    }
}
