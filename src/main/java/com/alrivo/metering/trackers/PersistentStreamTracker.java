/*
 * Registers a stream in the metering store as a PersistentStream but reports nothing itself:
 * getConsumption always returns null and reset does nothing. ApacheKafkaTracker measures the
 * components of that type.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.runtime.components.Stream;

public class PersistentStreamTracker extends ComponentTracker {
    private final Stream stream;

    public PersistentStreamTracker(Stream stream) {
        this.stream = stream;
        addComponent(stream.getMetaInfo(), EnumTypes.ItemType.PersistentStream);
    }

    @Override
    public synchronized ConsumptionSnapshot getConsumption() {
        return null;
    }

    @Override
    public synchronized void reset() {

    }
}
