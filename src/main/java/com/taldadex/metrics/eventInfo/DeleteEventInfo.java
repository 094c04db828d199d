package com.taldadex.metrics.eventInfo;

/**
 * Sub class of OLTPEventInfo class 
 * Used for DELETE event type 
 */
public class DeleteEventInfo extends OLTPEventInfo{
}
