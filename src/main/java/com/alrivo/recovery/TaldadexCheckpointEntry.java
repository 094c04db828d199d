package com.alrivo.recovery;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Entry for Taldadex Checkpoints
 * 
 */
public class TaldadexCheckpointEntry implements Serializable {

    /**
     * Public and mutable so the persistence layer can assign it; zero until persisted.
     */
    public int id = 0;

    protected final String appUuid;

    protected final String appUri;

    protected final long checkpointTimestamp;

    private final String properties;

    private final String description;

    /**
     * The no-arg constructor defaults this to 'q', while fromJson falls back to '?' when the field
     * is absent.
     */
    private final char format;

    private final String checkpoint;

    private Timestamp updated;

    /**
     * The no-arg constructor
     */
    private TaldadexCheckpointEntry() {
        appUuid = null;
        appUri = null;
        checkpointTimestamp = 0;
        properties = null;
        description = null;
        format = 'q';
        checkpoint = null;
    }

    /**
     * Constructs a new querable Checkpoint entry
     * 
     * @param appUuid
     * @param appUri
     * @param checkpointTimestamp
     * @param properties
     * @param description
     * @param format
     * @param checkpoint
     */
    public TaldadexCheckpointEntry(String appUuid, String appUri, long checkpointTimestamp, String properties, String description, char format, String checkpoint) {
        this.appUuid = appUuid;
        this.appUri = appUri;
        this.checkpointTimestamp = checkpointTimestamp;
        this.properties = properties;
        this.description = description;
        this.format = format;
        this.checkpoint = checkpoint;
    }

    /* Getters to access entity values */

    public String getAppUri() {
        return appUri;
    }

    public long getCheckpointTimestamp() {
        return checkpointTimestamp;
    }

    public String getProperties() {
        return properties;
    }

    public String getDescription() {
        return description;
    }

    public char getFormat() {
        return format;
    }

    public String getCheckpoint() {
        return checkpoint;
    }

    public void prePersist() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }

    public void preUpdate() {
        this.updated = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Builds a JSON formatted char-array representing this entry
     * 
     * @return the JSON characters
     */
    public char[] toJson() {
        // Values are concatenated without escaping, so quotes or backslashes inside properties,
        // description or checkpoint make the output invalid JSON; nulls print as the text null.
        String json = "{ \"appUuid\": \"" + appUuid + "\", \"appUri\": \"" + appUri + "\", \"checkpointTimestamp\": \"" + checkpointTimestamp + "\", \"properties\": \"" + properties
                + "\", \"description\": \"" + description + "\", \"format\": \"" + format + "\", \"checkpoint\": \"" + checkpoint + "\" }";
        // Returned as a char array so callers can clear the buffer after use.
        return json.toCharArray();
    }

    /**
     * Populates a new entry from a parsed JSON object
     * 
     * @param x the parsed JSON object
     * @return the new entry
     */
    public static TaldadexCheckpointEntry fromJson(ObjectNode x) {
        // Missing keys fall back to empty strings; a present key holding a non-text value yields
        // null from textValue.
        String appUuid = x.has("appUuid") ? x.get("appUuid").textValue() : "";
        String appUri = x.has("appUri") ? x.get("appUri").textValue() : "";
        // toJson writes the timestamp as a string, so accept textual as well as numeric values
        long checkpointTimestamp = x.has("checkpointTimestamp") ? x.get("checkpointTimestamp").asLong() : 0;
        String properties = x.has("properties") ? x.get("properties").textValue() : "";
        String description = x.has("description") ? x.get("description").textValue() : "";
        // Takes the first character; a present but empty string throws
        // StringIndexOutOfBoundsException.
        char format = x.has("format") ? x.get("format").textValue().charAt(0) : '?';
        String checkpoint = x.has("checkpoint") ? x.get("checkpoint").textValue() : "";
        TaldadexCheckpointEntry result = new TaldadexCheckpointEntry(appUuid, appUri, checkpointTimestamp, properties, description, format, checkpoint);
        return result;
    }
}
