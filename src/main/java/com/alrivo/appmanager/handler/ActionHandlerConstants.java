/*
 * Shared constants: a data validation channel name and key, and a ring buffer size of ten.
 */
package com.alrivo.appmanager.handler;

public class ActionHandlerConstants {

    public static final String DATA_VALIDATION_CHANNEL = "#datavalidation";
    public static final String DATA_VALIDATION = "data_validation";
    public static final int RING_BUFFER_SIZE = 10;
    
}
