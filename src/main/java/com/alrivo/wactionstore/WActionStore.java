package com.alrivo.wactionstore;

import com.fasterxml.jackson.databind.JsonNode;
import com.alrivo.persistence.WactionStore;

import java.util.Iterator;
import java.util.Map;

/**
 * A WActionStore keeps structured data grouped into {@link DataType}s.
 */
public interface WActionStore {

    /**
     * @return The WactionStoreManager of this WactionStore
     *
     */
    WActionStoreManager getManager();

    /**
     * @return The name of this WActionStore
     */
    String getName();

    /**
     * The properties used during configuration of this WactionStore
     *
     * @return Properties of the WactionStore
     */
    Map<String, Object> getProperties();

    /**
     * List the names of all the {@link DataType} within this store.
     *
     * @return The data type names.
     */
    Iterator<String> getNames();

    /**
     * Retrieve a data type with the given properties.
     *
     * @param name The name of the data type
     * @param properties The configuration of the data type
     * @return The DataType with the properties given
     */
    DataType get(String name, Map<String, Object> properties);

    /**
     * Deletes a DataType.
     *
     * @param name the name of the data type.
     * @return True if it was deleted successfully else false.
     */
    boolean remove(String name);

    /**
     * Creates a DataType based on spec.
     *
     * @param name the name of the DataType.
     * @param spec the JsonNode which contains the configuration for DataType creation.
     * @return The new DataType.
     */
    DataType createDataType(String name, JsonNode spec);

    /**
     * Set the data type to the given Json.
     *
     * @param name the name of the data type
     * @param jsonNode the jsonnode
     * @param wactionStore the Wactionstore to set to
     * @return the DataType that got set.
     */
    DataType setDataType(String name, JsonNode jsonNode, WactionStore wactionStore);

    /**
     * Refresh the data of the store.
     */
    void refresh();

    /**
     * Flush the store.
     */
    void flush();

    /**
     * Returns the number of WActions held by this store. The count is a long, so it is not capped
     * at the range of an int.
     */
    long getWActionCount();
}
