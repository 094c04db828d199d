/*
 * On execution sets the shared Tungsten.quit flag only when this node is a Hazelcast client
 * member; otherwise it does nothing, and it returns null either way.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.tungsten.Tungsten;

public class QuitStmt extends Stmt {

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException {
        if(HazelcastSingleton.isClientMember()) { 
        	Tungsten.quit = true;
        }
        return null;
    }

}
