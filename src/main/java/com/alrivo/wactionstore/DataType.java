package com.alrivo.wactionstore;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonschema.main.JsonSchema;
import com.alrivo.persistence.WactionStore;

import java.util.List;

/**
 * A data type is a structured set of {@link WAction}
 * within a {@link com.alrivo.wactionstore.WActionStore}.
 */
public interface DataType {

    /**
     * @return The store this data type is within
     */
    WActionStore getWActionStore();

    /**
     * Get the name of the data type
     * @return the name of the data type
     */
    String getName();

    /**
     * Gets the JsonNode which defines the schema of the data type.
     *
     * @return The JsonNode which defines the schema of the data type
     */
    JsonNode getSchemaJson();

    /**
     * Gets the schema of the data type.
     *
     * @return The schema of the data type
     */
    JsonSchema getDataSchema();

    /**
     * Verify the data type's configuration.
     * @return true if the data type is valid, false otherwise
     */
    boolean isValid();

    /**
     * Verify the WAction with the schema of the DataType
     * @param wAction The Waction to verify against
     * @return True if so false otherwise
     */
    boolean isValid(WAction wAction);

    /**
     * Queues a single {@link WAction} to be flushed into its persistence
     *
     * @param wAction The {@link WAction} to persist
     */
    void queue(WAction wAction);

    /**
     * @param wActions The {@link Iterable} of WActions to queue
     */
    void queue(Iterable<WAction> wActions);

    /**
     * @param wAction The WAction to insert into the datype
     * @return True if valid and inserted correctly
     */
    boolean insert(WAction wAction);

    /**
     * Update the WAction with given key and value for the data type.
     * @param uid The WAction
     * @param key The key to update
     * @param value The value for the key
     */
    void upsert(WAction uid, String key, String value);

    /**
     * For the given WAction List insert into the Datatype
     * @param wActions The List will WAction to insert
     * @param wActionStore The store
     * @return True if successfully inserted
     */
    boolean insert(List<WAction> wActions, WactionStore wActionStore);

    /**
     * Refresh the data type.
     */
    void refresh();

    /**
     * Flush the data type.
     */
    void flush();

}
