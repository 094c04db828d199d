/*
 * Directed adjacency map from a UUID to the UUIDs it leads to. get creates and stores an empty
 * LinkedList for any unseen non-null key, so putEdge can append directly, and repeated edges are
 * kept.
 */
package com.alrivo.runtime.meta;

import com.alrivo.uuid.UUID;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class Graph extends HashMap<UUID, Collection<UUID>> {

    @Override
    public Collection<UUID> get(Object key) {
        if (key == null)
            return null;
        synchronized (key) {
            if (key == null)
                return null;

            if (super.get(key) == null)
                super.put((UUID) key, new LinkedList<>());

            return super.get(key);
        }
    }

    public void putEdge(UUID from, UUID to) {
        get(from).add(to);
    }
}
