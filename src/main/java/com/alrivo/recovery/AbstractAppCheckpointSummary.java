package com.alrivo.recovery;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * The stored summary of where one source of an application stands: the node, flow, component and source, the low and
 * high source positions, and whether a restart reads at the low position (true) or after it (false).
 */
public abstract class AbstractAppCheckpointSummary implements Serializable {
    private static final long serialVersionUID = -4522618913850377283L;

    private String nodeUri;
    private String flowUri;
    private String componentUri;
    private String sourceUri;
    private SourcePosition lowSourcePosition;
    private SourcePosition highSourcePosition;
    private boolean atOrAfter;

    /**
     * The time of the last save.
     */
    protected Timestamp updated;

    protected AbstractAppCheckpointSummary() {
    }

    /**
     * The positions are kept as passed, not copied.
     */
    protected AbstractAppCheckpointSummary(final String nodeUri, final String flowUri, final String componentUri, final String sourceUri,
            final SourcePosition lowSourcePosition, final SourcePosition highSourcePosition, final boolean atOrAfter) {
        this.nodeUri = nodeUri;
        this.flowUri = flowUri;
        this.componentUri = componentUri;
        this.sourceUri = sourceUri;
        this.lowSourcePosition = lowSourcePosition;
        this.highSourcePosition = highSourcePosition;
        this.atOrAfter = atOrAfter;
    }

    /**
     * Both hooks stamp the current time. The constructor leaves updated null until one of them
     * runs.
     */
    public void prePersist() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }

    public void preUpdate() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }
}
