package com.alrivo.cache;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lookup counters of a cache: hits and misses of every lookup, and those answered by the cache's
 * backing store rather than by records held in this node.
 */
public class CacheStats implements Serializable {

	private static final long serialVersionUID = -1840466301547129410L;

	/**
	 * Atomic, so lookups on several threads lose no counts. hits and misses are read only through
	 * toString.
	 */
	private final AtomicLong hits = new AtomicLong();
	private final AtomicLong misses = new AtomicLong();
	private final AtomicLong remoteHits = new AtomicLong();
	private final AtomicLong remoteMisses = new AtomicLong();

	public Long getRemoteHits() {
		return remoteHits.get();
	}

	public Long getRemoteMisses() {
		return remoteMisses.get();
	}

	public void incrementHits() {
		hits.incrementAndGet();
	}

	public void incrementMisses() {
		misses.incrementAndGet();
	}

	public void incrementRemoteHits() {
		remoteHits.incrementAndGet();
	}

	public void incrementRemoteMisses() {
		remoteMisses.incrementAndGet();
	}

	@Override
	public String toString() {
		return "hits=" + hits + " misses=" + misses + " remoteHits=" + remoteHits + " remoteMisses=" + remoteMisses;
	}
}
