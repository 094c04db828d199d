package com.alrivo.sourcereconnect;

import com.alrivo.event.Event;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;

/**
 * Receives an event, checks whether it is a duplicate of an already delivered 
 * position and sends it for further Downstream processing.<br>
 * TODO: We need to protect this in sync blocks. Thread safe handling! <br>
 *
 */
public class DeDupSendHandler 
{
	/**
	 * Shared singleton; subclasses keep their own instance and hide getInstance.
	 */
	private static final DeDupSendHandler instance = new DeDupSendHandler();
	
	protected DeDupSendHandler() {	}

	public static DeDupSendHandler getInstance() {
		return instance;
	}

	/**
	 * Dedups an event and sends or discards it accordingly.
	 * @param process
	 * @param event
	 * @param channel
	 * @param eventStemma
	 * @param lastDeliveredPosition
	 * @throws Exception 
	 */
	public void deDupAndSend(DeDupSendCallbackIntf process, Event event, int channel, ImmutableStemma eventStemma, SourcePosition lastDeliveredPosition) throws Exception 
	{
		// Duplicates go to onDuplicateEvent; the first newer event also triggers a reset on the
		// callback.
		if (isDuplicate(event, channel, eventStemma, lastDeliveredPosition)) {
			process.onDuplicateEvent(event, channel, eventStemma);
		} else {
			//once it is non-duplicate, forward next everything  
			process.onNonDuplicateEvent(event, channel, eventStemma);
			// Reset comes after the event is sent, so the event that ends deduplication is itself
			// delivered.
			process.resetDeDupSendHandler();
		}
	}
	
	private boolean isDuplicate(Event event, int channel, ImmutableStemma eventStemma, 
			SourcePosition lastDeliveredPosition) 
	{
		// With no stemma or no last delivered position there is nothing to compare, so the event
		// is treated as new.
		if(eventStemma != null && lastDeliveredPosition != null) 
		{
			SourcePosition currentPos = eventStemma.getHighSourcePosition();
			// Only a position strictly past the last delivered one is new; an equal position
			// counts as a duplicate.
			if(currentPos.compareTo(lastDeliveredPosition) > 0) {
				return false;
			} else { //duplicate
				return true;
			}
		}
		// TODO: get info like channel, event, stemma, etc from event rather than passing them as arguments?
		return false;
	}
}
