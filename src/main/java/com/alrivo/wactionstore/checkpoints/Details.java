/*
 * Groups a fixed timestamp, a position that starts empty, and a WAction counter that starts at
 * zero.
 */
package com.alrivo.wactionstore.checkpoints;

import com.alrivo.recovery.MultiMutableStemma;

import java.util.HashMap;

final class Details {
    public final long timestamp;
    public final MultiMutableStemma position
            = new MultiMutableStemma(new HashMap());
    /**
     * Only field that can be reassigned after construction.
     */
    public long wActions;

    Details(long timestamp) {
        this.timestamp = timestamp;
        wActions = 0;
    }

}
