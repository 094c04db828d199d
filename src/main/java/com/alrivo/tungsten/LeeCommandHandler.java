package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.lee.LeeMonitorMetrics;
import com.alrivo.runtime.lee.LeeStatsEntry;
import com.alrivo.runtime.lee.MonitorLeeEntry;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitoringServerException;
import com.alrivo.utility.MonitorReportUtility;
import com.alrivo.utility.TableUtility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LeeCommandHandler {

	/**
	 * Up to three decimals with grouping, e.g. 1234.5678 gives "1,234.568"; n2Formatter below
	 * drops decimals for counts.
	 */
	private static final NumberFormat n1Formatter = new DecimalFormat("#,##0.###");
	private static final NumberFormat n2Formatter = new DecimalFormat("#,##0");

	/**
	 * Returns a pretty formatted table of LEE Stats data.
	 * 
	 * @param leeStats Map of Timestamp to LeeStatsEntry
	 * @return Formatted table of LEE Stats data
	 */
	private static String renderLeeStats(Map<Long, LeeStatsEntry> leeStats) {
		String result = "";
		// An empty map yields an empty string; showLeeStats prints its own "No data" line for that
		// case.
		if (leeStats.isEmpty()) return result;

		// Prepare the table
		TableUtility.Column[] statsColumns = new TableUtility.Column[] {
				new TableUtility.Column("Timestamp", 30),
				new TableUtility.Column("Latest LEE (seconds)", 30),
				new TableUtility.Column("Minimum LEE (seconds)", 30),
				new TableUtility.Column("Maximum LEE (seconds)", 30),
				new TableUtility.Column("Average LEE (seconds)", 30),
				new TableUtility.Column("Sample Size (Events)", 30),
		};
		TableUtility.Table statsTable = new TableUtility.Table(
				"Lag End-to-End (LEE) Time Series Statistics",
				true, statsColumns, true, true);

		// Prepare the entry to sum all other aggregates
		LeeStatsEntry sumEntry = new LeeStatsEntry();

		// Add time series entries
		DateFormat t1Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zz");
		for (Map.Entry<Long, LeeStatsEntry> stats: leeStats.entrySet()) {
			LeeStatsEntry statsEntry = stats.getValue();
			// Null or zero-count buckets still get a row of dots so the time series keeps every
			// timestamp, but they are left out of the overall sum.
			if (statsEntry == null || statsEntry.getCount() == 0) {
				// No data
				statsTable.addRow(t1Formatter.format(stats.getKey()), ".", ".", ".", ".", ".");
				continue;
			}
			// Add current stats to summary
			sumEntry.addStats(statsEntry);
			// Add row to table
			statsTable.addRow(
					t1Formatter.format(stats.getKey()),
					n1Formatter.format(statsEntry.getLatest()),
					n1Formatter.format(statsEntry.getMin()),
					n1Formatter.format(statsEntry.getMax()),
					n1Formatter.format(statsEntry.getAverage()),
					n2Formatter.format(statsEntry.getCount()));
		}

		// Add a summary table, if we have a timeseries
		if (leeStats.size() > 1) {
			// The summary table reuses the same columns so it lines up under the series table when
			// stacked.
			TableUtility.Table annexTable = new TableUtility.Table("", false, statsColumns, false, true);
			// sumEntry is never null here; the zero-count check is what applies when every bucket
			// was empty.
			if (sumEntry == null || sumEntry.getCount() == 0) {
				// No data
				annexTable.addRow("Overall", ".", ".", ".", ".", ".");
			}
			else {
				// Add row to table
				annexTable.addRow(
					"Overall",
					n1Formatter.format(sumEntry.getLatest()),
					n1Formatter.format(sumEntry.getMin()),
					n1Formatter.format(sumEntry.getMax()),
					n1Formatter.format(sumEntry.getAverage()),
					n2Formatter.format(sumEntry.getCount()));
			}
			// Stack the tables
			TableUtility.TableStack stack = new TableUtility.TableStack();
			stack.add(statsTable, annexTable);
			result = stack.toString();
		}
		else {
			// Just the table
			result = statsTable.toString();
		}

		return result;
	}

	/**
	 * Returns a pretty formatted JSON of LEE Stats data.
	 * 
	 * @param leeStats Map of Timestamp to LeeStatsEntry
	 * @return Formatted JSON of LEE Stats data
	 */
	private static JSONArray renderLeeStatsAsJson(Map<Long, LeeStatsEntry> leeStats) throws JSONException {
		JSONArray statsArray = new JSONArray();
		// Unlike the table view, empty buckets are skipped entirely, so the array can have fewer
		// entries than the map.
		if (leeStats.isEmpty()) return statsArray;

		// Prepare the entry to sum all other aggregates
		LeeStatsEntry sumEntry = new LeeStatsEntry();

		// Add time series entries
		DateFormat t2Formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		for (Map.Entry<Long, LeeStatsEntry> stats: leeStats.entrySet()) {
			LeeStatsEntry statsEntry = stats.getValue();
			if (statsEntry == null || statsEntry.getCount() == 0) {
				// No data
				continue;
			}
			// Add current stats to summary
			sumEntry.addStats(statsEntry);
			// Add JSON object to return array
			JSONObject leeJSONObject = new JSONObject();
			// Values are formatted strings rather than numbers, including grouping commas, so API
			// consumers must parse them.
			leeJSONObject.put("timestamp", t2Formatter.format(stats.getKey()));
			leeJSONObject.put("lastLEE", n1Formatter.format(statsEntry.getLatest()));
			leeJSONObject.put("minLEE", n1Formatter.format(statsEntry.getMin()));
			leeJSONObject.put("maxLEE", n1Formatter.format(statsEntry.getMax()));
			leeJSONObject.put("avgLEE", n1Formatter.format(statsEntry.getAverage()));
			leeJSONObject.put("sampleSize", n2Formatter.format(statsEntry.getCount()));
			statsArray.put(leeJSONObject);
		}

		// Add a summary object, if we have a timeseries
		if (leeStats.size() > 1) {
			// The "Overall" object appears only when the map has several buckets and at least one
			// held data, so callers must not assume it is last or present.
			if (sumEntry != null && sumEntry.getCount() != 0) {
				// Add JSON object to return array
				JSONObject leeJSONObject = new JSONObject();
				leeJSONObject.put("timestamp", "Overall");
				leeJSONObject.put("lastLEE", n1Formatter.format(sumEntry.getLatest()));
				leeJSONObject.put("minLEE", n1Formatter.format(sumEntry.getMin()));
				leeJSONObject.put("maxLEE", n1Formatter.format(sumEntry.getMax()));
				leeJSONObject.put("avgLEE", n1Formatter.format(sumEntry.getAverage()));
				leeJSONObject.put("sampleSize", n2Formatter.format(sumEntry.getCount()));
				statsArray.put(leeJSONObject);
			}
		}

		return statsArray;
	}

	/**
	 * Shows details of LEE time series stats
	 */
	public static Object showLeeStats(MetaInfo.Source sourceObj,
			MetaInfo.Target targetObj,
			long startTime, long endTime, int interval,
			AuthToken clToken, Context ctx)
					throws MonitoringServerException, JSONException {

		// Fetch stats
		Map<Long, LeeStatsEntry> leeStats = MonitorReportUtility.getLeeStats(sourceObj.uuid,
				targetObj.uuid, startTime, endTime, interval);

		// API callers get the JSON array and nothing is printed; other callers get the text, which
		// is both printed and returned.
		boolean returnJson = ctx.getCaller() == Context.Caller.API;
		if (returnJson) {
			return renderLeeStatsAsJson(leeStats);
		}

		// Build the LEE Stats display tables
		StringBuilder sb = new StringBuilder();
		DateFormat t1Formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zz");
		sb.append("\nEnd-to-End Lag statistics from Source: "+ sourceObj.getFullName()
		+", to Target: " + targetObj.getFullName()+" \n");
		// Start and end are epoch milliseconds formatted in the default time zone.
		sb.append("Starting: "+t1Formatter.format(startTime)+", Ending: "+t1Formatter.format(endTime)+" \n");
		if (leeStats.isEmpty()) {
			// No data available!
			sb.append("No data available. \n");
		}
		else sb.append(renderLeeStats(leeStats));
		String renderAsTable = sb.toString();

		CommandLineProcessor.printfln(renderAsTable, ctx.getRenderer());

		return renderAsTable;
	}

	/**
	 * Shows all targets in an application and its LEE stats flattened
	 */
	public static Object showLagEnd2End(MetaInfo.Flow appObj,
			boolean showStats,	AuthToken clToken, Context ctx)
					throws MetaDataRepositoryException, JSONException {

		// Build a list of targets in this application, in the first level
		Set<UUID> targets = new HashSet<>();
		// Only targets directly in the application and in its immediate subflows are collected;
		// deeper nested flows are not searched.
		targets.addAll(appObj.getObjects(EntityType.TARGET));
		// Check the subflows for targets too, but only in the first level
		Set<UUID> flows = appObj.getObjects(EntityType.FLOW);
		for (UUID flowId: flows) {
			// The cast assumes every FLOW id resolves to a Flow; a missing object would give a
			// null and fail on the next line.
			MetaInfo.Flow flowObj = (MetaInfo.Flow) MetadataRepository.getINSTANCE().getMetaObjectByUUID(flowId, clToken);
			targets.addAll(flowObj.getObjects(EntityType.TARGET));
		}

		// Fetch a list of LEE for each target
		List<MonitorLeeEntry> monLeeList = new ArrayList<>();
		for (UUID targetId: targets) {
			// Get the LEE for this target
			String[] fields = new String[0];
			Map<String, Object> filter = new HashMap<String, Object>();
			Map<String, Object> report = MonitorReportUtility.getEntitySummary(targetId, fields, filter);
			if (report != null && !report.isEmpty()) {
				// If it fetched an object
				Object lee = CluiMonitorView.getOneValue("lag-end2end", report, ".");
				if (!lee.equals(".")) {
					// If it fetched an LEE metric
					monLeeList.addAll(((LeeMonitorMetrics)lee).getData());
				}
			}
		}

		// Entries from all targets are merged into one metrics object before rendering.
		LeeMonitorMetrics lagEnd2End = new LeeMonitorMetrics(monLeeList);

		boolean returnJson = ctx.getCaller() == Context.Caller.API;
		if (returnJson) {
			return lagEnd2End.renderAsJson(showStats);
		}

		// Assemble what we have
		StringBuilder sb = new StringBuilder();
		sb.append("\nEnd-to-End Lag from all the targets for the application: "+ appObj.getFullName()+" \n");
		if (lagEnd2End.isEmpty()) {
			// No data available!
			sb.append("No data available. \n");
		}
		else sb.append(lagEnd2End.render(showStats));
		String renderAsTable = sb.toString();

		CommandLineProcessor.printfln(renderAsTable, ctx.getRenderer());

		return renderAsTable;
	}

	/**
	 * Shows all targets in the system and its LEE stats flattened
	 */
	public static Object showLagEnd2End(MetaInfo.Source sourceObj,
			MetaInfo.Target targetObj,
			boolean showStats, AuthToken clToken, Context ctx)
					throws MetaDataRepositoryException, JSONException {

		// Build the list of targets: all in the system, or just the given one
		Set<MetaInfo.MetaObject> targets = new HashSet<>();
		// A null target means every target in the system; otherwise only the given one is queried.
		if (targetObj == null)
			targets = (Set<MetaInfo.MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.TARGET, clToken );
		else targets.add(targetObj);

		// Fetch a list of LEE for each target
		List<MonitorLeeEntry> monLeeList = new ArrayList<>();
		for (MetaInfo.MetaObject targetMeta: targets) {
			// Get the LEE for this target
			String[] fields = new String[0];
			Map<String, Object> filter = new HashMap<String, Object>();
			Map<String, Object> report = MonitorReportUtility.getEntitySummary(targetMeta.uuid, fields, filter);
			if (report != null && !report.isEmpty()) {
				// If it fetched an object
				Object lee = CluiMonitorView.getOneValue("lag-end2end", report, ".");
				if (!lee.equals(".")) {
					// If it fetched an LEE metric
					if (sourceObj == null) {
						// Add everything
						monLeeList.addAll(((LeeMonitorMetrics)lee).getData());
					}
					else {
						// Select for one source only
						for (MonitorLeeEntry entry: ((LeeMonitorMetrics)lee).getData()) {
							// Source filtering compares full names, so the entry's source must be
							// in the same fully qualified form.
							if (entry.source.equals(sourceObj.getFullName())) {
								monLeeList.add(entry);
							}
						}
					}
				}
			}
		}

		LeeMonitorMetrics lagEnd2End = new LeeMonitorMetrics(monLeeList);

		boolean returnJson = ctx.getCaller() == Context.Caller.API;
		if (returnJson) {
			return lagEnd2End.renderAsJson(showStats);
		}

		// Assemble what we have
		String sourceName = (sourceObj == null ? "*" : sourceObj.getFullName());
		String targetName = (targetObj == null ? "*" : targetObj.getFullName());
		StringBuilder sb = new StringBuilder();
		sb.append("\nEnd-to-End Lag from Source: "+ sourceName +", to Target: " +targetName + " \n");
		if (lagEnd2End.isEmpty()) {
			// No data available!
			sb.append("No data available. \n");
		}
		else sb.append(lagEnd2End.render(showStats));
		String renderAsTable = sb.toString();

		CommandLineProcessor.printfln(renderAsTable, ctx.getRenderer());

		return renderAsTable;
	}
}
