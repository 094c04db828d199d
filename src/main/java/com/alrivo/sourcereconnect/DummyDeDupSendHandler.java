/*
 * Replacement for DeDupSendHandler that skips the position comparison, so every event goes to
 * onNonDuplicateEvent, including events at or below the last delivered position.
 */
package com.alrivo.sourcereconnect;

import com.alrivo.event.Event;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;

/**
 * Dummy De-Dup Handler always treats an event as non-duplicate
 *
 */
public class DummyDeDupSendHandler extends DeDupSendHandler 
{
	/**
	 * This static getInstance hides the parent's, so callers pick the dummy or the real handler by
	 * the class they name.
	 */
	private static final DeDupSendHandler instance = new DummyDeDupSendHandler();
	
	private DummyDeDupSendHandler() {}
	
	public static DeDupSendHandler getInstance() {
		return instance;
	}
	@Override
	public void deDupAndSend(DeDupSendCallbackIntf process, Event event, int channel, ImmutableStemma eventStemma, SourcePosition lastDeliveredPosition) throws Exception 
	{
		// Unlike the parent, this does not call resetDeDupSendHandler after forwarding.
		process.onNonDuplicateEvent(event, channel, eventStemma);
	}
}
