/*
 * Reads, creates and alters system-defined alert rules in the metadata repository. Lookup by name
 * alone tries the admin namespace first and then the AppManager namespace, and getAlert treats
 * rules without the system-defined flag as not found. createAlert validates the fields, converts
 * them to enums and a microsecond Interval, checks that the namespace exists, stores the rule and
 * reads it back. alterAlert rejects changes to identity fields. It applies only changes to the
 * enabled flag, value, interval, type, address and message, and writes to the repository only if
 * one of them differs.
 */
package com.alrivo.runtime.alert.api;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Interval;
import com.alrivo.runtime.alert.SystemAlertsHelper;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemAlertsApi {
    private static final Logger logger = LogManager.getLogger(SystemAlertsApi.class);

    private final MetadataRepository mdr = MetadataRepository.getINSTANCE();


    /**
     * When both namespaces hold a rule with this name, the admin one is returned.
     */
    public MetaInfo.SysAlertRule getAlert(String alertName, AuthToken token) throws MetaDataRepositoryException {
        MetaInfo.SysAlertRule alert = getAlert(SystemAlertsHelper.SystemAlertNameSpace, alertName, token);
        if(alert == null) {
            alert = getAlert(SystemAlertsHelper.AppManAlertNameSpace, alertName, token);
        }
        return alert;
    }

    public MetaInfo.SysAlertRule getAlert(String nameSpace, String alertName, AuthToken token) throws MetaDataRepositoryException {
        MetaInfo.SysAlertRule alert = (MetaInfo.SysAlertRule)mdr.getMetaObjectByName(
                EntityType.SYSALERTRULE, nameSpace, alertName, null, token);
        // A rule that exists but lacks the system-defined flag is reported as absent.
        if (alert != null && alert.isSysDefined) {
            return alert;
        }
        return null;
    }

    //Fetch sys defined alerts; includeInternal = false, will skip internal alerts.
    public List<MetaInfo.SysAlertRule> getAlerts(AuthToken token, final boolean includeInternal)
            throws MetaDataRepositoryException {
        Set<MetaInfo.SysAlertRule> alerts =
                (Set<MetaInfo.SysAlertRule>) mdr.getByEntityType(EntityType.SYSALERTRULE, token);
        List<MetaInfo.SysAlertRule> selectedAlerts = new ArrayList<>();
        for (MetaInfo.SysAlertRule alert : alerts) {
            // System-defined rules only; internal alert types are also dropped unless
            // includeInternal is set.
            if (alert.isSysDefined &&
                    (includeInternal || !alert.alertType.isInternal())) {
                selectedAlerts.add(alert);
            }
        }
        return selectedAlerts;
    }

    /**
     * Unlike getAlert, this returns a rule even if its system-defined flag was missing, after
     * setting the flag and saving the rule; callers use it to avoid creating a duplicate.
     */
    public MetaInfo.SysAlertRule getAndRepairAlert(String nameSpace, String alertName, AuthToken token)
            throws MetaDataRepositoryException {
        MetaInfo.SysAlertRule alert = (MetaInfo.SysAlertRule)mdr.getMetaObjectByName( EntityType.SYSALERTRULE,
                nameSpace, alertName, null, token);
        if(alert != null && !alert.isSysDefined) {
            alert.isSysDefined = true;
            mdr.updateMetaObject(alert, token);
            logger.debug("Repaired system alert: {}", alert.name);
        }
        return alert;
    }

    public MetaInfo.SysAlertRule createAlert(DtoAlert dtoAlert, AuthToken token) throws MetaDataRepositoryException {
        // Checked here because passing a null Boolean to the primitive boolean parameter would
        // throw NullPointerException; the overload checks the other fields.
        if (dtoAlert.isEnabled == null) {
            throw new IllegalArgumentException("Empty/Null alert parameter.");
        }
        return createAlert(dtoAlert.nameSpace, dtoAlert.alertName, dtoAlert.objectName, dtoAlert.adapterName,
                dtoAlert.metricName, dtoAlert.comparator, dtoAlert.alertValue, dtoAlert.alertType, dtoAlert.toAddress,
                dtoAlert.intervalSec, dtoAlert.alertMessage, dtoAlert.isEnabled, token);
    }

    public MetaInfo.SysAlertRule createAlert(String nameSpace, String alertName, String objectName, String adapterName,
            String metricName, String comparator, String alertValue, String alertType, String toAddress,
            Double intervalSec, String alertMessage, boolean isEnabled, AuthToken token)
            throws MetaDataRepositoryException {
        // The adapter, address, interval and message may be null; every other field is mandatory
        // and must not be empty.
        if (nameSpace == null || nameSpace.isEmpty() || alertName == null || alertName.isEmpty()
                || objectName == null || objectName.isEmpty() || metricName == null || metricName.isEmpty()
                || comparator == null || comparator.isEmpty() || alertValue == null || alertValue.isEmpty()
                || alertType == null || alertType.isEmpty()) {
            throw new IllegalArgumentException("Empty/Null alert parameter.");
        }

        // Upper-cased so the metric matches the enum constant; valueOf throws
        // IllegalArgumentException for an unknown name.
        metricName = metricName.toUpperCase();
        if (MonitorEvent.Type.valueOf(metricName) == null) {
            throw new IllegalArgumentException("Metrics name not found.");
        }

        // The comparator and alert type are not upper-cased, so they must match the constant names
        // exactly.
        MetaInfo.SysAlertRule.COMPARATORTYPES enumComparator = MetaInfo.SysAlertRule.COMPARATORTYPES.valueOf(comparator);
        MetaInfo.SysAlertRule.ALERT_TYPE enumAlertType = MetaInfo.SysAlertRule.ALERT_TYPE.valueOf(alertType);

        // Seconds to microseconds, with null meaning 0; e.g. 1.5 s gives 1,500,000 µs, and
        // longValue drops any fraction of a microsecond.
        Double intervalMicroSec = (intervalSec == null) ? 0 : intervalSec * 1.0e6;
        Interval snoozeInterval = new Interval(intervalMicroSec.longValue());

        // An address is required exactly when the alert type needs one, and is rejected otherwise.
        if (enumAlertType.isAddressRequired()) {
            if (toAddress == null || toAddress.isEmpty()) {
                throw new IllegalArgumentException("Address is missing.");
            }
        } else if (toAddress != null && !toAddress.isEmpty()) {
            throw new IllegalArgumentException("Address is not allowed.");
        }

        // The namespace must already exist under "Global"; SystemAlertsHelper creates the
        // AppManager one first.
        MetaInfo.Namespace ns = (MetaInfo.Namespace)mdr.getMetaObjectByName(
                EntityType.NAMESPACE, "Global", nameSpace, null, token);
        if (ns == null) {
            throw new IllegalArgumentException("Alert namespace not found.");
        }

        MetaInfo.SysAlertRule alert = new MetaInfo.SysAlertRule();
        alert.construct(alertName, ns, objectName, adapterName, metricName, enumComparator, alertValue,
                enumAlertType, snoozeInterval, toAddress, alertMessage, isEnabled, true, null);
        mdr.putMetaObject(alert, token);
        logger.debug("Created system alert: {}", alertName);

        // Reads the rule back, so the caller gets the stored object as the repository returns it.
        alert = getAlert(alert.nsName, alert.name, token);
        return alert;
    }

    public MetaInfo.SysAlertRule alterAlert(String alertName, DtoAlert dtoAlert, AuthToken token)
            throws MetaDataRepositoryException {
        // Searches both system namespaces by name.
        MetaInfo.SysAlertRule alert = getAlert(alertName, token);
        if (alert == null) {
            throw new IllegalArgumentException("Alert not found.");
        }

        if (alert.alertType.isInternal()) {
            throw new IllegalArgumentException("Internal alerts can't be modified.");
        }

        // Identity fields may be sent, but only if they match the stored ones ignoring case; null
        // means not sent.
        if (dtoAlert.alertName != null && !dtoAlert.alertName.equalsIgnoreCase(alert.name)) {
            throw new IllegalArgumentException("Alert name can't be modified.");
        }

        if (dtoAlert.nameSpace != null && !dtoAlert.nameSpace.equalsIgnoreCase(alert.nsName)) {
            throw new IllegalArgumentException("Alert namespace can't be modified.");
        }

        if (dtoAlert.objectName != null && !dtoAlert.objectName.equalsIgnoreCase(alert.objectName)) {
            throw new IllegalArgumentException("Alerting object's name can't be modified.");
        }

        if (dtoAlert.adapterName != null && !dtoAlert.adapterName.equalsIgnoreCase(alert.adapterName)) {
            throw new IllegalArgumentException("Alerting adapter's name can't be modified.");
        }

        if (dtoAlert.metricName != null && !dtoAlert.metricName.equalsIgnoreCase(alert.eventType)) {
            throw new IllegalArgumentException("Alerting metrics name can't be modified.");
        }

        if (dtoAlert.comparator != null && !dtoAlert.comparator.equalsIgnoreCase(alert.comparator.name())) {
            throw new IllegalArgumentException("Alerting condition comparator can't be modified.");
        }

        // For LOG_ERROR and LOG_WARN metrics the threshold value is fixed.
        if (dtoAlert.alertValue != null && !dtoAlert.alertValue.equalsIgnoreCase(alert.alertValue)
                && (alert.eventType.equalsIgnoreCase(MonitorEvent.Type.LOG_ERROR.name())
                || alert.eventType.equalsIgnoreCase(MonitorEvent.Type.LOG_WARN.name()))) {
            throw new IllegalArgumentException("Alerting metrics value can't be modified for alert: " + alert.name);
        }

        // Tracks whether any field really changed, so a request that changes nothing causes no
        // repository write.
        boolean dirty = false;

        if (dtoAlert.isEnabled != null && dtoAlert.isEnabled != alert.isEnabled) {
            alert.isEnabled = dtoAlert.isEnabled;
            dirty = true;
        }

        // Compared case-sensitively here, whereas the check above ignores case.
        if (dtoAlert.alertValue != null && !dtoAlert.alertValue.equals(alert.alertValue)) {
            alert.alertValue = dtoAlert.alertValue;
            dirty = true;
        }

        // Compared in whole microseconds; e.g. 300 s gives 300,000,000, which matches a stored 300
        // s interval, so nothing is written.
        if (dtoAlert.intervalSec != null) {
            Double intervalMicroSec = dtoAlert.intervalSec * 1.0e6;
            if(intervalMicroSec.longValue() != alert.alertInterval.value) {
                alert.alertInterval = new Interval(intervalMicroSec.longValue());
                dirty = true;
            }
        }

        // alert type change
        if (dtoAlert.alertType != null && !dtoAlert.alertType.equalsIgnoreCase(alert.alertType.name())) {
            // Upper-cased here, unlike in createAlert. Moving to a type that needs an address
            // requires the address in the same request; moving to a type that does not clears the
            // stored address.
            MetaInfo.SysAlertRule.ALERT_TYPE enumAlertType = MetaInfo.SysAlertRule.ALERT_TYPE.valueOf(dtoAlert.alertType.toUpperCase());
            if (enumAlertType.isInternal()) {
                throw new IllegalArgumentException("Illegal alert type change.");
            } else if (enumAlertType.isAddressRequired()) {
                if (dtoAlert.toAddress == null || dtoAlert.toAddress.isEmpty()) {
                    throw new IllegalArgumentException("Address is missing.");
                }
            } else if (dtoAlert.toAddress != null && !dtoAlert.toAddress.isEmpty()) {
                throw new IllegalArgumentException("Address is not allowed.");
            } else {
                alert.toAddress = null;
            }

            alert.alertType = enumAlertType;
            dirty = true;
        }

        // Runs after any type change, so the address is checked against the new type.
        if (dtoAlert.toAddress != null && !dtoAlert.toAddress.equals(alert.toAddress)) {
            if (!alert.alertType.isAddressRequired()) {
                throw new IllegalArgumentException("Address is not allowed.");
            }
            alert.toAddress = dtoAlert.toAddress;
            dirty = true;
        }

        if (dtoAlert.alertMessage != null && !dtoAlert.alertMessage.equals(alert.alertMessage)) {
            alert.alertMessage = dtoAlert.alertMessage;
            dirty = true;
        }

        // After an update the rule is read back; without changes the loaded object is returned as
        // is.
        if (dirty) {
            mdr.updateMetaObject(alert, token);
            logger.debug("Altered system alert: {}", alert.name);
            alert = getAlert(alert.nsName, alert.name, token);
        }

        return alert;
    }
}
