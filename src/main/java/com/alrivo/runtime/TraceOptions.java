package com.alrivo.runtime;

import java.io.PrintStream;
import java.io.Serializable;

/**
 * What the compiler traces while it generates code for a component; bit 4 of the flags prints the
 * generated source.
 */
public class TraceOptions implements Serializable {

	private static final long serialVersionUID = 5240168811537916402L;

	public final int traceFlags;

	public TraceOptions(int traceFlags) {
		this.traceFlags = traceFlags;
	}

	public static PrintStream getTraceStream(TraceOptions traceOptions) {
		// Traces always go to standard output, whatever options are given.
		return System.out;
	}
}
