/*
 * Keeps rows fetched by ExternalCacheEntity's buffered get, grouped by CQ full name and then by
 * record key. The entity clears a CQ's map and refills it for each batch of keys, and answers
 * calls that pass an empty key list with get. Both levels are concurrent maps, so one CQ's buffer
 * can be read and written from several threads.
 */
package com.alrivo.historicalcache;

import com.alrivo.runtime.RecordKey;
import com.alrivo.runtime.containers.WAEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalCacheInMemoryStorage {
	
	private static final Logger logger = LogManager.getLogger(ExternalCacheInMemoryStorage.class);
	//CQ full name to cache
	private Map<String, Map<RecordKey, List<WAEvent>>> cache;
	public ExternalCacheInMemoryStorage() {
		cache =  new ConcurrentHashMap<>();
	}
	
	public void put(String cqFullName, RecordKey cacheKey, List<WAEvent> cacheVal){
		// Atomic: writers that both find no map share the one that computeIfAbsent creates,
		// so no entries are dropped.
		Map<RecordKey, List<WAEvent>> cacheForCQ = cache.computeIfAbsent(cqFullName, k -> new ConcurrentHashMap<>() );
		cacheForCQ.put(cacheKey, cacheVal);
	}
	
	public void clear(String cqFullName) {
		// Removes the CQ's whole map, so get returns null for every key until the next put.
		cache.remove(cqFullName);
		if (logger.isDebugEnabled())
			logger.debug("External Cache: Cleaned in-memory buffer of CQ " + cqFullName + ".");
	}
	
	public List<WAEvent> get(String cqFullName, RecordKey key) {
		Map<RecordKey, List<WAEvent>> cacheForCQ = cache.get(cqFullName);
		// Returns null both for an unknown CQ and for a key that isn't buffered.
		if(cacheForCQ == null) {
			return null;
		}
		return cacheForCQ.get(key);		
	}
	
	public void clearAll() {
		cache.clear();
		if (logger.isDebugEnabled())
			logger.debug("External Cache: Cleaned all in-memory buffer.");
	}
}
