/*
 * Holds a snapshot of end-to-end lag per source and target pair, merges two snapshots, and renders
 * one as a text report or a JSON array. Entries are MonitorLeeEntry values kept in a set, so each
 * source and target pair appears at most once. rollup combines the recent statistics of matching
 * pairs, while rollupXinterval keeps only the newer entry of each pair. Both rendering paths look
 * up each source and target in the metadata repository to append its adapter name, and they emit
 * rows in set iteration order, which is unsorted.
 */
package com.alrivo.runtime.lee;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.TableUtility;
import com.alrivo.utility.Utility;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolationException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public final class LeeMonitorMetrics implements Serializable, Comparable {

	private static final long serialVersionUID = 6872027934348528310L;
	
	/**
	 * MonitorLeeEntry equality compares only source and target, so when the constructor copies a
	 * collection holding two entries for the same pair, only one of them is kept.
	 */
	private final Set<MonitorLeeEntry> data;

	public LeeMonitorMetrics(Collection<MonitorLeeEntry> raw) {
		data = new HashSet<MonitorLeeEntry>(raw);
	}

	@JsonIgnore
	public boolean isEmpty() {
		return data == null || data.isEmpty();
	}

	/**
	 * Callers get a read-only view and cannot add or remove entries of this snapshot.
	 */
	public Set<MonitorLeeEntry> getData() {
		return Collections.unmodifiableSet(data);
	}

	/**
	 * Orders snapshots by how many pairs they hold, so one with 5 pairs compared with one with 3
	 * gives 2; any other argument type throws ConstraintViolationException.
	 */
	public int compareTo(Object o) {
		if (!(o instanceof LeeMonitorMetrics))
			throw new ConstraintViolationException("Call LeeMonitorMetrics.compareTo() only with another LeeMonitorMetrics", null);
		LeeMonitorMetrics that = (LeeMonitorMetrics) o;
		return data.size() - that.data.size();
	}

	/**
	 * Builds a map keyed by source and target from this snapshot, then folds in the other one:
	 * pairs found only in the other are added as they are, and matching pairs become a new entry
	 * carrying the newer timestamp and type with the two stats combined. For example, counts 2 and
	 * 2 with averages 1.0 and 3.0 give count 4 and average 2.0. Neither input snapshot is changed.
	 */
	public LeeMonitorMetrics rollup(LeeMonitorMetrics that) {
		Map<Pair<String, String>, MonitorLeeEntry> leeMap = new HashMap<Pair<String, String>, MonitorLeeEntry>();
		for (MonitorLeeEntry entry: this.data)
			leeMap.put(new Pair<String, String>(entry.source, entry.target), entry);
		for (MonitorLeeEntry thatEntry: that.data) {
			Pair<String, String> key = new Pair<String, String>(thatEntry.source, thatEntry.target);
			MonitorLeeEntry thisEntry = leeMap.get(key);
			if (thisEntry == null) {
				leeMap.put(key, thatEntry);
			} else {
				MonitorLeeEntry newEntry, oldEntry;
				// When both entries have the same timestamp, the entry from the other snapshot
				// counts as the newer one.
				if (thisEntry.at > thatEntry.at) {
					newEntry = thisEntry;
					oldEntry = thatEntry;
				} else {
					newEntry = thatEntry;
					oldEntry = thisEntry;
				}
				// The older stats are cloned before merging so that the LeeStatsEntry held by an
				// input snapshot is not changed; the new entry's lee is then read from the merged
				// stats' latest value.
				LeeStatsEntry statsEntry = oldEntry.recentStats.clone();
				statsEntry.addStats(newEntry.recentStats);
				MonitorLeeEntry entry = new MonitorLeeEntry(
						newEntry.source, newEntry.target, statsEntry, newEntry.at, newEntry.type
					);
				leeMap.put(key, entry);
			}
		}
		return new LeeMonitorMetrics(leeMap.values());
	}
	
	/**
	 * Unlike rollup, no statistics are combined: for each pair the entry with the larger timestamp
	 * wins, and on a tie this snapshot's entry is kept.
	 */
	public LeeMonitorMetrics rollupXinterval(LeeMonitorMetrics that) {
		Map<Pair<String, String>, MonitorLeeEntry> leeMap = new HashMap<Pair<String, String>, MonitorLeeEntry>();
		for (MonitorLeeEntry entry: this.data)
			leeMap.put(new Pair<String, String>(entry.source, entry.target), entry);
		for (MonitorLeeEntry thatEntry: that.data) {
			Pair<String, String> key = new Pair<String, String>(thatEntry.source, thatEntry.target);
			MonitorLeeEntry thisEntry = leeMap.get(key);
			if (thisEntry == null) {
				leeMap.put(key, thatEntry);
			} else {
				if (thisEntry.at < thatEntry.at) {
					leeMap.put(key, thatEntry);
				}
			}
		}
		return new LeeMonitorMetrics(leeMap.values());
	}
	
	/**
	 * Looks the name up as a source with version -1, splitting it into domain and name; a
	 * repository exception leaves the name unchanged, and on success the adapter name from the
	 * source properties is appended in parentheses.
	 */
	private String qualifiedSourceName(String sourceName) {
		MetaInfo.Source sourceInfo = null;
		try {
			sourceInfo = (MetaInfo.Source) MetadataRepository.getINSTANCE().getMetaObjectByName(
					EntityType.SOURCE, Utility.splitDomain(sourceName), Utility.splitName(sourceName), -1, 
					WASecurityManager.get().getTOKEN()
				);
		} catch (MetaDataRepositoryException e) { }
		if (sourceInfo != null) sourceName += " (" + sourceInfo.properties.get("adapterName") + ")"; 
		return sourceName;
	}

	/**
	 * Same lookup as qualifiedSourceName but for targets; the name is returned unchanged when no
	 * target is found.
	 */
	private String qualifiedTargetName(String targetName) {
		MetaInfo.Target targetInfo = null;
		try {
			targetInfo = (MetaInfo.Target) MetadataRepository.getINSTANCE().getMetaObjectByName(
					EntityType.TARGET, Utility.splitDomain(targetName), Utility.splitName(targetName), -1, 
					WASecurityManager.get().getTOKEN()
				);
		} catch (MetaDataRepositoryException e) { }
		if (targetInfo != null) targetName += " (" + targetInfo.properties.get("adapterName") + ")"; 
		return targetName;
	}
	
	/**
	 * t1 is the human-readable time used in the text table, and t2 the ISO 8601 form with offset
	 * used in JSON. n1 groups thousands and keeps up to three decimals (1234.5678 becomes
	 * "1,234.568"), and n2 formats counts as grouped whole numbers.
	 */
	private static final DateFormat t1Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zz");
	private static final DateFormat t2Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	private static final NumberFormat n1Formatter = new DecimalFormat("#,##0.###");
	private static final NumberFormat n2Formatter = new DecimalFormat("#,##0");
	
	public String render() {
		return render(false);
	}
	
	/**
	 * Returns an empty string for an empty snapshot. Without stats this is a single table; with
	 * stats a second table of min, max, average and sample size per pair is stacked under it, and
	 * each pair's names are looked up again for that table.
	 */
	public String render(boolean withStats) {
		if (isEmpty())
			return "";
		
		TableUtility.Column[] leeColumns = { new TableUtility.Column("Source", 30), new TableUtility.Column("Target", 30), new TableUtility.Column("Latest LEE (seconds)", 30), new TableUtility.Column("Measured At", 30), new TableUtility.Column("Source Time", 30) };
		TableUtility.Table leeTable = new TableUtility.Table("Lag End-to-End (LEE) Report", true, leeColumns, true, true);
		
		// One Date is reused and reset to each entry's timestamp before formatting, rather than
		// allocating one per row.
		Date leeTs = new Date();
		for (MonitorLeeEntry leeEntry: data) {
			String sourceName = qualifiedSourceName(leeEntry.source);
			String targetName = qualifiedTargetName(leeEntry.target);
			leeTs.setTime(leeEntry.at);
			leeTable.addRow(sourceName, targetName, n1Formatter.format(leeEntry.lee), t1Formatter.format(leeTs), leeEntry.type.toString());
		}
		
		if (withStats) {
			TableUtility.Column[] statsColumns = { new TableUtility.Column("Source", 30), new TableUtility.Column("Target", 30), new TableUtility.Column("Minimum LEE (seconds)", 20), new TableUtility.Column("Maximum LEE (seconds)", 20), new TableUtility.Column("Average LEE (seconds)", 20), new TableUtility.Column("Sample Size (Events)", 30) };
			TableUtility.Table statsTable = new TableUtility.Table("Lag End-to-End (LEE) Recent Statistics", true, statsColumns, true, true);
			for (MonitorLeeEntry leeEntry: data) {
				String sourceName = qualifiedSourceName(leeEntry.source);
				String targetName = qualifiedTargetName(leeEntry.target);
				// A pair whose stats hold no samples shows dots instead of numbers in every stats
				// column.
				boolean noData = (leeEntry.recentStats.getCount() == 0);
				if (noData) {
					statsTable.addRow(sourceName, targetName, ".", ".", ".", ".");
				}
				else {
					statsTable.addRow(sourceName, targetName, 
							n1Formatter.format(leeEntry.recentStats.getMin()), n1Formatter.format(leeEntry.recentStats.getMax()), n1Formatter.format(leeEntry.recentStats.getAverage()), n2Formatter.format(leeEntry.recentStats.getCount())
						);
				}
			}
			TableUtility.TableStack stack = new TableUtility.TableStack();
			stack.add(leeTable, statsTable);
			return stack.toString();
		}

		return leeTable.toString();		
	}
	
	/**
	 * Returns an empty array for an empty snapshot; otherwise one object per pair, with every
	 * number written as a formatted string rather than a JSON number.
	 */
	public JSONArray renderAsJson(boolean withStats) throws JSONException {
		JSONArray leeArray = new JSONArray();
		if (isEmpty())
			return leeArray;
		
		Date leeTs = new Date();
		for (MonitorLeeEntry leeEntry: data) {
			String sourceName = qualifiedSourceName(leeEntry.source);
			String targetName = qualifiedTargetName(leeEntry.target);
			leeTs.setTime(leeEntry.at);
			JSONObject leeJSONObject = new JSONObject();
			leeJSONObject.put("source", sourceName);
			leeJSONObject.put("target", targetName);
			leeJSONObject.put("lagEndToEnd", n1Formatter.format(leeEntry.lee));
			leeJSONObject.put("measuredAt", t2Formatter.format(leeTs));
			leeJSONObject.put("sourceTime", leeEntry.type.toString());

			// There is no zero-count check here, so a pair without samples still gets the stored
			// min, max and average values instead of the dots used in the text report.
			if (withStats) {
				leeJSONObject.put("minLEE", n1Formatter.format(leeEntry.recentStats.getMin()));
				leeJSONObject.put("maxLEE", n1Formatter.format(leeEntry.recentStats.getMax()));
				leeJSONObject.put("avgLEE", n1Formatter.format(leeEntry.recentStats.getAverage()));
				leeJSONObject.put("sampleSize", n2Formatter.format(leeEntry.recentStats.getCount()));
			}
			leeArray.put(leeJSONObject);
		}
		
		return leeArray;
	}
	
	/**
	 * Rendering performs repository lookups for every entry, so calling toString on a large
	 * snapshot is not cheap.
	 */
	public String toString() {
		return render();
	}

}
