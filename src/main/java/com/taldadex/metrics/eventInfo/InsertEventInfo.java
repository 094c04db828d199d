package com.taldadex.metrics.eventInfo;

/**
 * Sub class of OLTPEventInfo class 
 * Used for INSERT event type 
 */

public class InsertEventInfo extends OLTPEventInfo{
	 
}
