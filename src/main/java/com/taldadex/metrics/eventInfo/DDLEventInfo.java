package com.taldadex.metrics.eventInfo;

/**
 * Sub class of OLTPEventInfo class 
 * Used for DDL event type 
 */
public class DDLEventInfo extends OLTPEventInfo{
}
