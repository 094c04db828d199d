/*
 * Pending checkpoint path: the same flow, path items, positions and at-or-after text as its
 * parent, plus the command timestamp. prePersist and preUpdate set the inherited updated field to
 * the current time.
 */
package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A pending record for a checkpoint path
 * 
 */
public class PendingCheckpointPath extends AbstractCheckpointPath implements Serializable {

    /**
     * Public and mutable; it stays 0 when the private no-argument constructor is used.
     */
    public long commandTimestamp;

    private PendingCheckpointPath() {
    }

    public PendingCheckpointPath(UUID flowUuid, Path.ItemList pathItems, SourcePosition lowSourcePosition,
            SourcePosition highSourcePosition, String atOrAfter, long commandTimestamp) {
        super(flowUuid, pathItems, lowSourcePosition, highSourcePosition, atOrAfter);
        this.commandTimestamp = commandTimestamp;
    }

    public void prePersist() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }
    
    
    public void preUpdate() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }
}
