/*
 * Serves as the abstract base for the storage side of a cache. Each instance obtains a
 * CachingProvider and its CacheManager in field initializers when it is created. Subclasses
 * implement setup through init, start and stop, transactions, lookups and size queries. The
 * helpers here only build snapshot cache names and report the cache info and latest snapshot id
 * held in fields.
 */
package com.alrivo.historicalcache;

import com.alrivo.cache.CacheManager;
import com.alrivo.cache.CachingProvider;
import com.alrivo.cache.ICache;
import com.alrivo.errorhandling.ExternalException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.proc.BaseProcess;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.RecordKey;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.containers.Batch;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.uuid.UUID;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.cache.Caching;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseCacheEntity implements Serializable {
    private static final long serialVersionUID = -4292733473369964046L;
    private static final Logger logger = LogManager.getLogger(BaseCacheEntity.class);

    public CacheInfo cacheLoad;
    /**
     * Maps each key to the list of WAEvent records held for it.
     */
    public ICache<Object, List<WAEvent>> currentCache;
    QueryManager qm = null;
    Channel output = null;
    List serversList;

    /**
     * Looks up the JCache provider through javax.cache Caching by the fully qualified name of
     * CachingProvider and casts it; if that provider cannot be loaded, creating the object fails.
     */
    CachingProvider provider = (CachingProvider) Caching.getCachingProvider(CachingProvider.class.getName());
    public CacheManager manager = (CacheManager) provider
            .getCacheManager();
    /**
     * Starts at 0 and is what getLatestSnapshotId returns.
     */
    public long latestSnapshotId = 0;
    String uniqueIdentifier = null;

    /**
     * The server argument is not kept; construction only runs the field initializers above.
     */
    public BaseCacheEntity(BaseServer srv) {
    }

    public abstract void init(Map<String, Object> wactionStoreProps, Map<String, Object> attributesData_Map, Map<String, Object> attributesKey_Map, Map<String, Object> attributesQuery_Map, BaseProcess proc, String cacheName, Channel c, BaseCache cache) throws Exception;

    public abstract void start(List<UUID> subscriptionTypeNames) throws Exception;

    public abstract void stop() throws Exception;

    public abstract void close() throws MetaDataRepositoryException, SQLException, ExternalException;

    public abstract long beginTransaction();

    public abstract void endTransaction(long snapshotId);

    public abstract Batch get(Long snapshotId);

    public abstract IBatch get(RecordKey key, String projections, Long snapshotId);

    public CacheInfo getCacheInfo() {
        return cacheLoad;
    }

    public String getCacheSnapshotName(String typenameStr, Long snapshotId){
        // A null snapshot id yields the bare type name; otherwise the id is appended after a
        // hyphen, so "orders" and 7 give "orders-7", and "orders" and null give "orders".
        return snapshotId==null?typenameStr:(typenameStr+"-"+snapshotId);
    }

    public long getLatestSnapshotId(){
        return latestSnapshotId;
    }

    public abstract Long getSize();

    public abstract Long getLocalSize();
}
