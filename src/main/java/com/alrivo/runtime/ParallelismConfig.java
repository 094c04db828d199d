/*
 * Immutable pair of a parallelism key name and a factor, set once in the constructor and read
 * through its two getters.
 */
package com.alrivo.runtime;

public class ParallelismConfig {
    final String parallelismKey;
    final int parallelismFactor;

    public ParallelismConfig(String parallelismKey, int parallelismFactor) {
        this.parallelismKey = parallelismKey;
        this.parallelismFactor = parallelismFactor;
    }

    public String getParallelismKey() {
        return parallelismKey;
    }

    public int getParallelismFactor() {
        return parallelismFactor;
    }
}
