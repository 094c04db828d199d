package com.alrivo.runtime.compiler.stmts;

import java.io.Serializable;

/**
 * RECOVERY clause: the recovery type and the checkpoint period in microseconds.
 */
public class RecoveryDescription implements Serializable {
	private static final long serialVersionUID = 6934850722541302185L;

	public final int type;
	public final long interval;

	public RecoveryDescription(int type, long interval) {
		this.type = type;
		this.interval = interval;
	}

	@Override
	public String toString() {
		// interval is in microseconds and the division drops the fraction, so 2500000 prints as
		// RECOVERY 2 SECOND INTERVAL.
		return "RECOVERY " + (interval / 1000000L) + " SECOND INTERVAL";
	}
}
