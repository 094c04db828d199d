/*
 * Pending form of an application checkpoint summary: the parent keeps the node, flow, component
 * and source URIs, the low and high positions and the at-or-after flag, and this class adds the
 * command timestamp. prePersist and preUpdate overwrite the inherited updated field with the
 * current time.
 */
package com.alrivo.recovery;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * For capturing applications sources, flows and their pending source positions together with the command timestamp.
 * 
 */
public class PendingAppCheckpointSummary extends AbstractAppCheckpointSummary implements Serializable {

    /**
     * Public and mutable; only the full constructor sets it, and the private no-argument one
     * leaves it at 0.
     */
    public long commandTimestamp;
    
    /**
     * empty constructor
     */
    private PendingAppCheckpointSummary() {
        super();
    }

    public PendingAppCheckpointSummary(final String nodeUri, final String flowUri, final String componentUri, final String sourceUri,
            final SourcePosition lowSourcePosition, final SourcePosition highSourcePosition, final boolean atOrAfter, long commandTimestamp) {
        super(nodeUri, flowUri, componentUri, sourceUri, lowSourcePosition, highSourcePosition, atOrAfter);
        this.commandTimestamp = commandTimestamp;
    }

    @Override
    public void prePersist() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }
    
    
    @Override
    public void preUpdate() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }
}
