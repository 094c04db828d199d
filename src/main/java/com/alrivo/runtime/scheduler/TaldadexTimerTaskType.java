/*
 * Kinds of scheduled tasks, each with an integer code; the scheduler keys its timers by these
 * values.
 */
package com.alrivo.runtime.scheduler;

public enum TaldadexTimerTaskType {
    UNKNOWN(0), RENEW_TOKEN(1);

    private final int val;

    private TaldadexTimerTaskType(final int v) {
        val = v;
    }

    public int getValue() {
        return val;
    }

    /**
     * Resolves an Integer by its code or a String by its name, ignoring case, so 1 or
     * "renew_token" both give RENEW_TOKEN. Null, any other type and unmatched values give UNKNOWN.
     */
    public static TaldadexTimerTaskType forObject(Object obj) {
        if (obj != null) {
            if (obj instanceof Integer) {
                int v = ((Integer) obj).intValue();

                for (TaldadexTimerTaskType taldadexTimerTaskType : TaldadexTimerTaskType.values()) {
                    if (taldadexTimerTaskType.val == v) {
                        return taldadexTimerTaskType;
                    }
                }
            } else if (obj instanceof String) {
                String key = obj.toString();
                for (TaldadexTimerTaskType taldadexTimerTaskType : TaldadexTimerTaskType.values()) {
                    if (taldadexTimerTaskType.name().equalsIgnoreCase(key)) {
                        return taldadexTimerTaskType;
                    }
                }
            }
        }
        return TaldadexTimerTaskType.UNKNOWN;
    }
}
