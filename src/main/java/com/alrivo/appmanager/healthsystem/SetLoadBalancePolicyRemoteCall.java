/*
 * Switches automatic load balancing on or off on the node that leads app management. When
 * switching on, it also sets the cluster policy and, optionally, that policy's settings. call()
 * runs the same client, leader and health-system checks as the config command. It then either
 * enables balancing if needed and applies the policy, or disables balancing.
 */
package com.alrivo.appmanager.healthsystem;

import com.alrivo.appmanager.AppManager;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.errorhandling.InternalRuntimeException;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.utility.Log;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetLoadBalancePolicyRemoteCall implements RemoteCall<Object>
{
	private static final long serialVersionUID = -3609880099996189121L;

	private static final Logger logger = LogManager.getLogger(SetLoadBalancePolicyRemoteCall.class);

	private final boolean enableAutoBalance;
	private final LoadBalancePolicy.PolicyName policyName;
	private final Map<String,Object> policyConfigs;


	public SetLoadBalancePolicyRemoteCall(boolean enableAutoBalance, LoadBalancePolicy.PolicyName policyName, Map<String,Object> policyConfigs)
	{
		this.enableAutoBalance = enableAutoBalance;
		this.policyName = policyName;
		this.policyConfigs = policyConfigs;
	}

	@Override
	public Object call() throws Exception
	{
		if(HazelcastSingleton.isClientMember()) {
			return null;
		}
		Server srv = Server.getServer();
		if(srv != null) {
			AppManager appManager = srv.getAppManager();
			if(!appManager.isAppManagerLeader()) {
				Log.LoadBalance.debug("Not AppManager node, ignoring the command.");
				return null;
			}

			HealthSystem healthSystem = appManager.getHealthSystem();
			if(healthSystem == null) {
				Log.LoadBalance.debug("Health system is not initialized yet.");
				return null;
			}

			if(enableAutoBalance) {
				// Enabling is skipped when balancing is already on, so repeating the command only
				// changes the policy.
				if (!healthSystem.isAutoLoadBalanceEnabled())
					healthSystem.enableAutoLoadBalance();

				// The policy is set on every enable request; settings follow it, and only for
				// MIN_CPU_USAGE with a non-empty map.
				healthSystem.setClusterLoadBalancePolicy(policyName);
				if (policyConfigs != null && policyConfigs.size() > 0 && policyName == LoadBalancePolicy.PolicyName.MIN_CPU_USAGE) {
					healthSystem.getClusterHealthManager().setPolicyConfigs(policyName, policyConfigs);
				}
			}

			else {
				// Disabling ignores policyName and policyConfigs.
				healthSystem.disableAutoLoadBalance();
			}

		} else {
			throw new InternalRuntimeException("No server running for executing load balance commands.", null, null, EntityType.SERVER.name(), new String[]{"Please check if the server is running."});
		}

		return null;
	}
}
