/*
 * Reports target-side consumption for an OpenProcessor whose task is an SmsInitialLoader, as the
 * growth of its target count since the last reset. For any other task type no snapshot is
 * returned.
 */
package com.alrivo.metering.trackers;

import com.alrivo.intf.SmsInitialLoader;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.runtime.components.openprocessor.OpenProcessor;

public class OPasTargetTracker extends ComponentTracker {
    private final OpenProcessor op;
    private long previousEventCount = 0;
    private long currentEventCount = 0;

    public OPasTargetTracker(OpenProcessor op) {
        this.op = op;
        addComponent(op.getMetaInfo(), EnumTypes.ItemType.Target);
    }

    @Override
    public synchronized ConsumptionSnapshot getConsumption() {
        ConsumptionSnapshot consumption = null;
        if(op.getTask() instanceof SmsInitialLoader) {
            SmsInitialLoader smsOp = (SmsInitialLoader) op.getTask();
            currentEventCount = smsOp.getTargetConsumptionCount();
            long deltaCount = currentEventCount - previousEventCount;
            if (deltaCount > 0) {
                consumption = new ConsumptionSnapshot(getComponent(), op.srv().getServerID(), deltaCount);
            }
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
