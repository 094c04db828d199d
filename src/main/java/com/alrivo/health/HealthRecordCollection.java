package com.alrivo.health;

import java.util.ArrayList;

/**
 * The health records one health query returns, in the order the query found them.
 */
public class HealthRecordCollection extends ArrayList<HealthRecord> {
    /**
     * Fixed, because ArrayList is Serializable and so is this subclass.
     */
    private static final long serialVersionUID = 6129514093847291552L;
}
