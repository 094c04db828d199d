/*
 * Holds one checkpoint history record: an integer id, the application name, source and target
 * position summaries, the checkpoint type, and the time the record was stamped. The four-argument
 * constructor fills the descriptive fields and setId assigns the id. prePersist and preUpdate set
 * checkpointRecordedTime to the current time, so getCheckpointRecordedTime returns null until one
 * of them has run.
 */
package com.alrivo.recovery;

import java.io.Serializable;
import java.sql.Timestamp;

public class AppCheckpointHistory implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized earlier unreadable by
     * Java deserialization.
     */
    private static final long serialVersionUID = 1225357446996590928L;

    private int id = 0;

    private String applicationName = null;

    private String sourcePositionSummary = null;

    private String targetPositionSummary = null;

    private String checkpointType = null;

    private Timestamp checkpointRecordedTime = null;

    /**
     * Leaves every field at its default: null, or 0 for the id.
     */
    public AppCheckpointHistory() {
    }

    public AppCheckpointHistory(final String applicationName, final String sourcePositionSummary, final String targetPositionSummary,
            final String checkpointType) {
        this.applicationName = applicationName;
        this.sourcePositionSummary = sourcePositionSummary;
        this.targetPositionSummary = targetPositionSummary;
        this.checkpointType = checkpointType;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getSourcePositionSummary() {
        return sourcePositionSummary;
    }

    public String getTargetPositionSummary() {
        return targetPositionSummary;
    }

    public String getCheckpointType() {
        return checkpointType;
    }

    public void prePersist() {
        this.checkpointRecordedTime = new Timestamp(System.currentTimeMillis());
    }

    public void preUpdate() {
        this.checkpointRecordedTime = new Timestamp(System.currentTimeMillis());
    }

    public Timestamp getCheckpointRecordedTime() {
        return checkpointRecordedTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
