/*
 * Keeps counters for six operation kinds in a case-insensitive map. Counters are raised by
 * operation name, set by their JSON description key, or restored together from a TableInfo.
 * getJSON writes five of them, all but Select, into a reused JSONObject under the description
 * keys.
 */
package com.alrivo.proc.monitor.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Metrics
{
	private static final Logger logger = LogManager.getLogger(Metrics.class);

	public static final String INSERT = "INSERT";
	public static final String UPDATE = "UPDATE";
	public static final String DELETE = "DELETE";
	public static final String DDL = "DDL";
	public static final String PK_UPDATE = "PK_UPDATE";
	/**
	 * Mixed case is harmless because the count map compares keys case-insensitively, so "SELECT"
	 * matches too.
	 */
	public static final String SELECT = "Select";

	// these strings are used as json keys in the metrics output and in TableInfo.
	public static final String NO_OF_INSERT = "No of Inserts";
	public static final String NO_OF_UPDATE = "No of Updates";
	public static final String NO_OF_DELETE = "No of Deletes";
	public static final String NO_OF_PKUPDATES = "No of PKUpdates";
	public static final String NO_OF_DDL = "No of DDLs";
	public static final String NO_OF_SELECTS = "No of Selects";
	

	/**
	 * A single object is reused: each getJSON call overwrites the same keys, so an earlier
	 * returned reference sees later values.
	 */
	private JSONObject json;
	
	/**
	 * Case-insensitive, so "insert" and "INSERT" share one counter. All six keys start at zero, so
	 * get never returns null for them.
	 */
	private Map<String,Long> operationCountMap = new TreeMap<String,Long>(String.CASE_INSENSITIVE_ORDER)
	{
	    {
	        put(INSERT, 0l);
	        put(UPDATE, 0l);
	        put(DELETE, 0l);
	        put(PK_UPDATE, 0l);
	        put(SELECT, 0l);
	        put(DDL, 0l);
	    }
	};
	
	/**
	 * Maps JSON description keys back to operation names, e.g. "No of Inserts" to INSERT.
	 */
	private Map<String,String> operationDescriptionToOperation =  new HashMap<String, String>()
	{
		{
			put(NO_OF_INSERT, INSERT);
			put(NO_OF_UPDATE, UPDATE);
			put(NO_OF_DELETE, DELETE);
			put(NO_OF_PKUPDATES, PK_UPDATE);
			put(NO_OF_SELECTS, SELECT);
			put(NO_OF_DDL, DDL);			
		}		
	};
	
	public Metrics()
	{
		json = new JSONObject();
	}

	public JSONObject getJSON() 
	{
		try
		{
			// The Select count is not written here; the handler publishes it on its own.
			json.put(NO_OF_INSERT, operationCountMap.get(INSERT));
			json.put(NO_OF_UPDATE, operationCountMap.get(UPDATE));
			json.put(NO_OF_DELETE, operationCountMap.get(DELETE));
			json.put(NO_OF_DDL, operationCountMap.get(DDL));
			json.put(NO_OF_PKUPDATES, operationCountMap.get(PK_UPDATE));
		}
		catch (JSONException e)
		{
			String msg  = "Exception while converting metrics object to JSON ";
			logger.warn(msg, e);
		}

		return json;
	}

	public void updateCount(String operationName)
	{
		// Unknown names such as "TRUNCATE" give null and are ignored; "update" raises the UPDATE
		// counter.
		Long count = operationCountMap.get(operationName);
		if(count != null)
			operationCountMap.put(operationName, ++count);
	}
	
	public long getSelectCount()
	{
		// SELECT is seeded at construction and only ever replaced by primitive values, so unboxing
		// does not meet null.
		return operationCountMap.get(SELECT);
	}
	
	public void updateOperationCountByDescription(String operationDescription, long count)
	{
		String operationName = operationDescriptionToOperation.get(operationDescription);
		operationCountMap.put(operationName,count);		
	}	
	
	public void restoreTableInfo( TableInfo tableInfo)
	{
		// Each getter maps a key missing from the saved JSON to 0.
		operationCountMap.put(INSERT, tableInfo.getNoOfInserts());
		operationCountMap.put(UPDATE, tableInfo.getNoOfUpdates());
		operationCountMap.put(DELETE, tableInfo.getNoOfDeletes());
		operationCountMap.put(PK_UPDATE, tableInfo.getNoOfPKUpdates());
        operationCountMap.put(SELECT, tableInfo.getNoOfSelects());
		operationCountMap.put(DDL, tableInfo.getNoOfDDLs());
	}
}
