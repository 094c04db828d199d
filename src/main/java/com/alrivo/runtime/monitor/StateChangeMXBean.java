package com.alrivo.runtime.monitor;

/**
 * JMX view of one status transition of a component.
 */
public interface StateChangeMXBean {
    /**
     * Each getter becomes a read-only attribute of the JMX bean.
     */
    public String getFqName();
    public String getType();
    public String getPreviousStatus();
    public String getCurrentStatus();
    public long getTimestamp();

}
