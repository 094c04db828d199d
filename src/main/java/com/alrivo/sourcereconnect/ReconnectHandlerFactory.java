/*
 * Picks a handler per source: a ReconnectHandler with the given arguments only when the process is
 * a ReconnectableSource that reports isReconnectable, and an EmptyReconnectHandler otherwise.
 */
package com.alrivo.sourcereconnect;

import com.alrivo.intf.ReconnectableSource;
import com.alrivo.proc.SourceProcess;

public class ReconnectHandlerFactory 
{
	public static ReconnectHandlerIntf getReconnectHandler(SourceProcess process,InitArguments args)
	{
		if (process instanceof ReconnectableSource) {
			
			if(((ReconnectableSource)process).isReconnectable()) {
				return new ReconnectHandler(args);
			}
		}
		
		return new EmptyReconnectHandler();
	}
}
