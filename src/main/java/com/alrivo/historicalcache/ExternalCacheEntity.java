/*
 * Answers cache lookups by querying an external database through a JDBC query executor on each
 * request, instead of holding preloaded data. init must run first, because it builds the cache
 * info, the executor, the query manager and the per-CQ buffer that every other method uses. The
 * single-key get runs one query per key. The buffered get fetches rows for a whole list of keys at
 * once, keeps them per CQ, and answers later calls that pass an empty key list from that buffer.
 * The full-scan get returns a lazy batch that streams rows, and all lookups record hits and misses
 * on currentCache's stats.
 */
package com.alrivo.historicalcache;

import com.alrivo.cache.CacheConfiguration;
import com.alrivo.cache.ICache;
import com.alrivo.common.errors.CacheError;
import com.alrivo.errorhandling.ExternalException;
import com.alrivo.errorhandling.ExternalRuntimeException;
import com.alrivo.errorhandling.InternalException;
import com.alrivo.exception.CacheException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.proc.BaseProcess;
import com.alrivo.proc.BaseProcessUtility;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.CacheKey;
import com.alrivo.runtime.JDBCQueryExecutor;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.RecordKey;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.containers.Batch;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.uuid.UUID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import javax.cache.configuration.MutableConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalCacheEntity extends BaseCacheEntity {

	private static final Logger logger = LogManager.getLogger(ExternalCacheEntity.class);
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Starts at 1100, so the first beginTransaction returns 1101; ids only increase, and
	 * endTransaction does nothing with them.
	 */
	private AtomicLong transactionIdCounter = new AtomicLong(1100);
	private JDBCQueryExecutor queryExecutor;
	private boolean skipInvalid;
	private ExternalCacheInMemoryStorage cache;
	/**
	 * Fallback chunk size for the buffered get when the database's list-size error gives no
	 * readable number.
	 */
	private final int DEFAULT_KEYLIST_SIZE_LIMIT = 1000;

	public ExternalCacheEntity(BaseServer srv) {
		super(srv);
	}

	@Override
	public void init(Map<String, Object> reader_properties, Map<String, Object> parser_properties, Map<String, Object> query_properties,
			Map<String, Object> external_properties, BaseProcess bp, String name, Channel output, BaseCache cacheObj) throws Exception {

		cacheLoad = new CacheInfo(name, bp, reader_properties, parser_properties, query_properties, external_properties, output, cacheObj);
		uniqueIdentifier = cacheLoad.cacheObj.getMetaInfo().getUuid().getUUIDString();
		// The UUID must be in the reader properties before they are handed to the
		// JDBCQueryExecutor below.
		reader_properties.put("UUID", cacheLoad.cacheObj.getMetaInfo().getUuid());
		Boolean skipInvalidProp = (Boolean) query_properties.get("skipinvalid");
		// Defaults to false when the property is absent; when true, rows whose length differs from
		// the storage type's field count are not rejected and go straight to the extractor.
		skipInvalid = (skipInvalidProp == null) ? false: skipInvalidProp;
		currentCache = createNewCache();
		this.output = cacheLoad.getOutputChannel();
		// Must come before the executor is built, so it sees resolved values instead of variable
		// references.
		BaseProcessUtility.replacePropertyVariableOrEnvVariable(reader_properties);
		queryExecutor = new JDBCQueryExecutor(reader_properties, query_properties, true);
		queryExecutor.init();
		qm = new QueryManager(cacheLoad, this);
		qm.updateSnapshotIdForNode(Server.getServer().getServerID(), latestSnapshotId);
		cache = new ExternalCacheInMemoryStorage();
	}

	@Override
	public IBatch get(RecordKey key, String keyField, Long transactionId) {
		// A null key returns an empty batch without touching the hit or miss counters.
		if (key.isNull()) {
			return Batch.emptyBatch();
		}

		List<WAEvent> val;
		try {
			List<Object[]> data = queryExecutor.getDataByKey(key, keyField);
			val = new ArrayList<WAEvent>();
			for (Object[] o : data) {
				// Only the value half of the converted pair becomes the event; the key half is
				// dropped here.
				val.add(new WAEvent((convertDataToCacheStorageType(o, keyField).second)));
			}
			
			// val is never null at this point, so this branch fires on an empty result and counts
			// it as a miss.
			if (val == null || val.size() == 0) {
				currentCache.getStats().incrementMisses();
				currentCache.getStats().incrementRemoteMisses();
				return Batch.emptyBatch();
			}
		} catch (Exception e) {
			String errorString = "External Cache: " + qm.cacheName + " Error getting Cache data: " + e.getMessage();
			logger.error(errorString);
			e.printStackTrace();

			currentCache.getStats().incrementMisses();
			currentCache.getStats().incrementRemoteMisses();
			CacheException ce = new CacheException(errorString);
			// Errors raised by the query and by row conversion are both caught here, counted as a
			// miss and rethrown as CACHE_QUERY_FAILED, so a conversion error reaches the caller
			// under that code.
			throw new ExternalRuntimeException(CacheError.CACHE_QUERY_FAILED, null, ce, qm.cacheName, EntityType.EXTERNALCACHE.name(), new String[] { "Check the ConnectionURL, Username and Password, make sure the database is connected" });
		}
		currentCache.getStats().incrementHits();
		currentCache.getStats().incrementRemoteHits();
		return Batch.asBatch(val);
	}
	
	/**
	 * With a non-empty bufferKeys, refreshes the CQ's buffer from one query over all those keys
	 * and returns the rows matching key; with an empty list, it only reads the buffer. Because
	 * each put stores a one-event list, a key with several rows keeps only its last row in the
	 * buffer, while val gathers all of them.
	 */
	public IBatch get(RecordKey key, String keyField, List<RecordKey> bufferKeys, String cqFullName, Long transactionId) {
		if (key.isNull()) {
			return Batch.emptyBatch();
		}
		
		boolean fetchData = true;
		List<List<RecordKey>> keyLists = new ArrayList<>();
		// Holds one list with every buffer key at first; it is rebuilt into chunks only after the
		// database rejects the list size.
		keyLists.add(bufferKeys);		
		List<WAEvent> val = null;
		while(fetchData) {
			try {
				// Reset at the start of each attempt, so the loop repeats only when the size-limit
				// branch sets it again.
				fetchData = false;
				if (bufferKeys.size() > 0) {
					// Dropping the CQ's old buffer first means keys from an earlier batch can't
					// answer lookups for this one.
					cache.clear(cqFullName);
					List<Object[]> data = queryExecutor.getDataByKeyList(keyField, keyLists);
					val = new ArrayList<>();
					for (Object[] o : data) {
						Pair pair = convertDataToCacheStorageType(o, keyField);
						RecordKey cacheKey = new CacheKey(pair.first); 
						List<WAEvent> cacheVal = new ArrayList<>();
						cacheVal.add(new WAEvent(pair.second));
						cache.put(cqFullName, cacheKey, cacheVal);
						
						// Rows for other keys only fill the buffer, for later calls with an empty
						// key list.
						if (cacheKey.equals(key)) {
							val.addAll(cacheVal);
						}
					}
				} else {
					// Returns null when no buffered call has filled this CQ or the key wasn't
					// fetched, which counts as a miss below.
					val = cache.get(cqFullName, key);
				}
			} catch (Exception e) {
				
				// Treats the database's list-size error as recoverable: the last
				// whitespace-separated word of the message is read as the limit, so a message
				// ending "is 1000" gives 1000, and a non-numeric last word gives the default.
				if(e.getMessage().contains("maximum number of expressions in a list is")) {
					int keyListSizeLimit;
					//extract sizeLimit from exception
					String[] words = e.getMessage().split("\\s+");
					try {
						keyListSizeLimit = Integer.valueOf(words[words.length-1]);
					}catch (Exception ex) {
						//if unable to read the size limit enforced by database, then setting it to default value.
						keyListSizeLimit = DEFAULT_KEYLIST_SIZE_LIMIT;
					}
					//clear and splitting into sublists
					keyLists.clear();
					// Splits the keys into consecutive chunks of at most the limit: 2500 keys with
					// a limit of 1000 give lists of 1000, 1000 and 500, all sent on the retry.
					int size = bufferKeys.size();
					int count = 0;
					while(count < size) {
						List<RecordKey> keyList = new ArrayList<>();
						for(int i = 0;i < keyListSizeLimit && count < size; i++,count++ ) {
							keyList.add(bufferKeys.get(count));
						}
						keyLists.add(keyList);
					}
					fetchData = true;
					// Retries the whole fetch, which clears the CQ buffer again before querying
					// the chunks.
					continue;
				}				
				
				// qm is null after close, so the error is reported under the name "unknown".
				String qmCacheName = "unknown";
				String errorString;
				if (qm == null) {
					errorString = "External Cache: Error getting Cache data: " + e.getMessage();
				} else {
					errorString = "External Cache: " + qm.cacheName + " Error getting Cache data: " + e.getMessage();
					qmCacheName = qm.cacheName;
				}
				logger.error(errorString);
				e.printStackTrace();

				currentCache.getStats().incrementMisses();
				currentCache.getStats().incrementRemoteMisses();
				CacheException ce = new CacheException(errorString);
				throw new ExternalRuntimeException(CacheError.CACHE_QUERY_FAILED, null, ce, qmCacheName,
						EntityType.EXTERNALCACHE.name(),
						new String[] { "Check the ConnectionURL, Username and Password, make sure the database is connected" });
			}
		}
		if (val == null || val.size() == 0) {
			currentCache.getStats().incrementMisses();
			currentCache.getStats().incrementRemoteMisses();
			return Batch.emptyBatch();
		}	
		currentCache.getStats().incrementHits();
		currentCache.getStats().incrementRemoteHits();
		return Batch.asBatch(val);
	}


	@Override
	public Batch get(Long transactionId) {
		// The lock covers only building the batch; the query runs later, each time iterator() is
		// called, so each iterator opens its own result set.
		lock.lock();
		Batch b;
		try {
			b = new Batch() {

				@Override
				public Iterator<WAEvent> iterator() {
					try {
						return new Iterator<WAEvent>() {
							// The result set is opened when the iterator is built; its resources
							// are released when hasNext returns false or next fails, so an
							// iteration the caller leaves unfinished keeps them open.
							Map<String, Object> resources = queryExecutor.executeAndGetResources(null, null, null);
							ResultSet rs = (ResultSet) resources.get("results");

							@Override
							public boolean hasNext() {
								boolean hasNext;
								try {
									// A missing result set reads as zero rows.
									if (rs == null)
										return false;
									hasNext = rs.next();
								} catch (java.sql.SQLException e) {
									logger.debug("Exception calling next(). Error code: {} Message: {}", e.getErrorCode(), e.getMessage());
									hasNext = false;
								}
								if (hasNext==false) {
									// Exhaustion is the point where the result set's resources are
									// released.
									queryExecutor.close(resources);
								}
								return hasNext;
							}

							@Override
							public WAEvent next() {
								try {
									if (rs == null)
										return null;
									// The row's column values are the first payload element; a
									// null key field is passed because a scan has no lookup key.
									Object data[] = (Object[]) queryExecutor.getCurrentEvent(null, rs).getPayload()[0];
									WAEvent res = new WAEvent(convertDataToCacheStorageType(data, null).second);
									// Each row read counts as a hit; misses are counted only on
									// failure.
									currentCache.getStats().incrementHits();
									currentCache.getStats().incrementRemoteHits();
									return res;
								} catch (java.sql.SQLException e) {
									logger.error("Failed to get the next event. Error code: " + e.getErrorCode() + " Message: " + e.getMessage());
									queryExecutor.close(resources);
									currentCache.getStats().incrementMisses();
									currentCache.getStats().incrementRemoteMisses();
									CacheException ce = new CacheException(e);
									throw new ExternalRuntimeException(CacheError.CACHE_QUERY_FAILED, null, ce, qm.cacheName, EntityType.EXTERNALCACHE.name(), new String[] { "Check the ConnectionURL, Username and Password, make sure the database is connected" });
								} catch (Exception e) {
									logger.error("Failed to get the next event. Message: " + e.getMessage());
									queryExecutor.close(resources);
									currentCache.getStats().incrementMisses();
									currentCache.getStats().incrementRemoteMisses();
									CacheException ce = new CacheException(e);
									throw new ExternalRuntimeException(CacheError.CACHE_QUERY_FAILED, null, ce, qm.cacheName, EntityType.EXTERNALCACHE.name(), new String[] { "Check the ConnectionURL, Username and Password, make sure the database is connected" });
								}
							}
						};
					} catch (Exception e) {
						// Reached when running the query in the iterator's field initializers
						// fails.
						String errorString = "External Cache: " + qm.cacheName + " Error getting Cache data: " + e.getMessage();
						logger.error(errorString);
						CacheException ce = new CacheException(errorString);
						throw new ExternalRuntimeException(CacheError.CACHE_QUERY_FAILED, null, ce, qm.cacheName, EntityType.EXTERNALCACHE.name(), new String[] { "Check the ConnectionURL, Username and Password, make sure the database is connected" });
					}
				}

				@Override
				public int size() {
					if (logger.isDebugEnabled())
						logger.debug("External Cache won't execute a count(*) query, will show 0 in cache size.");
					// Reports 0 whatever the row count, so callers can't use size to decide
					// emptiness.
					return 0;
				}
			};
		} finally {
			lock.unlock();
		}
		return b;
	}

	@SuppressWarnings("unchecked")
	private ICache createNewCache() throws Exception {
		int numReplicas = 1;
		// One replica with a simple partition manager; storing by reference and disabling JCache
		// statistics leave hit and miss counting to getStats.
		MutableConfiguration<Object, List<WAEvent>> configuration = new CacheConfiguration<Object, List<WAEvent>>(numReplicas, cacheLoad.getExternalProps(), CacheConfiguration.PartitionManagerType.SIMPLE);

		configuration.setStoreByValue(false);
		configuration.setStatisticsEnabled(false);

		ICache newCache = (ICache) manager.createCache(cacheLoad.getCacheName(), configuration);
		// The snapshot is started only when start has already set serversList.
		if (this.serversList != null)
			manager.startCache(getCacheSnapshotName(cacheLoad.getCacheName(), null), serversList);
		return newCache;
	}

	private Pair convertDataToCacheStorageType(Object[] o, String keyField) throws InternalException, ExternalException {
		assert (o == null || o.length > 0);

		// A null row returns null instead of a pair; the assert runs only with assertions enabled.
		if (o == null)
			return null;

		// The extractor is built lazily on the first conversion from that call's keyField and
		// reused by every later call.
		if (qm.extractor == null) {
			try {
				qm.createCacheRecordExtractor(keyField);
			} catch (Exception e) {
				logger.error("Cache Record Extractor failed " + e.getMessage(), e);
				throw e;
			}
		}
		
		// Rejects rows whose column count differs from the storage type's field count, unless
		// skipInvalid is set.
		if (o.length != ((BaseCache) qm.cacheObj).KVStorageType.fields.size() && !skipInvalid) {
			String message = "Expecting record of field length: " + ((BaseCache) qm.cacheObj).KVStorageType.fields.size() + " Found: " + o.length;
			throw new ExternalRuntimeException(CacheError.INVALID_RECORD_LENGTH, message, null, qm.cacheName, EntityType.EXTERNALCACHE.name(), new String[] { "Check if the cache type was correctly defined" });
		}

		try {
			Pair pair = qm.extractor.convertToObject(o);
			return pair;
		} catch (Exception e) {
			
			// Any extractor failure becomes FIELD_CONVERSION_FAILURE, keeping the cause.
			throw new ExternalRuntimeException(CacheError.FIELD_CONVERSION_FAILURE, "Converting field failed", e, qm.cacheName, EntityType.EXTERNALCACHE.name(), new String[] { "Check if the cache type was correctly defined" });
		}
	}

	@Override
	public void stop() throws Exception {
		if (logger.isDebugEnabled())
			logger.debug("Stopping External Cache " + cacheLoad.getCacheName());

		if (cacheLoad != null){
			cacheLoad.stop();
		}
		
		// Cleared so a later createNewCache won't start the snapshot on the previous servers.
		this.serversList = null;

		if(serversList != null){
			serversList = null;
		}
	}

	@Override
	public void start(List<UUID> servers) throws Exception {
		if (logger.isDebugEnabled())
			logger.debug("Starting External Cache " + cacheLoad.getCacheName());

		this.serversList = servers;
		// No populate or refresh happens, since every lookup goes to the database.
		cacheLoad.start(servers);
		if (logger.isDebugEnabled())
			logger.debug("External Cache - skip populate and refresh operations while starting cache.");
	}

	@Override
	public long beginTransaction() {
		return transactionIdCounter.incrementAndGet();
	}

	@Override
	public void endTransaction(long transactionId) {
	}

	@Override
	public void close() throws MetaDataRepositoryException, SQLException, ExternalException{
		// Each released field except queryExecutor is nulled, so a second close skips those steps.
		if (cacheLoad != null){
			cacheLoad.close();
			cacheLoad = null;
		}
		
		if(queryExecutor != null) {
			queryExecutor.closeConnectionPool();
		}
		
		if (qm != null) {
			qm.close();
			qm = null;
		}		
		
		if(cache != null) {
			cache.clearAll();
			cache = null;
		}
		currentCache = null;
	}

	@Override
	public Long getSize() {
		if (logger.isDebugEnabled())
			logger.debug("External Cache won't execute a count(*) query, will show 0 in cache size.");
		// Always 0, because no count query is run against the database.
		return 0l;
	}

	@Override
	public Long getLocalSize() {
		return null;
	}
}
