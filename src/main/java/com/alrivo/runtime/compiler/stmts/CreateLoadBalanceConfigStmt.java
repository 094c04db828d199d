/*
 * Carries the settings of a load-balance configuration command: apps to exclude, universal
 * settings, a policy name and that policy's settings. Execute does not call the compiler directly;
 * it builds a LoadBalanceCommandManager from this statement and the compiler and returns that
 * manager's result. The caller is set separately after construction and is null until setCaller
 * runs.
 */
package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.executor.loadrebalance.LoadBalanceCommandManager;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateLoadBalanceConfigStmt extends Stmt {
    public final List<String> exceptionApps = new ArrayList<>();
    public final Map<String, Object> universalConfigs;
    public final LoadBalancePolicy.PolicyName policyName;
    public final Map<String, Object> policyConfigs;

    private Context.Caller caller;

    public CreateLoadBalanceConfigStmt(List<String> exceptionApps, Map<String, Object> universalConfigs, LoadBalancePolicy.PolicyName policyName, Map<String, Object> policyConfigs) {
        if(exceptionApps != null) {
            // Copies the names into this statement's own list, so a null argument gives an empty
            // list and later changes to the caller's list do not show here.
            this.exceptionApps.addAll(exceptionApps);
        }
        this.universalConfigs = universalConfigs;
        this.policyName = policyName;
        this.policyConfigs = policyConfigs;
    }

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
