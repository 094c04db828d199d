/*
 * Accumulates count, minimum, maximum, mean and latest value of lag samples in seconds. addEntry
 * folds in single samples with a running mean, and addStats merges a whole other accumulator using
 * a mean weighted by count. Mutating methods and clone are synchronized, while the getters read
 * fields without locking.
 */
package com.alrivo.runtime.lee;

import java.io.Serializable;

public class LeeStatsEntry implements Serializable {

	private static final long serialVersionUID = 7713613730233351475L;
	private long count;
	private double min;
	private double max;
	private double average;
	private double latest;

	public LeeStatsEntry() {
		count = 0;
		min = 0.0;
		max = 0.0;
		average = 0.0;
		latest = 0.0;
	}
	
	public LeeStatsEntry(double lee) {
		count = 1;
		min = lee;
		max = lee;
		average = lee;
		latest = lee;
	}
	
	public LeeStatsEntry(LeeStatsEntry that) {
		this.count = that.count;
		this.min = that.min;
		this.max = that.max;
		this.average = that.average;
		this.latest = that.latest;
	}

	/**
	 * Clears count, min, max and average but leaves latest unchanged.
	 */
	public synchronized void reset() {
		count = 0;
		min = 0.0;
		max = 0.0;
		average = 0.0;
	}

	/**
	 * The first sample after construction or reset sets every field; later samples update the
	 * running mean, so samples 1 and 3 give an average of 2.0, and adding 5 gives 2.0 + (5 − 2.0)
	 * / 3 = 3.0.
	 */
	public synchronized void addEntry(double lee) {
		if (count == 0) {
			count = 1;
			min = lee;
			max = lee;
			average = lee;
			latest = lee;
		} else {
			count++;
			min = Math.min(min, lee);
			max = Math.max(max, lee);
			// running mean
			average += ((lee - average) / count);
			latest = lee;
		}
	}
	
	/**
	 * Merging an empty accumulator changes nothing. Otherwise latest is taken from the argument,
	 * and the mean is weighted by count, e.g. count 2 at 1.0 plus count 2 at 3.0 gives (2 + 6) / 4
	 * = 2.0.
	 */
	public synchronized void addStats(LeeStatsEntry that) {
		if (that.count == 0) return;
		if (count == 0) {
			count = that.count;
			min = that.min;
			max = that.max;
			average = that.average;
			latest = that.latest;
		} else {
			min = Math.min(min, that.min);
			max = Math.max(max, that.max);
			average = ((average * count) + (that.average * that.count)) / (count + that.count);
			count += that.count;
			latest = that.latest;
		}
	}
	
	public synchronized LeeStatsEntry clone() {
		return new LeeStatsEntry(this);
	}
	
	public long getCount() {
		return count;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getAverage() {
		return average;
	}
	
	public double getLatest() {
		return latest;
	}

	public synchronized String toString() {
		return "{ count: " + count + ", min: " + min + ", max: " + max + ", average: " + average + ", latest: " + latest + " }";
	}

}
