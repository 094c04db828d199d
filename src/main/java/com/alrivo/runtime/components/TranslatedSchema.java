package com.alrivo.runtime.components;

import com.alrivo.uuid.UUID;

/**
 * Result of matching an incoming event's fields against the expected type.
 */
public class TranslatedSchema
{
    /**
     * Indicates if the Event we're dealing with is an instance of the expected type.
     */
    public boolean instanceOfExpectedType;
    
    public UUID typeID;

    /**
     *  Index of All Matching Fields of source in target.
     */
    public int[] realFieldIndex;
}
