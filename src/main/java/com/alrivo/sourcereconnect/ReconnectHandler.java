/*
 * Drives reconnects for a source process that is a ReconnectableSource. reconnect holds a lock on
 * the instance's sync object for the whole retry loop. On each attempt, restartAdapter takes a
 * restart position from the latest checkpoint, cleans up the source, sleeps, checks for a
 * reconnect and re-initialises the source with the stored InitArguments. Attempt counts, the time
 * of the last successful restart and its position are kept as state. publishMonitorEvents reports
 * these, and close stops further attempts.
 */
package com.alrivo.sourcereconnect;

import com.alrivo.common.exc.ConnectionException;
import com.alrivo.intf.ReconnectableSource;
import com.alrivo.proc.SourceProcess;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.recovery.SourcePositionUtil;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Handler for reconnectable sources
 * Handles reconnect logic for {@link ReconnectableSource}.
 * This class is responsible for handling reconnect in case of connection exception
 * It implements {@link ReconnectHandlerIntf}.
 * 
 * Reconnect is done inside a block synchronized on the sync object, so only
 * one reconnect is handled at a time.
 * 
 *
 */

public class ReconnectHandler implements ReconnectHandlerIntf
{
	private static Logger 	logger 	= LogManager.getLogger(ReconnectHandler.class);
	private InitArguments arguments;
	/**
	 * True only while restartAdapter is running; the finally block clears it even when the restart
	 * throws.
	 */
	private boolean isReconnecting;
	private boolean isClosed;
	/**
	 * Stays 0 until the first successful restart, and publishMonitorEvents uses that to skip the
	 * last-reconnection event.
	 */
	private long lastReconnectTime;
	/**
	 * Counts every attempt started, failed ones included, across all calls to reconnect on this
	 * instance.
	 */
	private long noOfRetries;
	private SourcePosition lastRestartPosition;
	/**
	 * Lock held for the whole retry loop; callers can get it through getSyncObject to coordinate
	 * with a reconnect in progress.
	 */
	private Object syncObject;
	
	private ReconnectHandler() {
		lastReconnectTime = 0;
		noOfRetries = 0;
		isClosed = false;
		syncObject = new Object();
	}
	
	public ReconnectHandler(InitArguments arguments) {
		this();
		this.arguments = arguments;
	}
	
	/**
	 * Attempts re-connect on the adapter.<br>
	 * Sends notifications at the beginning and on successful re-connect.<br>
	 * Goes through max retries defined at source adapter.<br>
	 * Exceptions that are not connection exceptions are rethrown
	 * @throw Exception
	 */
	@Override
	public boolean reconnect(SourceProcess process) throws Exception
	{
		ReconnectableSource source = getReconnectableSource(process);
		
		// getReconnectableSource returns null for a null process, and reconnect then gives up
		// without notifying or retrying.
		if (source == null) {
			logger.error("Reconnect on ConnectionException: Adapter cannot initiate reconnected as it is not a ReconnectableSource");
			return false;
        }

        // If the maximum retry count is zero or negative, the loop body never runs and reconnect
        // returns false after sending only the failure notification.
        int retryCount = source.getMaxRetry();
        source.getRetryInterval();
        
        boolean isSuccess = false;
        
        synchronized (syncObject) 
        {
			//send connection failure notification
			source.sendConnFailureNotification();
			
			// Attempts are numbered from 1; with a max retry of 3, up to three restarts are tried
			// and the loop moves on only after a connection-type failure.
			for (int i = 1; i <= retryCount; i++) 
			{
	        	try 
	            {
				    noOfRetries++;	
		            logger.warn("Reconnect on ConnectionException: Adapter is trying to retry on Connection Exception with retry attempt={" 
		            		+i +"}" );	            
		            // The closed flag is checked at the start of each attempt, so a close during a
		            // sleep stops the next attempt, not the one already running.
		            if(this.isClosed) {
		            	logger.warn("Reconnect on ConnectionException: Adapter cannot restart as it has been already closed");
		            	return false;
		            	
		            }
		            // restartAdapter returns true or throws, so reaching this line means the
		            // source was re-initialised.
		            isSuccess = restartAdapter(process);
		            if(isSuccess) 
		            {
		            	logger.warn("Reconnect on ConnectionException: Adapter has been reconnected successfully post Connection Exception " + 
		                		"after retry attempt={"+ i +"}");
		            	//send re-connect notification
						source.sendReconectNotification();
		            }
		            // The first attempt that completes without an exception ends the loop.
		            return isSuccess;
	            } 
	            catch(InterruptedException e) 
	            {
	            	// The sleep in restartAdapter is the source of this interrupt; it ends
	            	// reconnecting with no further attempts.
	            	logger.warn("Reconnect on ConnectionException: Retry sleep has been interrupted assuming stop has been called." );
	            	return false;
	            }
	            catch(ConnectionException connectionException) 
	            {	            	
	            	logger.error("Reconnect on ConnectionException: Source Adpter failed to restart after attemps of {" 
	            		+ i + "} with exception-{"+connectionException.toString()+"}", connectionException);
	            }
	            catch (Exception e) 
	            {
	            	// The process decides whether a general exception counts as a connection
	            	// failure; only those lead to another attempt, and all others are logged and
	            	// rethrown.
	            	if(!process.isConnectionException(e)) 
	            	{
	            		logger.error("Reconnect on ConnectionException: Source Adpter failed to restart after attemps of {" 
	                			+ i + "} with exception-{"+e.toString()+"}", e);
	                	throw e;
	            	} 
	            	else 
	            	{
	            		logger.error("Reconnect on ConnectionException: Source Adpter failed to restart after attemps of {" 
	                			+ i + "} with exception-{"+e.toString()+"}", e);
	            	}
	            }
			}
			
			// Reached only when every attempt failed with a connection failure, or when no attempt
			// ran, so the result is false.
			return isSuccess;
		}
	}
	
