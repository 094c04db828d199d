package com.alrivo.runtime;

import com.alrivo.web.RMIWebSocketException;

/**
 * Handle passed to RMIModuleInitializer.initialize; modules call register once for each handler
 * object they expose.
 */
public interface RMIWebSocketClassInitializer{
	/**
	 * Registers a POJO(Plain Old Java Object) that defines REST/Websocket
	 * or custom URL handling operations.
	 * 
	 * @param obj The object to register.
	 * @throws RMIWebSocketException If the registration fails.
	 */
	public void register(Object obj)throws RMIWebSocketException;
}
