/*
 * Indexes cache managers by class loader and then by URI. A manager is created on the first
 * lookup, and replaced when the stored one is closed. A null URI, class loader or properties falls
 * back to the defaults. Each manager calls release when it closes, which removes it from the
 * index; the close methods close managers, and each manager closes its caches.
 */
package com.alrivo.cache;

import java.net.URI;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.cache.configuration.OptionalFeature;

/**
 * The platform's JCache provider, found by javax.cache.Caching through its class name. It keeps one
 * cache manager per class loader and URI.
 */
public class CachingProvider implements javax.cache.spi.CachingProvider {

	/**
	 * Used whenever a caller passes a null URI.
	 */
	private static final URI DEFAULT_URI = URI.create("taldadex:default");

	private final Map<ClassLoader, Map<URI, CacheManager>> managers = new ConcurrentHashMap<ClassLoader, Map<URI, CacheManager>>();

	public CachingProvider() {
	}

	@Override
	public synchronized CacheManager getCacheManager(URI uri, ClassLoader classLoader, Properties properties) {
		URI u = uri == null ? getDefaultURI() : uri;
		ClassLoader cl = classLoader == null ? getDefaultClassLoader() : classLoader;
		Map<URI, CacheManager> byUri = managers.computeIfAbsent(cl, k -> new ConcurrentHashMap<URI, CacheManager>());
		CacheManager manager = byUri.get(u);
		// A closed manager still in the map is replaced with a new, empty manager for the same
		// pair.
		if (manager == null || manager.isClosed()) {
			// Properties count only when the manager is made; a later call with other properties
			// for the same pair gets the existing manager with its first properties.
			manager = new CacheManager(this, u, cl, properties == null ? getDefaultProperties() : properties);
			byUri.put(u, manager);
		}
		return manager;
	}

	@Override
	public ClassLoader getDefaultClassLoader() {
		return getClass().getClassLoader();
	}

	@Override
	public URI getDefaultURI() {
		return DEFAULT_URI;
	}

	@Override
	public Properties getDefaultProperties() {
		return new Properties();
	}

	@Override
	public CacheManager getCacheManager(URI uri, ClassLoader classLoader) {
		return getCacheManager(uri, classLoader, null);
	}

	@Override
	public CacheManager getCacheManager() {
		return getCacheManager(null, null, null);
	}

	synchronized void release(CacheManager manager) {
		Map<URI, CacheManager> byUri = managers.get(manager.getClassLoader());
		if (byUri != null) {
			// The two-argument remove drops the entry only while it still holds this manager, so
			// releasing an old manager cannot remove its replacement.
			byUri.remove(manager.getURI(), manager);
		}
	}

	@Override
	public void close() {
		for (Map<URI, CacheManager> byUri : managers.values()) {
			// Each close calls release, which removes from the inner map during this loop; the
			// weakly consistent ConcurrentHashMap iterators allow that.
			for (CacheManager m : byUri.values()) {
				m.close();
			}
		}
		managers.clear();
	}

	@Override
	public void close(ClassLoader classLoader) {
		// The class loader's map is taken out first, so the managers' own release calls find no
		// map and do nothing.
		Map<URI, CacheManager> byUri = managers.remove(classLoader == null ? getDefaultClassLoader() : classLoader);
		if (byUri != null) {
			for (CacheManager m : byUri.values()) {
				m.close();
			}
		}
	}

	@Override
	public void close(URI uri, ClassLoader classLoader) {
		Map<URI, CacheManager> byUri = managers.get(classLoader == null ? getDefaultClassLoader() : classLoader);
		if (byUri != null) {
			CacheManager m = byUri.get(uri == null ? getDefaultURI() : uri);
			if (m != null) {
				m.close();
			}
		}
	}

	@Override
	public boolean isSupported(OptionalFeature optionalFeature) {
		// No optional JCache feature is supported.
		return false;
	}
}
