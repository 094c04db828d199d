package com.taldadex.metrics.eventInfo;

/**
 * Sub class of OLTPEventInfo class 
 * Used for UPDATE event type 
 */
public class UpdateEventInfo extends OLTPEventInfo{
 	
}
