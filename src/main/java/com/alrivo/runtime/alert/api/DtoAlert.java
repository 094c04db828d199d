/*
 * A JSON-facing view of a system alert rule. It is built from a stored SysAlertRule for output, or
 * filled from request data for create and alter calls. The converting constructor turns enums into
 * their names, changes empty adapter and address strings to null, and converts the stored
 * microsecond interval to seconds.
 */
package com.alrivo.runtime.alert.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.alrivo.runtime.meta.MetaInfo;

/**
 * Null fields are left out of the JSON; in alterAlert a null field means "leave unchanged".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DtoAlert {
    public String alertName;
    public String nameSpace;
    public Boolean isEnabled;
    public String objectName;
    public String adapterName;
    public String metricName;
    public String comparator;
    public String alertValue;
    public String alertType;
    public String toAddress;
    public Double intervalSec;
    public String alertMessage;

    public DtoAlert() {}

    public DtoAlert(MetaInfo.SysAlertRule alert) {
        alertName = alert.name;
        nameSpace = alert.nsName;
        isEnabled = alert.isEnabled;
        objectName = alert.objectName;
        // An empty adapter stays null, so it is omitted from the JSON.
        if (alert.adapterName != null && !alert.adapterName.isEmpty()) {
            adapterName = alert.adapterName;
        }
        metricName = alert.eventType;
        comparator = alert.comparator.name();
        alertValue = alert.alertValue;
        alertType = alert.alertType.name();
        if (alert.toAddress != null && !alert.toAddress.isEmpty()) {
            toAddress = alert.toAddress;
        }
        // The stored interval is in microseconds; e.g. 300,000,000 / 1e6 gives 300.0 seconds.
        intervalSec = alert.alertInterval.value / 1e6;
        alertMessage = alert.alertMessage;
    }

    @Override
    public String toString() {
        return "Alert{" +
                "alertName='" + alertName + '\'' +
                ", nameSpace='" + nameSpace + '\'' +
                ", isEnabled=" + isEnabled +
                ", objectName='" + objectName + '\'' +
                ", adapterName='" + adapterName + '\'' +
                ", metricName='" + metricName + '\'' +
                ", comparator='" + comparator + '\'' +
                ", alertValue='" + alertValue + '\'' +
                ", alertType='" + alertType + '\'' +
                ", toAddress='" + toAddress + '\'' +
                ", intervalSec=" + intervalSec +
                ", alertMessage='" + alertMessage + '\'' +
                '}';
    }
}
