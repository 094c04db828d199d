/*
 * Builds the policy object for a policy name, using MIN_APP_COUNT for a null name. Only
 * MIN_CPU_USAGE reads the config map: it takes the tolerance and averaging time span and keeps the
 * default for any value that is absent or not a number.
 */
package com.alrivo.appmanager.healthsystem.policy;

import com.alrivo.utility.Log;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadBalancePolicyFactory {
    private static Logger logger = LogManager.getLogger(LoadBalancePolicyFactory.class);
    /**
     * These are the CPU policy defaults: a tolerance of 0.1 and a time span of 300 seconds.
     */
    public static final float DEFAULT_DELTA = 0.1F;
    public static final long DEFAULT_TIME_SPAN_SEC = 5 * 60L;

    private LoadBalancePolicyFactory(){}

    public static LoadBalancePolicy getLoadBalancePolicyByName(LoadBalancePolicy.PolicyName policyName,
                                                               Map<String, Object> policyConfigs){
        if (policyName == null) {
            policyName = LoadBalancePolicy.PolicyName.MIN_APP_COUNT;
        }
        LoadBalancePolicy loadBalancePolicy;
        switch (policyName){
            case DEPLOY_ON_OLDEST_SERVER:
                loadBalancePolicy = new OldestServerPolicy();
                break;
            case MIN_APP_COUNT:
                loadBalancePolicy = new MinimumAppCountPolicy();
                break;
            case MIN_CPU_USAGE:
                float delta = DEFAULT_DELTA;    // use default delta
                long timeSpanSec = DEFAULT_TIME_SPAN_SEC; // use default time span

                // A value that is null or not a Number throws inside the try, is logged and leaves
                // the default. Key matching follows the given map, so it ignores case when the map
                // came from LoadBalanceInfo.getPolicyConfigs. Example: cpuTolerance 0.25 as a
                // Double gives delta 0.25, while the string "0.25" keeps 0.1.
                if (policyConfigs != null && policyConfigs.size() > 0) {
                    if (policyConfigs.containsKey(LoadBalancePolicy.MIN_CPU_USAGE_TOLERANCE)) {
                        try {
                            delta = ((Number) policyConfigs.get(LoadBalancePolicy.MIN_CPU_USAGE_TOLERANCE)).floatValue();
                        } catch (Exception e) {
                            logger.error("Failed to set config TOLERANCE for policy MIN_CPU_USAGE, using default value {}.",
                                    DEFAULT_DELTA, e);
                        }
                    }
                    if (policyConfigs.containsKey(LoadBalancePolicy.MIN_CPU_USAGE_TIME_SPAN)) {
                        try {
                            timeSpanSec = ((Number)policyConfigs.get(LoadBalancePolicy.MIN_CPU_USAGE_TIME_SPAN)).longValue();
                        } catch (Exception e) {
                            logger.error("Failed to set config TIMESPAN for policy MIN_CPU_USAGE, " +
                                            "using default value {}ms.",
                                    DEFAULT_TIME_SPAN_SEC, e);
                        }
                    }
                }
                loadBalancePolicy = new MinimumCPUUsagePolicy(delta, timeSpanSec);
                break;
            // Covers any constant without its own case, falling back to the app count policy with
            // a warning.
            default:
                Log.LoadBalance.warn("No policy was found: {}, using the default MIN_APP_COUNT policy.", policyName);
                loadBalancePolicy = new MinimumAppCountPolicy();
        }
        return loadBalancePolicy;
    }
}
