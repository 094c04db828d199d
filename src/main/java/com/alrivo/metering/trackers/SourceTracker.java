/*
 * Reports a Source's consumption as the increase in its cumulative count since the last reset.
 * Each snapshot carries the source's current checkpoint.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.runtime.components.Source;

public class SourceTracker extends ComponentTracker {
    private final Source source;
    private long previousEventCount = 0;
    private long currentEventCount = 0;

    public SourceTracker(Source source) {
        this.source = source;
        addComponent(source.getMetaInfo(), EnumTypes.ItemType.Source);
    }

    @Override
    public synchronized ConsumptionSnapshot getConsumption() {
        ConsumptionSnapshot consumption = null;
        // Example: baseline 1,000 and current 1,200 give 200. The checkpoint is fetched only when
        // the delta is positive.
        currentEventCount = source.getConsumptionCount();
        long deltaCount = currentEventCount - previousEventCount;
        if (deltaCount > 0) {
            ComponentCheckpoint sourceChkpt = source.getCheckpoint();
            consumption = new ConsumptionSnapshot(getComponent(), source.srv().getServerID(), deltaCount, sourceChkpt);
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
