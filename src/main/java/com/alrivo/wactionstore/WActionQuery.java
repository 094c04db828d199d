package com.alrivo.wactionstore;

import com.fasterxml.jackson.databind.JsonNode;
import com.alrivo.waction.WactionQueryResult;
import com.alrivo.wactionstore.exceptions.CapabilityException;

/**
 * Represents a query against the data of a
 * {@link WActionStore}
 */
public interface WActionQuery {

    /**
     * @return The query as a JsonNode
     */
    JsonNode getQuery();

    /**
     * Get the {@link WActionStore} being used by the query
     * @param index The index of the WActionStore
     * @return The WActionStore instance
     */
    WActionStore getWActionStore(int index);

    /**
     * Execute the query against the underlying
     * {@link com.alrivo.wactionstore.WActionStore}s
     * @return A {@link WactionQueryResult} which represents the result of
     *         the query
     * @throws CapabilityException If the query needs a capability the store does not have
     */
    WactionQueryResult execute()
            throws CapabilityException;
}
