package com.alrivo.sourcereconnect;

import com.alrivo.event.Event;
import com.alrivo.recovery.ImmutableStemma;

/**
 * 
 * DeDupSendHandler uses this interface to send callbacks.
 * 
 *
 */
public interface DeDupSendCallbackIntf 
{
	/**
	 * Invoked on Duplicate event
	 * @param event
	 * @param channel
	 * @param eventStemma
	 * @throws Exception 
	 */
	void onDuplicateEvent(Event event, int channel, ImmutableStemma eventStemma) throws Exception;
	
	/**
	 * Invoked on Non Duplicate event
	 * @param event
	 * @param channel
	 * @param eventStemma
	 * @throws Exception 
	 */
	void onNonDuplicateEvent(Event event, int channel, ImmutableStemma eventStemma) throws Exception;
	
	/**
	 * Called after the first non-duplicate event so that later events are forwarded without
	 * further checks.
	 */
	void resetDeDupSendHandler();
}
