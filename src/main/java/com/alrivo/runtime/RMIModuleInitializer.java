package com.alrivo.runtime;

import com.alrivo.web.RMIWebSocketException;

/**
 *	An interface used by a system module wanting to register REST/Websocket Rest/RMI/RMIWebSocket
 * operations with the server framework.
 */
public interface RMIModuleInitializer{
	
	/**
	 * Modules register themselves by implementing this method.
	 * The {@link RMIWebSocketClassInitializer} handle does the registration work.
	 * 
	 * The {@link QueryValidator} specifies how a specific action is authorized.
	 * 
	 * @param handle Handle to register with server
	 * @param validator Authorization module to check if the action is valid for current call
	 * @throws RMIWebSocketException If the registration fails
	 */
	void initialize(RMIWebSocketClassInitializer handle,QueryValidator validator)throws RMIWebSocketException;
	
}
