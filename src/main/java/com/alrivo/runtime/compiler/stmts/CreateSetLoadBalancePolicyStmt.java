/*
 * Carries a request to set the load-balance policy: whether automatic balancing is on, the policy
 * name and its settings. Execute builds a LoadBalanceCommandManager from this statement and the
 * compiler and returns its result. The caller is null until setCaller is called.
 */
package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.executor.loadrebalance.LoadBalanceCommandManager;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class CreateSetLoadBalancePolicyStmt extends Stmt {
    public final boolean enableAutoBalance;
    public final LoadBalancePolicy.PolicyName policyName;
    public final Map<String, Object> policyConfigs;

    private Context.Caller caller;

    public CreateSetLoadBalancePolicyStmt(boolean enableAutoBalance,  LoadBalancePolicy.PolicyName policyName,Map<String, Object> policyConfigs) {
        this.enableAutoBalance = enableAutoBalance;
        this.policyName = policyName;
        this.policyConfigs = policyConfigs;
    }

    public void setCaller(Context.Caller caller){
        this.caller = caller;
    }

    public Context.Caller getCaller(){
        return caller;
    }

    /**
     * Returns the same value as the public enableAutoBalance field; Java allows a method and a
     * field to share a name.
     */
    public boolean enableAutoBalance(){
        return enableAutoBalance;
    }


    public LoadBalancePolicy.PolicyName getPolicyName(){
        return policyName;
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return new LoadBalanceCommandManager(this,c).execute();
    }
}
