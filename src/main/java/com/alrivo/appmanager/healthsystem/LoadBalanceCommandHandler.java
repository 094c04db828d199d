/*
 * Carries out load-balance administration statements and reports the cluster's load-balance
 * status. Each of the four setter methods packs statement fields into a remote-call object, runs
 * it through DistributedExecutionManager on every server returned by getAllServers, and returns
 * whatever exec returns. getLoadBalanceStatus renders a LoadBalanceInfo snapshot in one of two
 * ways, chosen by the statement's caller: as text printed to the context's renderer, or as a
 * returned JSONObject.
 */
package com.alrivo.appmanager.healthsystem;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceConfigStmt;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceStatusStmt;
import com.alrivo.runtime.compiler.stmts.CreateSetLoadBalancePolicyStmt;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.UUID;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LoadBalanceCommandHandler {
    /**
     * Used only to get the renderer for the text status output.
     */
    Context ctx;
    public LoadBalanceCommandHandler(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * The enable flag, policy name and policy configs travel together in one remote call to all
     * servers.
     */
    public Object setClusterLoadBalancePolicy(CreateSetLoadBalancePolicyStmt stmt) {
        SetLoadBalancePolicyRemoteCall action = new SetLoadBalancePolicyRemoteCall(stmt.enableAutoBalance,
                stmt.policyName, stmt.policyConfigs);
        HazelcastInstance hz = HazelcastSingleton.get();
        Set<Member> srvs = DistributedExecutionManager.getAllServers(hz);
        return DistributedExecutionManager.exec(hz, action, srvs);
    }

    /**
     * The config remote call takes four slots: universal configs, exception apps, policy name and
     * policy configs. This method fills the first two and passes null for the policy slots.
     */
    public Object setLoadBalanceExceptionApps(List<MetaInfo.Flow> exceptionApps, CreateLoadBalanceConfigStmt stmt) {
        SetLoadBalanceConfigRemoteCall action = new SetLoadBalanceConfigRemoteCall(stmt.universalConfigs, exceptionApps,
                null, null);
        HazelcastInstance hz = HazelcastSingleton.get();
        Set<Member> srvs = DistributedExecutionManager.getAllServers(hz);
        return DistributedExecutionManager.exec(hz, action, srvs);
    }

    /**
     * Fills only the universal-config slot; the exception-app and policy slots are null.
     */
    public Object setLoadBalanceUniversalConfig(CreateLoadBalanceConfigStmt stmt) {
        SetLoadBalanceConfigRemoteCall action = new SetLoadBalanceConfigRemoteCall(stmt.universalConfigs, null,
                null, null);
        HazelcastInstance hz = HazelcastSingleton.get();
        Set<Member> srvs = DistributedExecutionManager.getAllServers(hz);
        return DistributedExecutionManager.exec(hz, action, srvs);
    }

    /**
     * Fills only the policy name and policy configs; the universal configs and exception apps are
     * null.
     */
    public Object setLoadBalancePolicyConfig(CreateLoadBalanceConfigStmt stmt) {
        SetLoadBalanceConfigRemoteCall action = new SetLoadBalanceConfigRemoteCall(null, null,
                stmt.policyName, stmt.policyConfigs);
        HazelcastInstance hz = HazelcastSingleton.get();
        Set<Member> srvs = DistributedExecutionManager.getAllServers(hz);
        return DistributedExecutionManager.exec(hz, action, srvs);
    }

    /**
     * TUNGSTEN and UI callers get multi-line text printed, and the method returns null. API
     * callers get the JSONObject returned. Any other caller gets no output and null. In both
     * formats, everything beyond the status appears only when cluster auto load balance is
     * enabled.
     */
    public Object getLoadBalanceStatus(LoadBalanceInfo loadBalanceInfo, CreateLoadBalanceStatusStmt stmt) throws JSONException {
        // The pattern keeps at most two decimals and drops trailing zeros; for example, 0.125 ×
        // 100 = 12.5 prints as "12.5".
        DecimalFormat fmt = new DecimalFormat("#.##");
        Context.Caller caller = stmt.getCaller();
        if (caller == Context.Caller.TUNGSTEN || caller == Context.Caller.UI) {
            StringBuilder msg = new StringBuilder();
            msg.append("Cluster rebalance status: ").append(loadBalanceInfo.getStatus()).append("\n");

            if (loadBalanceInfo.isClusterAutoLoadBalanceEnabled()) {
                msg.append("Universal configurations:\n");
                // Both protection intervals are held in seconds and shown as readable durations
                // through Utility.secondsToString.
                msg.append("\t").append("checkpointAge").append(": ").append(Utility.secondsToString(loadBalanceInfo.getOldCheckpointProtectionSec())).append("\n");
                msg.append("\t").append("bounceProtectionInterval").append(": ").append(Utility.secondsToString(loadBalanceInfo.getAppBounceProtectionSec())).append("\n");
                Map<UUID, String> exceptionApps = loadBalanceInfo.getExceptionApps();
                if (exceptionApps != null && exceptionApps.size() > 0) {
                    msg.append("\t").append("excludedApps: ").append(exceptionApps.values()).append("\n");
                }

                msg.append("Rebalance policy: ").append(loadBalanceInfo.getClusterPolicyName()).append("\n");
                // CPU settings appear only under MIN_CPU_USAGE. The thresholds are stored as
                // fractions and multiplied by 100 here, so 0.125 is shown as "12.5%".
                if (LoadBalancePolicy.PolicyName.MIN_CPU_USAGE == loadBalanceInfo.getClusterPolicyName()) {
                    Map<String, Object> policyConfigs = loadBalanceInfo.getPolicyConfigs();

                    msg.append("Policy configurations:\n");
                    msg.append("\t").append("eligibilityThreshold").append(": ").append(
                            fmt.format(loadBalanceInfo.getServerMinCpuUsage() * 100)).append("%\n");
                    msg.append("\t").append("overloadThreshold")
                            .append(": ").append(fmt.format(loadBalanceInfo.getServerMaxCpuUsage() * 100)).append("%\n");
                    // Defaults used when policyConfigs lacks a key: a tolerance of 0.1, shown as
                    // "10%", and an average time of 5 × 60 = 300 seconds.
                    float delta = 0.1F;
                    long timeSpanSec = 5 * 60;
                    // The cast to Number accepts any boxed numeric type; for example, an Integer
                    // 600 under cpuAverageTime becomes 600 seconds.
                    if (policyConfigs.containsKey("cpuTolerance")) {
                        delta = ((Number)policyConfigs.get("cpuTolerance")).floatValue();
                    }
                    if (policyConfigs.containsKey("cpuAverageTime")) {
                        timeSpanSec = ((Number)policyConfigs.get("cpuAverageTime")).longValue();
                    }
                    msg.append("\t").append("cpuTolerance").append(": ").append(fmt.format(delta * 100)).append("%\n");
                    msg.append("\t").append("cpuAverageTime").append(": ").append(Utility.secondsToString(timeSpanSec)).append("\n");
                }
                if (loadBalanceInfo.getAutoLoadBalanceSchedule() != null) {
                    msg.append("Rebalance schedule: ").append(loadBalanceInfo.getAutoLoadBalanceSchedule()).append("\n");
                }

                // Only one timestamp is shown: the start time while IN_PROGRESS, or the previous
                // end time while ON. A value of zero or less counts as unset and is left out.
                if (loadBalanceInfo.getStatus() == LoadBalanceInfo.LoadBalanceStatus.IN_PROGRESS) {
                    Map<UUID, String> appUnderLoadBalance = loadBalanceInfo.getAppUnderLoadBalance();
                    if (appUnderLoadBalance != null && appUnderLoadBalance.size() > 0) {
                        msg.append("Apps being rebalanced: ").append(appUnderLoadBalance.values()).append("\n");
                    }
                    long startTime = loadBalanceInfo.getLoadBalanceStartTime();
                    if (startTime > 0) {
                        LocalDateTime dateTime = Utility.getLocalDateTime(startTime);
                        msg.append("Rebalance started at: ").append(dateTime).append("\n");
                    }
                } else if (loadBalanceInfo.getStatus() == LoadBalanceInfo.LoadBalanceStatus.ON) {
                    long endTime = loadBalanceInfo.getLoadBalanceEndTime();
                    if (endTime > 0) {
                        LocalDateTime dateTime = Utility.getLocalDateTime(endTime);
                        msg.append("Previous rebalance ended at: ").append(dateTime).append("\n");
                    }
                }

            }
            // The text is printed, not returned; control then falls through to the final return
            // null.
            CommandLineProcessor.printfln(msg.toString(), ctx.getRenderer());
        } else if (caller == Context.Caller.API) {
            JSONObject jsonObject = new JSONObject();
            // The status is always present in the JSON; the remaining keys are added only when
            // auto load balance is enabled.
            jsonObject.put("loadBalanceStatus", loadBalanceInfo.getStatus());
            if (loadBalanceInfo.isClusterAutoLoadBalanceEnabled()) {
                jsonObject.put("loadBalancePolicy", loadBalanceInfo.getClusterPolicyName());

                // Unlike the text output, the JSON carries raw seconds here and raw fractions for
                // the CPU thresholds, so API clients see 0.125 where the text shows "12.5%".
                jsonObject.put("checkpointAge", loadBalanceInfo.getOldCheckpointProtectionSec());
                jsonObject.put("bounceProtectionInterval", loadBalanceInfo.getAppBounceProtectionSec());
                if (LoadBalancePolicy.PolicyName.MIN_CPU_USAGE == loadBalanceInfo.getClusterPolicyName()) {
                    Map<String, Object> policyConfigs = loadBalanceInfo.getPolicyConfigs();
                    // These defaults repeat the ones in the text branch, so a change to one must
                    // be made to both to keep the two outputs consistent.
                    float delta = 0.1F;
                    long timeSpanSec = 5 * 60;
                    if (policyConfigs.containsKey("cpuTolerance")) {
                        delta = ((Number)policyConfigs.get("cpuTolerance")).floatValue();
                    }
                    if (policyConfigs.containsKey("cpuAverageTime")) {
                        timeSpanSec = ((Number)policyConfigs.get("cpuAverageTime")).longValue();
                    }
                    jsonObject.put("eligibilityThreshold", loadBalanceInfo.getServerMinCpuUsage());
                    jsonObject.put("overloadThreshold", loadBalanceInfo.getServerMaxCpuUsage());
                    jsonObject.put("cpuTolerance", delta);
                    jsonObject.put("cpuAverageTime", timeSpanSec);
                }
                Map<UUID, String> exceptionApps = loadBalanceInfo.getExceptionApps();

                if (exceptionApps != null && exceptionApps.size() > 0) {
                    // Excluded apps become an array of {id, name} objects, while the text output
                    // lists only the names.
                    JSONArray exceptionAppsJSON = new JSONArray();
                    for (Map.Entry<UUID, String> entry : exceptionApps.entrySet()) {
                        JSONObject app = new JSONObject();
                        app.put("id", entry.getKey());
                        app.put("name", entry.getValue());
                        exceptionAppsJSON.put(app);
                    }
                    jsonObject.put("excludedApps", exceptionAppsJSON);
                }
                if (loadBalanceInfo.getAutoLoadBalanceSchedule() != null) {
                    // The schedule is stored as its toString form rather than as a structured
                    // object.
                    jsonObject.put("loadBalanceSchedule", loadBalanceInfo.getAutoLoadBalanceSchedule().toString());
                }

                // This block mirrors the text branch's rule of one timestamp per status, and adds
                // the apps under rebalance as {id, name} pairs.
                if (loadBalanceInfo.getStatus() == LoadBalanceInfo.LoadBalanceStatus.IN_PROGRESS) {
                    Map<UUID, String> appUnderLoadBalance = loadBalanceInfo.getAppUnderLoadBalance();
                    if (appUnderLoadBalance != null && appUnderLoadBalance.size() > 0) {
                        JSONArray appUnderLoadBalanceJSON = new JSONArray();
                        for (Map.Entry<UUID, String> entry : appUnderLoadBalance.entrySet()) {
                            JSONObject appUUIDAndName = new JSONObject();
                            appUUIDAndName.put("id", entry.getKey());
                            appUUIDAndName.put("name", entry.getValue());
                            appUnderLoadBalanceJSON.put(appUUIDAndName);
                        }
                        jsonObject.put("appsBeingLoadBalanced", appUnderLoadBalanceJSON);
                    }
                    long startTime = loadBalanceInfo.getLoadBalanceStartTime();
                    if (startTime > 0) {
                        LocalDateTime dateTime = Utility.getLocalDateTime(startTime);
                        jsonObject.put("startTime", dateTime);
                    }
                } else if (loadBalanceInfo.getStatus() == LoadBalanceInfo.LoadBalanceStatus.ON) {
                    long endTime = loadBalanceInfo.getLoadBalanceEndTime();
                    if (endTime > 0) {
                        LocalDateTime dateTime = Utility.getLocalDateTime(endTime);
                        jsonObject.put("previousEndTime", dateTime);
                    }
                }
            }
            return jsonObject;
        }
        // Reached by callers other than TUNGSTEN, UI and API, and also after the text output has
        // been printed.
        return null;
    }
}
