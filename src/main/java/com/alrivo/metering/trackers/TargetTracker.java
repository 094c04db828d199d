/*
 * Reports a Target's consumption as the increase in its cumulative count since the last reset,
 * with no checkpoint attached.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.runtime.components.Target;

public class TargetTracker extends ComponentTracker {
    private final Target target;
    private long previousEventCount = 0;
    private long currentEventCount = 0;

    public TargetTracker(Target target) {
        this.target = target;
        addComponent(target.getMetaInfo(), EnumTypes.ItemType.Target);
    }

    @Override
    public synchronized ConsumptionSnapshot getConsumption() {
        // Example: baseline 10 and current 10 give a delta of 0 and a null result.
        ConsumptionSnapshot consumption = null;
        currentEventCount = target.getConsumptionCount();
        long deltaCount = currentEventCount - previousEventCount;
        if (deltaCount > 0) {
            consumption = new ConsumptionSnapshot(getComponent(), target.srv().getServerID(), deltaCount);
        }
        return consumption;
    }

    @Override
    public synchronized void reset() {
        if(previousEventCount < currentEventCount) {
            previousEventCount = currentEventCount;
        }
    }
}
