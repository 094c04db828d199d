/*
 * Carries a source's idle lee entry through a flow. A Target consumes the entry through its lee
 * helper, and any other component publishes the event onward, so the entry travels until it
 * reaches targets. Serialization covers only the entry.
 */
package com.alrivo.proc.events.commands;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.Target;
import com.alrivo.runtime.lee.SourceLeeEntry;

public class SourceIdleLeeEvent extends TaldadexCommandEvent {
	
	private SourceLeeEntry leeEntry;
	
	/**
	 * No explicit super call, so the base class no-argument constructor runs and no app id or
	 * timestamp is set here.
	 */
	public SourceIdleLeeEvent(SourceLeeEntry entry) {
		this.leeEntry = entry;
	}

	public SourceLeeEntry getLeeEntry() {
		return this.leeEntry;
	}

	@Override
	public boolean performCommand(FlowComponent component) throws Exception {
		if(component instanceof Target) {
			Target target = (Target) component;
			target.getLeeHelper().computeTargetLeeEntry(leeEntry);
		}else {
			component.publish(this);
		}
		return true;
	}

	@Override
	public boolean performCommandForStream(FlowComponent component, int linkUuid) throws Exception {
		// no-op for streams
		return true;
	}

	@Override
    public void write(Kryo kryo, Output output) {
    	// Only the entry's own fields are written, so read must mirror exactly this layout.
    	leeEntry.write(kryo, output);
    }

	@Override
	public void read(Kryo kryo, Input input) {
		// A fresh entry is created on every read, replacing any previous one, and then filled from
		// the input.
		leeEntry = new SourceLeeEntry();
    	leeEntry.read(kryo, input);
    }
}
