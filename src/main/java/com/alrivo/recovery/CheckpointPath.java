/*
 * Checkpoint path record that passes the flow UUID, path items, low and high source positions and
 * at-or-after text to its parent, and sets the inherited updated field to the current time
 * whenever prePersist or preUpdate is called.
 */
package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A record for a checkpoint path
 * 
 */
public class CheckpointPath extends AbstractCheckpointPath implements Serializable {

    private CheckpointPath() {
    }

    public CheckpointPath(UUID flowUuid, Path.ItemList pathItems, SourcePosition lowSourcePosition,
            SourcePosition highSourcePosition, String atOrAfter) {
        super(flowUuid, pathItems, lowSourcePosition, highSourcePosition, atOrAfter);
    }

    public void prePersist() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }
    
    
    public void preUpdate() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }
}
