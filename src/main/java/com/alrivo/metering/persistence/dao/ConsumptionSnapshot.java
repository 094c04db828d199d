/*
 * Captures one raw consumption reading for a component, optionally with a server id and a
 * checkpoint, and can fold another reading of the same component into itself.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.uuid.UUID;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumptionSnapshot implements Serializable
{
    private static final long serialVersionUID = 3784252739801691299L;
    private static final Logger logger = LogManager.getLogger(ConsumptionSnapshot.class);

    private ConsumptionSnapshot()
    {
    }

    public ConsumptionSnapshot(Component component, UUID serverId, long consumpRaw)
    {
        this(component, serverId, consumpRaw, null);
    }

    /**
     * measuredAt is the wall-clock time at construction, and snapshotId starts at 0.
     */
    public ConsumptionSnapshot(Component component, UUID serverId, long consumpRaw, ComponentCheckpoint chkpt)
    {
        this.snapshotId = 0;
        this.component = component;
        this.serverId = serverId;
        this.measuredAt = System.currentTimeMillis();
        this.consumpRaw = consumpRaw;
        this.chkpt = chkpt;
    }

    /**
     * Changes and returns this, so readings can be folded one after another. Only the raw count is
     * taken from that, plus its id when this one is still 0; measuredAt, serverId and chkpt keep
     * this snapshot's values.
     */
    public ConsumptionSnapshot merge(ConsumptionSnapshot that)
    {
        if (this.component.componentId.equals(that.component.componentId))
        {
            // 0 counts as having no id yet: a nonzero id on this is kept, and otherwise that's id
            // is adopted.
            if (this.snapshotId == 0) {
                this.snapshotId = that.snapshotId;
            }

            switch (component.adapter.componentType.unit) {
                // Event counts add up: 100 merged with 250 gives 350.
                case Events:
                    this.consumpRaw += that.consumpRaw;
                    break;

                // Storage readings keep the larger value: 4096 merged with 1024 stays 4096.
                case Storage:
                    this.consumpRaw = Math.max(this.consumpRaw, that.consumpRaw);
                    break;

                // Other units leave the count unchanged and only log at trace level.
                default:
                    logger.trace("Cannot merge consumptions of unit: {}, for component: {}",
                        component.adapter.componentType.unit.rawUnit(), component.componentName);
                    break;
            }
        }
        else {
            // Snapshots of different components stay unmerged, apart from the snapshot id adopted
            // above, and a warning is logged.
            logger.warn("Cannot merge consumptions from component: {}, with component: {}",
                component.componentName, that.component.componentName);
        }
        return this;
    }

    /**
     * component and its adapter's componentType.unit must be non-null.
     */
    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ snapshotId: ").append(snapshotId)
          .append(", component: ").append(component.componentName)
          .append(", serverId: ").append(serverId == null ? "." : serverId)
          .append(", measuredAt: ").append(measuredAt)
          .append(", chkpt: ").append(chkpt == null ? "." : chkpt.toString())
          .append(", consumption: ").append(consumpRaw)
          .append(", unit: ").append(component.adapter.componentType.unit.rawUnit())
          .append(" }");
        return sb.toString();
    }

    public long snapshotId;

    public Component component;

    public UUID serverId;

    public long measuredAt;

    public long consumpRaw;

    public ComponentCheckpoint chkpt = null;
}
