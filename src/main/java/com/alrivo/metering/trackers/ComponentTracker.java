/*
 * Base for trackers of one running component. A subclass constructor calls addComponent to
 * register the component in the metering store, and getConsumption and reset are then called on
 * the tracker.
 */
package com.alrivo.metering.trackers;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.Component;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.meta.MetaInfo;

public abstract class ComponentTracker {
    private Component component;

    protected ComponentTracker() {
    }

    /**
     * On a client member the registration runs on any cluster member through
     * DistributedExecutionManager; otherwise it runs locally.
     */
    protected void addComponent(MetaInfo.MetaObject metaInfo, EnumTypes.ItemType type) {
        if (HazelcastSingleton.isClientMember()) {
            component = (Component) DistributedExecutionManager
                    .execOnAny(HazelcastSingleton.get(), new MeteringDb.RemoteAddComponent(metaInfo, type));
        } else {
            component = MeteringDb.get().addComponent(metaInfo, type);
        }

        // A null result throws, so a subclass constructor fails and no tracker is created with a
        // null component.
        if(component == null) {
            throw new MeteringException("Adding component: " +metaInfo.getFullName()+" failed.");
        }
    }

    public Component getComponent() {
        return component;
    }

    public abstract ConsumptionSnapshot getConsumption();

    public abstract void reset();
}
