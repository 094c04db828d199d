package com.alrivo.proc.events;

/**
 * What a parser hands to its source: the parsed value, which the stream carries in place of this
 * wrapper.
 */
public class TaldadexParserEvent {

	/**
	 * The value is set once at construction and may be null.
	 */
	private final Object data;

	public TaldadexParserEvent(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}
