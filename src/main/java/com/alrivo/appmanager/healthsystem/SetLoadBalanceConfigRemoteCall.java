/*
 * Applies one kind of load-balancing setting on the node that leads app management: settings for a
 * policy, a change to the set of applications excluded from automatic balancing, or universal
 * settings. The command carries all four inputs, and call() checks the node's role and health
 * system before acting on the first populated input, in that order. It returns null unless it
 * throws.
 */
package com.alrivo.appmanager.healthsystem;

import com.alrivo.appmanager.AppManager;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.errorhandling.InternalRuntimeException;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Log;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetLoadBalanceConfigRemoteCall implements RemoteCall<Object>
{
	private static final long serialVersionUID = -8421016961756399518L;

	private static final Logger logger = LogManager.getLogger(SetLoadBalancePolicyRemoteCall.class);

	/**
	 * Codes read from universalConfigs under the key exceptionAppsOperation, choosing whether
	 * exceptionApps are added to or removed from the excluded set.
	 */
	public static final int OPERATION_ADD = 1;
	public static final int OPERATION_REMOVE = 2;

	private final LoadBalancePolicy.PolicyName policyName;
	private final List<MetaInfo.Flow> exceptionApps;
	private final Map<String,Object> universalConfigs;
	private final Map<String,Object> policyConfigs;


	public SetLoadBalanceConfigRemoteCall(Map<String,Object> universalConfigs, List<MetaInfo.Flow> exceptionApps, LoadBalancePolicy.PolicyName policyName, Map<String,Object> policyConfigs)
	{
		this.policyName = policyName;
		this.exceptionApps = exceptionApps;
		this.universalConfigs = universalConfigs;
		this.policyConfigs = policyConfigs;
	}

	@Override
	public Object call() throws Exception
	{
		// Client members return at once, so only full cluster members act on the command.
		if(HazelcastSingleton.isClientMember()) {
			return null;
		}
		Server srv = Server.getServer();
		if(srv != null) {
			AppManager appManager = srv.getAppManager();
			// Only a node reporting itself as AppManager leader changes settings; any other node
			// returns null without error.
			if(!appManager.isAppManagerLeader()) {
				Log.LoadBalance.debug("Not AppManager node, ignoring the command.");
				return null;
			}

			HealthSystem healthSystem = appManager.getHealthSystem();
			if(healthSystem == null) {
				Log.LoadBalance.debug("Health system is not initialized yet.");
				return null;
			}

			// A non-empty policyConfigs takes precedence: exceptionApps and universalConfigs are
			// then ignored, and if the policy is not MIN_CPU_USAGE nothing changes at all.
			if(policyConfigs != null && policyConfigs.size() > 0) {
				if(policyName == LoadBalancePolicy.PolicyName.MIN_CPU_USAGE) {
					healthSystem.getClusterHealthManager().setPolicyConfigs(policyName, policyConfigs);
				}
			}

			else if(exceptionApps != null) {
				// Every app is checked against the current excluded ids before any change, so a
				// request applies in full or not at all: adding A and B when B is already excluded
				// throws naming B, and A is not added.
				Set<UUID> currentExceptions = healthSystem.getClusterHealthManager().getLoadBalanceInfo().getExceptionAppIds();
				// Requires universalConfigs to be non-null and to hold an Integer under this key
				// whenever exceptionApps is sent; a missing value fails on unboxing with
				// NullPointerException.
				int exceptionAppsOperation = (int)universalConfigs.get("exceptionAppsOperation");
				if(exceptionAppsOperation == OPERATION_ADD) {
					List<String> foundApps = new ArrayList<>();
					for(MetaInfo.Flow app: exceptionApps) {
						if(currentExceptions.contains(app.getUuid())) foundApps.add(app.getFullName());
					}
					if(!foundApps.isEmpty())
						throw new IllegalArgumentException("Application(s) already in excluded list: " + foundApps);

					healthSystem.getClusterHealthManager().addAutoLoadBalanceExceptionApps(exceptionApps);
				}

				else if(exceptionAppsOperation == OPERATION_REMOVE) {
					// Removal mirrors the add check: every listed app must already be excluded.
					List<String> notFoundApps = new ArrayList<>();
					for(MetaInfo.Flow app: exceptionApps) {
						if(!currentExceptions.contains(app.getUuid())) notFoundApps.add(app.getFullName());
					}
					if(!notFoundApps.isEmpty())
						throw new IllegalArgumentException("Application(s) not in excluded list: " + notFoundApps);

					healthSystem.getClusterHealthManager().removeAutoLoadBalanceExceptionApps(exceptionApps);
				}

				else
					throw new IllegalArgumentException("Operation not found for configuring excluded apps: " + exceptionAppsOperation);
			}

			else if(universalConfigs != null) {
				// Reached only when policyConfigs is null or empty and exceptionApps is null.
				healthSystem.getClusterHealthManager().setUniversalConfigs(universalConfigs);
			}

		} else {
			// Unlike the role checks, a missing server is reported back to the caller as an error
			// rather than a silent null.
			throw new InternalRuntimeException("No server running for executing load balance commands.", null, null, EntityType.SERVER.name(), new String[]{"Check if the server is running."});
		}

		return null;
	}
}
