/*
 * Read-only JMX MXBean interface describing one reported issue and the component it concerns.
 */
package com.alrivo.runtime.monitor;

public interface IssueMXBean {
    public String getIssue();
    public String getFqName();
    public String getComponentType();
}
