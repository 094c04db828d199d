/*
 * Turns one ConsumptionSnapshot into an entry for a metering cycle, converting the raw count into
 * a scaled value according to the component's consumption unit.
 */
package com.alrivo.metering.persistence.dao;

import com.alrivo.uuid.UUID;

import java.io.Serializable;

public class ConsumptionIncremental implements Serializable
{
    private static final long serialVersionUID = -255707924024644265L;

    private ConsumptionIncremental()
    {
    }

    /**
     * Component, server id, measuredAt and raw count come from the snapshot. The scaled value
     * depends on component.adapter.componentType.unit, which must be non-null because a switch on
     * a null enum throws.
     */
    public ConsumptionIncremental(MeteringCycle meteringCycle, ConsumptionSnapshot snapshot)
    {
        this.consumpIncId = 0;
        this.meteringCycle = meteringCycle;
        this.component = snapshot.component;
        this.serverId = snapshot.serverId;
        this.measuredAt = snapshot.measuredAt;
        this.consumpRaw = snapshot.consumpRaw;

        switch (component.adapter.componentType.unit) {
            // Events are counted in millions: 2,500,000 raw events give 2.5.
            case Events:
                this.consumpScaled = (double)consumpRaw/1000000;
                break;

            // Example: 2,147,483,648 bytes over a 30-minute cycle (1,800,000 ms) gives 2.0 × 0.5 =
            // 1.0 GB-hours. The divisor 1024³ = 1,073,741,824 still fits in an int.
            case Storage:
                // divide by the number of bytes in a GB.
                this.consumpScaled = (double)consumpRaw/(1024 * 1024 * 1024); 
                // multiply by the cycle length in hours to get GB-hours.
                this.consumpScaled *= ((meteringCycle.endTime - meteringCycle.startTime) / 3600000.0);
                break;

            // Any other unit keeps the raw count unchanged.
            default:
                this.consumpScaled = (double)consumpRaw;
                break;
        }
    }

    @Override
    public String toString()
    { 
        StringBuilder sb = new StringBuilder();
        sb.append("{ consumpIncId: ").append(consumpIncId)
          .append(", meteringId: ").append(meteringCycle.meteringId)
          .append(", component: ").append(component.componentName)
          .append(", serverId: ").append(serverId == null ? "." : serverId)
          .append(", measuredAt: ").append(measuredAt)
          .append(", consumpRaw: ").append(consumpRaw)
          .append(", consumpScaled: ").append(consumpScaled)
          .append(", unit: ").append(component.adapter.componentType.unit.scaledUnit())
          .append(" }");
        return sb.toString();
    }

    public long consumpIncId;

    public MeteringCycle meteringCycle;

    public Component component;
    
    public UUID serverId;

    public long measuredAt;

    public long consumpRaw;

    public double consumpScaled;
}
