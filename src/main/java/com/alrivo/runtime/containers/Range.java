package com.alrivo.runtime.containers;

import com.alrivo.historicalcache.BaseCache;
import com.alrivo.runtime.RecordKey;

/**
 * The state of a cache as a processor reads it: its lookups between beginTransaction and
 * endTransaction see one transaction of the cache.
 */
public class Range implements IRange {

    private final BaseCache cache;
    /**
     * The field is volatile so that lookups on another thread see the id set by beginTransaction.
     * It is null outside a transaction.
     */
    private volatile Long transactionId;

    private Range(BaseCache cache) {
        this.cache = cache;
    }

    public static Range createRange(BaseCache cache) {
        return new Range(cache);
    }

    @Override
    public void beginTransaction() {
        transactionId = cache.beginTransaction();
    }

    @Override
    public void endTransaction() {
        // The id is read and cleared before the cache is told. A second endTransaction, or one
        // without a begin, therefore does nothing.
        Long id = transactionId;
        transactionId = null;
        if (id != null) {
            cache.endTransaction(id);
        }
    }

    /**
     * @param indexId -1 for the cache's key; a cache has no other index
     */
    @Override
    @SuppressWarnings("unchecked")
    public IBatch<WAEvent> lookup(int indexId, RecordKey key) {
        // Only the key index -1 is accepted. Any other id throws before the cache is read.
        if (indexId != -1) {
            throw new IllegalArgumentException("Cache " + cache.getCacheName() + " has no index " + indexId);
        }
        // Outside a transaction this passes a null id to the cache.
        return cache.get(key, transactionId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public IBatch<WAEvent> all() {
        return cache.get(transactionId);
    }
}
