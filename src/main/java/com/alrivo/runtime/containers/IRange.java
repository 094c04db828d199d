package com.alrivo.runtime.containers;

import com.alrivo.runtime.RecordKey;

/**
 * The state of an enrichment component (a cache or window) as a processor reads it: lookups run
 * between beginTransaction and endTransaction.
 */
public interface IRange {

    void beginTransaction();

    void endTransaction();

    /**
     * @param indexId the index to look in, -1 for the key index
     * @return the events stored under the key
     */
    IBatch<WAEvent> lookup(int indexId, RecordKey key);

    /**
     * Every event the component holds, not only those under one key.
     */
    IBatch<WAEvent> all();
}
