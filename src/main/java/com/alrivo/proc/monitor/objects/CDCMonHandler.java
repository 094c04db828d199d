/*
 * Turns incoming change events into CDC monitor values and hands them to a monitor collection.
 * init seeds per-table counts from saved TABLE_INFO values. updateMonitor reads each event's
 * metadata map, normalises the operation name and bumps the global counter in the shared
 * CDCMonitorEvent; for non-Select operations it also updates read lag, the last event position and
 * the per-table counts. publishMonitorEvents then emits either the full set of values or only the
 * Select total, depending on whether any Select has been seen.
 */
package com.alrivo.proc.monitor.objects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrivo.event.Event;
import com.alrivo.proc.events.JsonNodeEvent;
import com.alrivo.proc.events.WAEvent;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.web.api.RollupMonMetricsAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CDCMonHandler implements CDCMonitorHandlerInterface
{
	private static final Logger logger = LogManager.getLogger(CDCMonHandler.class);

	protected static final ObjectMapper mapper = new ObjectMapper();
	
	protected CDCMonitorEvent cdcMonEvent = new CDCMonitorEvent();

	/**
	 * Operation names that may carry no table, compared case-insensitively, so a missing TableName
	 * for them is not logged.
	 */
	private final Set<String> eventsWithoutTableName = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
	{
	    {
	        add("BEGIN");
	        add("COMMIT");
	        add("ROLLBACK");
	    }
	};
	
	/**
	 * Set by the first Select operation and never cleared in this class, so from then on only the
	 * Select total is published.
	 */
	private boolean selectFlag;
		
	@Override
	public void init(List<RollupMonMetricsAPI.RollupMonMetricsForInit> monValObjectForAdapter)
	{
		// A null list leaves every counter at zero.
		if(monValObjectForAdapter == null)
			return ;
					
		
		for(RollupMonMetricsAPI.RollupMonMetricsForInit rollupMonMetricsForInit : monValObjectForAdapter)
		{
			if(MonitorEvent.Type.TABLE_INFO.name().equals( rollupMonMetricsForInit.monType))
			{
				if(rollupMonMetricsForInit.valueOfMonitorEvent != null)
				{
					// The stored value is expected to be a JSON string of table name to counts.
					String tableInfo = (String)rollupMonMetricsForInit.valueOfMonitorEvent;
					cdcMonEvent.restoreTableInfo(mapper, tableInfo);
				}
				
			}
		}
	}
	
	@Override
	public void updateMonitor(Event e, SourcePosition pos)
	{
		HashMap<String,Object> eventMetadata = null;
		
		if(e instanceof WAEvent)
		{
			eventMetadata = ((WAEvent)e).metadata;
		}
		else if (e instanceof JsonNodeEvent)
		{
			JsonNodeEvent jne = (JsonNodeEvent) e;
			// Only HashMap metadata is accepted; any other Map type makes the event count for
			// nothing.
			if(!(jne.metadata instanceof HashMap))
				return;
			else
				eventMetadata = (HashMap<String,Object>)( jne.metadata );
		}
		else
			return;

		Object operationName = eventMetadata.get("OperationName");							
		if(operationName == null)
			return;
		
		operationName = getOperationName(eventMetadata, operationName);

		// The counter is bumped before the Select split, so Select events also raise the Select
		// count; names unknown to Metrics are ignored.
		cdcMonEvent.increment( operationName.toString() );

		String oprName = operationName.toString();
		
		if(oprName.equalsIgnoreCase(Metrics.SELECT))
		{
			selectFlag = true;
		} 
		else
		{
			setReadLagForCDCMonEvent(eventMetadata);
			
			if(pos != null)
				cdcMonEvent.setLastEventPosition(pos);
			
			Object tableName = eventMetadata.get("TableName");
			if(tableName == null)
			{
				// For example a "commit" without TableName matches "COMMIT" and is skipped
				// quietly.
				if( !eventsWithoutTableName.contains(oprName))
				{
					logger.info("Could not monitor table level metric since " + 
									"TableName" + " does not exist in event's metadata ");
				}
				return;
			} 
			cdcMonEvent.updateTableMetrics(tableName.toString(), oprName);
		}
	}

	@Override
	public void publishMonitorEvents(MonitorEventsCollection events)
	{
		if(!selectFlag)
		{
			events.add(MonitorEvent.Type.LAST_EVENT_POSITION, cdcMonEvent.getLastEventPosition());
			events.add(MonitorEvent.Type.CDC_OPERATION, getCDCMonEvents());
			events.add(MonitorEvent.Type.READ_LAG  , Long.valueOf(cdcMonEvent.getReadLag()));
			events.add(MonitorEvent.Type.TABLE_INFO, cdcMonEvent.getAllTableMetrics(mapper));
			
			// The observed position stays an empty string until setLastObservedPosition is called,
			// and it is not published until then.
			if(!( cdcMonEvent.getLastObservedPosition().isEmpty() ))
				events.add(MonitorEvent.Type.LAST_OBSERVED_POSITION, cdcMonEvent.getLastObservedPosition());
		}
		else
		{
			events.add(MonitorEvent.Type.TOTAL_SELECTS, Long.valueOf(cdcMonEvent.getNoOfSelects()));				
		}
	}	
	
	/**
	 * Round-trips the counters' JSON through Jackson only to pretty-print it; on a parse failure
	 * it returns "".
	 */
	private String getCDCMonEvents()
	{
		String data = null;	
		try
		{
			Object json = mapper.readValue(cdcMonEvent.getCDCMetrics().toString(), Object.class);
			data = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(json);
		}
		catch (IOException e)
		{
            logger.warn("Cannot update monitor for DMLOperations because " + e.getMessage());
            return "";
		}

		return data;
	}
	
	/**
	 * An OperationType starting with "DDL" (case-sensitive) wins, so "DDL_CREATE" gives "DDL"; an
	 * UPDATE whose PK_UPDATE is "true" in any case gives "PK_UPDATE"; otherwise the name is
	 * returned unchanged.
	 */
	protected String getOperationName(HashMap<String, Object> eventMetadata,
										Object operationName)
	{
		Object operationType = eventMetadata.get( "OperationType" );
		if(operationType != null && operationType.toString().startsWith( Metrics.DDL))
			return Metrics.DDL;
		
		if(operationName.toString().equalsIgnoreCase( Metrics.UPDATE ) )
		{
			Object isPkUpdate = eventMetadata.get("PK_UPDATE");
			if (isPkUpdate != null && isPkUpdate.toString().equalsIgnoreCase(Boolean.TRUE.toString()))
				return( Metrics.PK_UPDATE );
		}
		return operationName.toString();
	}
	
	/**
	 * Read lag is the current time minus the commit time in millis, e.g. commit 1000 and now 1500
	 * give 500. A missing or blank TimeStamp keeps the previous lag. Values that are not date-time
	 * types are parsed as a long, so non-numeric text throws NumberFormatException.
	 */
	protected void setReadLagForCDCMonEvent(HashMap<String, Object> eventMetadata)
	{
		Object val = eventMetadata.get("TimeStamp");
		if(val != null && !val.toString().trim().isEmpty() )
		{
			long commitTimeStamp = 0L;
			
			if(val instanceof org.joda.time.DateTime)
			{
				org.joda.time.DateTime time = (org.joda.time.DateTime)val;					
				commitTimeStamp =  time.getMillis() ;
			}			
			else if(val instanceof java.time.ZonedDateTime)
			{
				java.time.ZonedDateTime time = ( java.time.ZonedDateTime) val;
				commitTimeStamp = time.toInstant().toEpochMilli();
			}
			else
			{
				commitTimeStamp =  Long.parseLong(val.toString());
			}						
			
			cdcMonEvent.setReadLag(System.currentTimeMillis() - commitTimeStamp);
		}
	}
	@Override
	public void setLastObservedPosition(SourcePosition lastObservedPosition)
	{
		cdcMonEvent.setLastObservedPosition(lastObservedPosition);
	}	
}