	private boolean restartAdapter(SourceProcess process) throws Exception
	{
		try 
		{		
			ReconnectableSource source = getReconnectableSource(process);
			isReconnecting = true;
			// Computed before cleanup so the position comes from the checkpoint as it stood when
			// the connection failed; a null position lets the source fall back to its own start
			// position.
			SourcePosition sp = getRestartPosition(process);
			
			if (sp != null) {
				logger.info("Reconnect Restart Position : " + sp.toString());
			} else {
				logger.info("Reconnect will happen with mentioned start position or will position to EOF");
			}
			
			//TODO: Header data of last Before event
			//TODO: XML from the Flow Document
			//TODO: handle Last Committed XID in DB Reader
			
			source.cleanup();
			
			//wait before retry
			sleepBeforeRetry(source.getRetryInterval());
			
			//Check for reconnect during sleep. 
			source.checkForReconnect();
			
			//re-initialise
			source.init(arguments.properties, arguments.properties2, arguments.sourceUUID, 
					   arguments.distributionID, sp, arguments.sendPositions, arguments.flow);
			
			// Time and position are recorded only after init succeeds, so a failed attempt leaves
			// the previous values in place.
			lastReconnectTime = System.currentTimeMillis();
			lastRestartPosition = sp;
			
			return true;
		} catch (Exception e) {
			throw e;
		}
		finally {
			isReconnecting = false;
		}
	}

	@Override
	public boolean isReconnecting() {
		return isReconnecting;
	}
	
	@Override
	public Object getSyncObject() {
		return syncObject;
	}

	@Override
	public void publishMonitorEvents(SourceProcess process, MonitorEventsCollection events)
	{
		// Total attempts are always published, even when no restart has succeeded.
		events.add(MonitorEvent.Type.TOTAL_NUMBER_OF_RECONNECTS, Long.valueOf(noOfRetries));
		
		if (lastReconnectTime != 0) {
			events.add(MonitorEvent.Type.LAST_KNOWN_RECONNECTION, Long.valueOf(lastReconnectTime));
		}		
	}

	@Override
	public void close(SourceProcess adapter) throws Exception
	{
		// Does not take the sync object, so a reconnect already in its loop sees this flag only at
		// its next attempt.
		this.isClosed = true;
		this.isReconnecting = false;
	}

	@Override
	public SourcePosition getLastRestartPosition() { 
		return lastRestartPosition;
	}

	// ***************************************
	
	private static SourcePosition getRestartPosition(SourceProcess process)
	{
		ComponentCheckpoint c = process.getCheckpoint();
		
		// A process with no checkpoint gets a null restart position.
		if(c == null) {
			return null;
		}
		// Sources that need partitioned positions get the high partitioned position of their
		// checkpoint stemmas; all others get the single high source position.
		if(process.requiresPartitionedSourcePosition()) {
			return SourcePositionUtil.getHighPartitionedSourcePosition(process.getSourceUUID(), c.getCheckpointStemmas());
		}

		return SourcePositionUtil.getHighSourcePosition(process.getSourceUUID(), c.getCheckpointStemmas());
	}
	
	private static void sleepBeforeRetry(int retryInterval) throws InterruptedException
	{
		logger.warn("Reconnect on ConnectionException: Sleeping for " +retryInterval+ " seconds before Adapter restart" );
		// The retry interval is in seconds; for example, an interval of 5 sleeps for 5000
		// milliseconds.
		Thread.sleep(retryInterval*1000);
	}
	
	private static ReconnectableSource getReconnectableSource(SourceProcess process) {
		// A plain cast: a process that is not a ReconnectableSource fails here with a
		// ClassCastException.
		return (ReconnectableSource)process;
	}
}
