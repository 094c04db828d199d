/*
 * Records a recovery position in a Windows event log as a single integer offset, which Jackson
 * serializes through the annotated field, and orders positions by that offset.
 */
package com.alrivo.recovery;

import com.fasterxml.jackson.annotation.JsonProperty;

public class WindowsEventLogPosition extends SourcePosition {
	private static final long serialVersionUID = -5432586375077517449L;
	@JsonProperty
	private int eventRecordNumberOffset;

	@SuppressWarnings("unused")
	private WindowsEventLogPosition(){

	}

	public WindowsEventLogPosition(int offset){
		this.eventRecordNumberOffset=offset;
	}

	public int getOffset(){
		return this.eventRecordNumberOffset;
	}


	/**
	 * A null or non-Windows position always ranks below this one, so the result is 1; otherwise
	 * offsets 7 against 9 give -1, 9 against 7 give 1, and equal offsets give 0.
	 */
	@Override
	public int compareTo(SourcePosition otherPosition) {
		int cmp=0;
		if((otherPosition==null) || !(otherPosition instanceof WindowsEventLogPosition)){
			return 1;
		}
		WindowsEventLogPosition otherWindowsPosition=(WindowsEventLogPosition)otherPosition;
		int otherOffset=otherWindowsPosition.getOffset();
		cmp=(this.eventRecordNumberOffset>otherOffset)?1:(this.eventRecordNumberOffset<otherOffset)?-1:0;
		return cmp;
	}
}
