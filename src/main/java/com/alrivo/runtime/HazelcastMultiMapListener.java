/*
 * Declares no members; it only extends Hazelcast's generic EntryListener.
 */
package com.alrivo.runtime;

import com.hazelcast.core.EntryListener;

public interface HazelcastMultiMapListener<K ,V> extends EntryListener<K,V> {
}
