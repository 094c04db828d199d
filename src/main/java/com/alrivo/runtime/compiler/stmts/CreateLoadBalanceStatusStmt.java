/*
 * Takes no arguments of its own; execute builds a LoadBalanceCommandManager from this statement
 * and the compiler and returns its result. The caller stays null until setCaller is called.
 */
package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.executor.loadrebalance.LoadBalanceCommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

import java.io.UnsupportedEncodingException;

public class CreateLoadBalanceStatusStmt extends Stmt {
    private Context.Caller caller;

    public void setCaller(Context.Caller caller){
        this.caller = caller;
    }

    public Context.Caller getCaller(){
        return caller;
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return new LoadBalanceCommandManager(this,c).execute();
    }
}
