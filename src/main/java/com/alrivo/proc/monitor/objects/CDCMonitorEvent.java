/*
 * Accumulates the monitor state for one handler: global operation counts, a per-table map of
 * Metrics, read lag, and the last event and observed positions kept as strings. Table counts can
 * be seeded from a JSON string and are rendered back as pretty-printed JSON for publishing.
 */
package com.alrivo.proc.monitor.objects;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.alrivo.recovery.SourcePosition;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class CDCMonitorEvent
{
    private static final Logger logger = LogManager.getLogger(CDCMonitorEvent.class);
    
	/**
	 * An empty string stands for "nothing observed yet"; the handler skips publishing while it is
	 * empty.
	 */
	private String lastObservedPosition = ""; 
	
    private SourcePosition lastEventPosition = null;
    
    private long  readLag = 0;
    
    private Metrics metrics;
    
    /**
     * Keyed by the exact table name from metadata, so names differing only in case are counted
     * separately.
     */
    private HashMap<String, Metrics> tableMetrics = new HashMap<String, Metrics>();
                            
    /**
     * Reused across calls; each call overwrites a table's entry with fresh counts, and entries are
     * never removed.
     */
    private JSONObject  tableMetricsObject = new JSONObject();
    
    public CDCMonitorEvent()
    {
        this.metrics = new Metrics();
    }

    public String getLastEventPosition()
    {
    	// Null before the first position is recorded, so "" is returned instead.
    	if(lastEventPosition == null)
    		return "";
        return lastEventPosition.toString();
    }

    public void setLastEventPosition(SourcePosition lastcheckpoint)
    {
        this.lastEventPosition = lastcheckpoint;
    }
    
    public String getLastObservedPosition()
    {
        return lastObservedPosition;
    }

    public void setLastObservedPosition(SourcePosition lastObservedPosition)
    {
        // Keeps the readable text taken at call time, not the position object.
        this.lastObservedPosition = lastObservedPosition.toHumanReadableString();
    }    

    public long getNoOfSelects()
    {
    	return this.metrics.getSelectCount();    	
    }

    public void increment(String operationName)
    {
    	this.metrics.updateCount(operationName);
    }

    public long getReadLag()
    {
        return readLag;
    }

    public void setReadLag(long readLag)
    {
        this.readLag = readLag;
    }

    public JSONObject getCDCMetrics()
    {
        return this.metrics.getJSON();
    }
    
    public Map<String, Metrics> getTableMetrics()
	{
		// A read-only view over the live map, so it reflects later updates.
		return Collections.unmodifiableMap(this.tableMetrics);
	}

	public void updateTableMetrics(String tableName, String operationName)
	{
		Metrics table = this.tableMetrics.get(tableName);
		if (table == null)
		{
			table = new Metrics();
			this.tableMetrics.put(tableName, table);
		}
		
		table.updateCount(operationName);
	}
	
	/**
	 * Copies each table's current counts into the shared object, then round-trips it through
	 * Jackson to pretty-print; a failure logs and returns "".
	 */
	public String getAllTableMetrics(ObjectMapper mapper)
	{		
		for (Map.Entry<String, Metrics> entry : this.tableMetrics.entrySet())
		{
			try
			{
				tableMetricsObject.put(entry.getKey(), entry.getValue().getJSON());
			}
			catch (JSONException e)
			{
				String msg  = "Exception while converting metrics object to JSON ";
				logger.warn(msg, e);
			}
		}
		
		String data = null;	
		try
		{
			Object json = mapper.readValue(tableMetricsObject.toString(), Object.class);
			data = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
		}
		catch (IOException e)
		{
			String msg  = "Exception while converting metrics object to JSON ";
			logger.warn(msg, e);
			return "";
		}
		return data;
	}
	
	/**
	 * Expects a JSON object of table name to TableInfo and merges it, creating Metrics for unseen
	 * tables. Malformed JSON fails before the loop, so no table is changed.
	 */
	public void restoreTableInfo(ObjectMapper mapper, String tableInfo) 
	{
		try
		{
			TypeFactory typeFactory = mapper.getTypeFactory();
			MapType tableInfoMapType = typeFactory.constructMapType(HashMap.class, String.class, TableInfo.class);
			HashMap<String,TableInfo> tableNameToTableInfo = mapper.readValue(tableInfo, tableInfoMapType);
			for (Map.Entry<String, TableInfo> entry : tableNameToTableInfo.entrySet())
			{
				String tableName  = entry.getKey();
				Metrics metrics = this.tableMetrics.get(tableName);
				if(metrics == null)
				{
					metrics = new Metrics();
					this.tableMetrics.put(tableName, metrics );
				}
				// Overwrites all six counters; keys absent from the JSON become 0.
				metrics.restoreTableInfo(tableNameToTableInfo.get(tableName));
			}
		}
		catch (JsonProcessingException e)
		{
			logger.warn("Exception while restoring table info {" + e.getMessage() + "}");
		}
	}	
}
