/*
 * JMX MXBean interface whose three getters become read-only attributes describing one store.
 */
package com.alrivo.runtime.monitor;

    @SuppressWarnings("unused")
    public interface WAStoreHealthMXBean {

        long getLastWriteTime();
        long getWriteRate();
        String getFqWAStoreName();

    }
