/*
 * Carries a show command for one component: the properties to show, a row limit and whether the
 * order is descending. Execute builds a ShowSourceOrTargetCommandManager from this statement and
 * the compiler and returns its result. The caller is set separately and stays null until setCaller
 * runs.
 */
package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.executor.showcommand.ShowSourceOrTargetCommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

import java.util.List;

public class CreateShowSourceOrTargetStmt extends Stmt {
    private Context.Caller caller;

    private final String componentName;
    private final List<String> props;
    private final int limit;
    private final boolean isDescending;

    public String getComponentName(){
        return componentName;
    }

    public List<String> getProps(){
        return props;
    }

    public int getLimit(){
        return limit;
    }

    public boolean isDescending() { return isDescending; }

    public CreateShowSourceOrTargetStmt(String componentName, int limit, List<String> props, boolean isDescending) {
        this.componentName = componentName;
        this.limit = limit;
        // The props list is stored as given, with no copy and no null check.
        this.props = props;
        this.isDescending = isDescending;
    }

    public Context.Caller getCaller(){
        return this.caller;
    }
    public void setCaller(Context.Caller caller){
        this.caller = caller;
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
        return new ShowSourceOrTargetCommandManager(this, c).execute();
    }
}
