/*
 * Jackson binding target for one table's saved counts, each field bound to the JSON key that
 * Metrics uses for that count. A field stays null when its key is absent, and each getter turns
 * null into 0, so restoring from partial JSON zeroes the missing counters.
 */
package com.alrivo.proc.monitor.objects;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TableInfo
{
    /**
     * Boxed Long, so an absent key is seen as null rather than 0.
     */
    @JsonProperty(value = Metrics.NO_OF_DELETE)
    private Long noOfDeletes ;

    @JsonProperty(value = Metrics.NO_OF_DDL)
    private Long noOfDDLs ;

    @JsonProperty(value = Metrics.NO_OF_PKUPDATES)
    private Long noOfPKUpdates ;

    @JsonProperty(value =Metrics.NO_OF_UPDATE )
    private Long noOfUpdates;

    @JsonProperty(value = Metrics.NO_OF_INSERT)
    private Long noOfInserts;

    @JsonProperty(value = Metrics.NO_OF_SELECTS)
    private Long noOfSelects;

    public long getNoOfDeletes()
    {
    	if(noOfDeletes == null)
    		return 0L;
    	else
    		return noOfDeletes;
    }

    public long getNoOfDDLs()
    {
    	if(noOfDDLs == null)
    		return 0L;
    	else
    		return noOfDDLs;    	
    }

    public long getNoOfPKUpdates()
    {
    	if(noOfPKUpdates == null)
    		return 0L;
    	else
    		return noOfPKUpdates;    	
    }

    public long getNoOfUpdates()
    {
    	if(noOfUpdates == null)
    		return 0L;
    	else
    		return noOfUpdates;
    }

    public long getNoOfInserts()
    {
    	if(noOfInserts == null)
    		return 0L;
    	else
    		return noOfInserts;
    }

    public long getNoOfSelects()
    {
    	if(noOfSelects == null)
    		return 0L;
    	else
    		return noOfSelects;    		
    }
}
