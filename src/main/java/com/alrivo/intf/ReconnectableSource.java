package com.alrivo.intf;

import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.components.Flow;
import com.alrivo.uuid.UUID;

import java.util.Map;

/**
 * A source adapter that can be connected again after its connection fails: the reconnect handler
 * cleans it up, waits, checks that it can reconnect and initialises it again from the position it
 * had reached.
 */
public interface ReconnectableSource {

	boolean isReconnectable();

	int getMaxRetry();

	/**
	 * Seconds to wait before each attempt.
	 */
	int getRetryInterval();

	void sendConnFailureNotification() throws Exception;

	void sendReconectNotification() throws Exception;

	/**
	 * Runs before the wait and before init, so it must release what the failed connection held.
	 */
	void cleanup() throws Exception;

	/**
	 * Runs after the wait; init follows only when it returns.
	 */
	void checkForReconnect() throws Exception;

	void init(Map<String, Object> properties, Map<String, Object> parserProperties, UUID sourceUUID,
			String distributionID, SourcePosition restartPosition, boolean sendPositions, Flow flow) throws Exception;
}
