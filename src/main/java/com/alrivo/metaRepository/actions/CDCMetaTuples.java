/*
 * Immutable holder pairing a map of meta tuples, keyed by string, with a separately supplied total
 * entry count.
 */
package com.alrivo.metaRepository.actions;

import com.alrivo.runtime.meta.TupleInfo;

import java.util.Map;

public class CDCMetaTuples {
    private Map<String, TupleInfo.MetaTuple> tuples;
    /**
     * Stored as given; the constructor never checks it against the map's size.
     */
    private int totalNoOfEntries;

    public CDCMetaTuples(Map<String, TupleInfo.MetaTuple> tuples, int totalNoOfEntries) {
        this.tuples = tuples;
        this.totalNoOfEntries = totalNoOfEntries;
    }

    public Map<String, TupleInfo.MetaTuple> getTuples() {
        return tuples;
    }

    public int getTotalNoOfEntries() {
        return totalNoOfEntries;
    }
}
