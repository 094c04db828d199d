/*
 * Names a source to show, with a parameter map; execute builds a ShowSourceCommandManager from
 * this statement and the compiler and returns its result.
 */
package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.executor.showcommand.ShowSourceCommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

import java.util.HashMap;
import java.util.Map;

public class CreateShowSourceStmt extends Stmt {
    private Context.Caller caller;

    public final String sourceName;
    public final Map<String, Object> params;

    public CreateShowSourceStmt(String sourceName, Map<String, Object> params) {
        this.sourceName = sourceName;
        // A null map is replaced by an empty HashMap, so params is never null; a non-null map is
        // kept as given, not copied.
        if (params == null) {
            this.params = new HashMap<>();
        } else {
            this.params = params;
        }
    }

    public void setCaller(Context.Caller caller){
        this.caller = caller;
    }

    public Context.Caller getCaller(){
        return this.caller;
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return new ShowSourceCommandManager(this, c).execute();
    }
}
