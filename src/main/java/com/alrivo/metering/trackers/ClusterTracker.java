/*
 * Base for trackers that measure consumption for every component of one item type across a whole
 * cluster. A subclass sets the type in its constructor and returns the snapshots from
 * getConsumptions.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;

import java.util.List;

public abstract class ClusterTracker {
    private EnumTypes.ItemType type;

    protected void setComponentType(EnumTypes.ItemType type) {
        this.type = type;
    }

    public EnumTypes.ItemType getComponentType() {
        return type;
    }

    public abstract List<ConsumptionSnapshot> getConsumptions();

}
