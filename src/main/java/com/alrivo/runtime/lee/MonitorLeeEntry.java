/*
 * Immutable report row for one source and target pair, carrying the latest lag, the recent
 * statistics, the measurement time and the birth timestamp type. Identity is the pair alone:
 * equals and hashCode ignore the lag, statistics and time, and compareTo orders by target then
 * source.
 */
package com.alrivo.runtime.lee;

import java.io.Serializable;

import javax.validation.ConstraintViolationException;

public final class MonitorLeeEntry implements Serializable, Comparable {

	private static final long serialVersionUID = -2277676018795917082L;
	
	public final String source;
	public final String target;
	public final double lee;
	public final LeeStatsEntry recentStats;
	public final long at;
	public final BirthTimestampType type;
	
	public MonitorLeeEntry(String source, String target, LeeStatsEntry recentStats, long at, BirthTimestampType type) {
		this.source = source;
		this.target = target;
		// lee is copied from the statistics once, at construction, so later changes to the shared
		// recentStats object do not change it.
		this.lee = recentStats.getLatest();
		this.recentStats = recentStats;
		this.at = at;
		this.type = type;
	}
	
	public int hashCode() {
		return source.hashCode() ^ target.hashCode();
	}
	
	public boolean equals(Object o) {
		if (o == null || !(o instanceof MonitorLeeEntry))
			return false;
		MonitorLeeEntry that = (MonitorLeeEntry) o;
		return (source.equals(that.source) && target.equals(that.target)); 
	}
	
	/**
	 * Sorts by target name first, so all sources of one target end up next to each other; null or
	 * any other type throws ConstraintViolationException.
	 */
	public int compareTo(Object o) {
		if (o == null || !(o instanceof MonitorLeeEntry))
			throw new ConstraintViolationException("Call MonitorLeeEntry.compareTo() only with another MonitorLeeEntry", null);
		MonitorLeeEntry that = (MonitorLeeEntry) o;
		
		int cmp = this.target.compareTo(that.target);
		if (cmp != 0)
			return cmp;
		
		return this.source.compareTo(that.source);
	}
	
	public String toString() {
		return "{ source: " + source + ", target: " + target + ", lee: " + lee + " (sec), stats: " + recentStats.toString() + ", at: " + at + 
				", type: " + type.toString() + " }";
	}

}
