/*
 * Registers a store in the metering store as a WactionStore but reports nothing itself:
 * getConsumption always returns null and reset does nothing. ElasticSearchTracker measures the
 * components of that type.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.persistence.WactionStore;

public class WactionStoreTracker extends ComponentTracker {
    private final WactionStore store;

    public WactionStoreTracker(WactionStore store) {
        this.store = store;
        addComponent(store.getMetaInfo(), EnumTypes.ItemType.WactionStore);
    }

    @Override
    public synchronized ConsumptionSnapshot getConsumption() {
        return null;
    }

    @Override
    public synchronized void reset() {

    }
}
