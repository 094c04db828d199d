/*
 * Makes sure system alert rules exist, without creating duplicates. For every property template
 * that carries alert templates, it builds a rule named "<template>_<alert>" in the admin
 * namespace, aimed at objects of the template's component type. It creates the rule only when
 * getAndRepairAlert finds none, so existing rules are kept as they are. It then ensures the
 * AppManager namespace exists and adds two server-wide rules, one for CPU and one for free memory.
 * A failure on a single rule is logged and does not stop the others, so both public methods return
 * true unless the repository lookups themselves throw.
 */
package com.alrivo.runtime.alert;

import com.alrivo.anno.AdapterType;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.alert.api.SystemAlertsApi;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemAlertsHelper {
    private static final Logger logger = LogManager.getLogger(SystemAlertsHelper.class);
    private final SystemAlertsApi api = new SystemAlertsApi();

    /**
     * The admin namespace holds template-derived alerts; SystemAlertsApi.getAlert searches it
     * before the AppManager namespace.
     */
    public static final String SystemAlertNameSpace = "admin";
    public static final String AppManAlertNameSpace = "System$AppManager";

    //Creates system defined alerts.
    public boolean createSysDefinedAlerts(AuthToken token) throws MetaDataRepositoryException {
        MetadataRepository mdr = MetadataRepository.getINSTANCE();
        Set<MetaInfo.PropertyTemplateInfo> propTemplates =
                (Set<MetaInfo.PropertyTemplateInfo>) mdr.getByEntityType(EntityType.PROPERTYTEMPLATE, token);
        for (MetaInfo.PropertyTemplateInfo propTemplate : propTemplates) {
            Map<String, MetaInfo.AlertTemplateDef> alertTemplates = propTemplate.getAlertTemplates();
            // Templates without alert definitions produce no rules.
            if (alertTemplates == null || alertTemplates.isEmpty()) {
                continue;
            }

            final String component;
            String adapter = null;
            // Source and target templates pass their own name as the adapter filter. Notset
            // templates map their name to an EntityType and get no adapter. Any other adapter type
            // is skipped.
            if (propTemplate.adapterType == AdapterType.source) {
                component = EntityType.SOURCE.name();
                adapter = propTemplate.name;
            } else if (propTemplate.adapterType == AdapterType.target) {
                component = EntityType.TARGET.name();
                adapter = propTemplate.name;
            } else if (propTemplate.adapterType == AdapterType.notset) {
                // valueOf throws for an unknown name rather than returning null, so such a
                // template is skipped in the catch.
                EntityType entityType;
                try {
                    // The name is upper-cased before the lookup, so a template name in lower case
                    // still matches its enum constant.
                    entityType = EntityType.valueOf(propTemplate.name.toUpperCase());
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (entityType == null) {
                    continue;
                }
                component = entityType.name();
            } else {
                continue;
            }
            // A regex matching any dotted object name that has the component as a middle segment;
            // e.g. for SOURCE it matches "ns1.SOURCE.src1".
            String objectName = ".*\\." + component + "\\..*";
            // Set to the template prefix first, so the error log below still names something if
            // the loop body fails early.
            String alertName = propTemplate.name + "_";
            for (Map.Entry<String, MetaInfo.AlertTemplateDef> alertEntry : alertTemplates.entrySet()) {
                try {
                    MetaInfo.AlertTemplateDef alertTemplate = alertEntry.getValue();
                    alertName = propTemplate.name + "_" + alertTemplate.name;
                    // An existing rule is only repaired, never overwritten, so changed template
                    // values do not reach rules that already exist.
                    MetaInfo.SysAlertRule alert = api.getAndRepairAlert(SystemAlertNameSpace, alertName, token);
                    if (alert == null) {
                        // The snooze seconds and the enabled flag are converted to the boxed
                        // Double and Boolean that the createAlert overload takes.
                        api.createAlert(SystemAlertNameSpace, alertName, objectName, adapter, alertTemplate.metric,
                                alertTemplate.comparator, alertTemplate.value, alertTemplate.medium,
                                alertTemplate.address, Double.valueOf(alertTemplate.snoozeSec), alertTemplate.message,
                                Boolean.valueOf(alertTemplate.enabled), token);
                    }
                } catch (Exception e) {
                    logger.error("Error Creating System Alert: {} ", alertName, e);
                }
            }
        }

        // AppManager alerts are ensured on every run, after the template-based ones.
        createAppManagerAlerts(token);
        return true;
    }

    public boolean createAppManagerAlerts(AuthToken token) throws MetaDataRepositoryException {
        MetadataRepository mdr = MetadataRepository.getINSTANCE();

        // The namespace is looked up under "Global". If absent, it is created with a time-based
        // UUID, because createAlert throws when the target namespace does not exist.
        MetaInfo.Namespace alertNamespace = (MetaInfo.Namespace)mdr.getMetaObjectByName(EntityType.NAMESPACE,
                "Global", AppManAlertNameSpace, null, token);
        if (alertNamespace == null) {
            alertNamespace = new MetaInfo.Namespace();
            alertNamespace.construct(AppManAlertNameSpace, new UUID(System.currentTimeMillis()));
            mdr.putMetaObject(alertNamespace, token);
        }

        MetaInfo.SysAlertRule alert = null;
        String alertName = null;
        // Matches any object name with a SERVER segment, so both rules apply to every server.
        String objectName = ".*\\." + EntityType.SERVER.name() + "\\..*";
        String alertMedium = MetaInfo.SysAlertRule.ALERT_TYPE.APPMANAGER.name();

        // The message is stored as written; the double-brace placeholders stay unfilled here.
        String cpuMessage = "APPMGR#CPU#Alert#{{entityName}}#CPU usage is {{metricValue}} (>{{alertValue}}) " +
                "{{metricUnit}}.";
        String memMessage = "APPMGR#Memory#Alert#{{entityName}}#Free memory is {{metricValue}} (<{{alertValue}}) " +
                "{{metricUnit}}.";

        // A snooze of 300 s, which createAlert stores as 300,000,000 µs.
        double intervalSec = 300;

        try {
            // Fires when CPU per core is greater than 90.
            alertName = "AppManager_HighCpuUsage";
            alert = api.getAndRepairAlert(AppManAlertNameSpace, alertName, token);
            if (alert == null) {
                api.createAlert(AppManAlertNameSpace, alertName, objectName, null, MonitorEvent.Type.CPU_PER_CORE_PCT.name(),
                        MetaInfo.SysAlertRule.COMPARATORTYPES.GT.name(), "90", alertMedium, null,
                        intervalSec, cpuMessage, true, token);
            }
        } catch (Exception e) {
            logger.error("Error Creating System Alert: {} ", alertName, e);
        }

        try {
            // Fires when free memory is less than 10; it is the same pattern in its own try, so a
            // failure on the CPU rule does not prevent this one.
            alertName = "AppManager_HighMemoryUsage";
            alert = api.getAndRepairAlert(AppManAlertNameSpace, alertName, token);
            if (alert == null) {
                api.createAlert(AppManAlertNameSpace, alertName, objectName, null, MonitorEvent.Type.MEMORY_FREE_PCT.name(),
                        MetaInfo.SysAlertRule.COMPARATORTYPES.LT.name(), "10", alertMedium, null,
                        intervalSec, memMessage, true, token);
            }
        } catch (Exception e) {
            logger.error("Error Creating System Alert: {} ", alertName, e);
        }

        return true;
    }

}
