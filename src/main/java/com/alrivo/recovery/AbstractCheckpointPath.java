package com.alrivo.recovery;

import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The stored form of a checkpoint path of a flow: the path's items, the low and high source positions at its start
 * and whether a restart reads at ("@") or after ("^") the low position.
 */
public abstract class AbstractCheckpointPath implements Serializable {
    private static final long serialVersionUID = 1960233006946081520L;

    private UUID flowUuid;
    private Path.ItemList pathItems;
    private SourcePosition lowSourcePosition;
    private SourcePosition highSourcePosition;
    /**
     * This is a String, "@" or "^" per the class comment, and the constructor does not check it.
     */
    private String atOrAfter;

    /**
     * The time of the last save.
     */
    protected Timestamp updated;

    protected AbstractCheckpointPath() {
    }

    /**
     * No argument is checked, and pathItems and the positions are kept as passed.
     */
    protected AbstractCheckpointPath(UUID flowUuid, Path.ItemList pathItems, SourcePosition lowSourcePosition,
            SourcePosition highSourcePosition, String atOrAfter) {
        this.flowUuid = flowUuid;
        this.pathItems = pathItems;
        this.lowSourcePosition = lowSourcePosition;
        this.highSourcePosition = highSourcePosition;
        this.atOrAfter = atOrAfter;
    }
}
