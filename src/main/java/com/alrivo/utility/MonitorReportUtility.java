package com.alrivo.utility;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.lee.LeeMonitorMetrics;
import com.alrivo.runtime.lee.LeeStatsEntry;
import com.alrivo.runtime.lee.MonitorLeeEntry;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitoringApiQueryHandler;
import com.alrivo.runtime.monitor.MonitoringServerException;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;
import com.alrivo.waction.WactionKey;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

/**
 * Reads of the monitoring store for reports: entity summaries, LEE statistics over time, and the
 * parsing of report times and rollup intervals.
 */
public class MonitorReportUtility {

	private static final Logger logger = LogManager.getLogger(MonitorReportUtility.class);

	private static final String STORE = "Taldadex_Monitor";

	/**
	 * Tried in order, and the first pattern that parses the whole text wins. These forms carry no
	 * zone, so they are read in this node's default zone.
	 */
	private static final String[] DATE_TIME_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd'T'HH:mm", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm" };
	private static final String[] TIME_FORMATS = { "HH:mm:ss", "HH:mm" };

	/**
	 * The entity's summary from the monitoring store, asked of the first server; null when the
	 * store holds nothing for it. A "time-series-data" entry maps each type to its (time, value)
	 * pairs.
	 */
	public static Map<String, Object> getEntitySummary(UUID entityID, String[] fields, Map<String, Object> filter) {
		HazelcastInstance hz = HazelcastSingleton.get();
		// Only the first server is asked, so one answer is expected. No server means no data, and
		// the caller sees an unchecked exception.
		Set<Member> servers = DistributedExecutionManager.getFirstServer(hz);
		if (servers.isEmpty()) {
			throw new RuntimeException("No available Node to get Monitor data");
		}
		Collection<Map<WactionKey, Map<String, Object>>> results = DistributedExecutionManager.exec(hz,
				new MonitoringApiQueryHandler(STORE, new WactionKey(entityID, null), fields, filter, null, false), servers);
		if (results == null || results.isEmpty()) {
			return null;
		}
		Map<WactionKey, Map<String, Object>> result = results.iterator().next();
		if (result == null || result.isEmpty()) {
			return null;
		}
		// Copied so that replacing the time series below does not write into the result map that
		// was returned.
		Map<String, Object> summary = new HashMap<>(result.values().iterator().next());
		Object series = summary.get("time-series-data");
		if (series instanceof Map) {
			HashMap<String, List<Pair<?, ?>>> pairs = new HashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) series).entrySet()) {
				List<Pair<?, ?>> list = new ArrayList<>();
				for (Object point : (List<?>) e.getValue()) {
					// Each point arrives as a two-element array of time and value. Any other shape
					// throws ClassCastException.
					Object[] p = (Object[]) point;
					list.add(new Pair<Object, Object>(p[0], p[1]));
				}
				pairs.put(String.valueOf(e.getKey()), list);
			}
			summary.put("time-series-data", pairs);
		}
		return summary;
	}

	/**
	 * The LEE from the source (any source when null) to the target between the two times, in
	 * buckets of interval milliseconds keyed by their start (one bucket when interval is not
	 * positive). Empty when the target has no LEE in that time.
	 */
	public static Map<Long, LeeStatsEntry> getLeeStats(UUID sourceID, UUID targetID, long startTime, long endTime,
			int interval) throws MonitoringServerException {
		if (targetID == null) {
			throw new MonitoringServerException("A target is needed for LEE statistics");
		}
		if (endTime < startTime) {
			throw new MonitoringServerException("The end time is before the start time");
		}
		String sourceName = null;
		if (sourceID != null) {
			try {
				MetaInfo.MetaObject source = MetadataRepository.getINSTANCE().getMetaObjectByUUID(sourceID,
						WASecurityManager.get().getTOKEN());
				if (source == null) {
					throw new MonitoringServerException("No source with id " + sourceID);
				}
				sourceName = source.getFullName();
			} catch (MonitoringServerException e) {
				throw e;
			} catch (Exception e) {
				throw new MonitoringServerException("Cannot read the source " + sourceID + ": " + e.getMessage());
			}
		}
		String lee = MonitorEvent.Type.LAG_END2END.getDatumName();
		Map<String, Object> filter = new HashMap<>();
		filter.put("start-time", startTime);
		filter.put("end-time", endTime);
		filter.put("time-series-fields", lee);
		Map<String, Object> summary;
		try {
			summary = getEntitySummary(targetID, new String[] { "time-series" }, filter);
		} catch (RuntimeException e) {
			logger.warn("Monitoring store not reachable", e);
			throw new MonitoringServerException("Monitoring data not available: " + e.getMessage());
		}
		Map<Long, LeeStatsEntry> stats = new TreeMap<>();
		if (summary == null || !(summary.get("time-series-data") instanceof Map)) {
			return stats;
		}
		List<?> points = (List<?>) ((Map<?, ?>) summary.get("time-series-data")).get(lee);
		if (points == null || points.isEmpty()) {
			return stats;
		}
		// With no positive interval, one bucket spans the whole range; e.g. start 1000 and end
		// 1999 give width 1000 and a single slot at 1000.
		long width = interval > 0 ? interval : Math.max(1L, endTime - startTime + 1);
		// All buckets are created first, so empty periods still appear as keys; e.g. start 1000,
		// end 4000, interval 1000 give slots 1000, 2000, 3000 and 4000.
		for (long slot = startTime; slot <= endTime; slot += width) {
			stats.put(slot, new LeeStatsEntry());
		}
		Set<String> seen = new HashSet<>();
		boolean any = false;
		for (Object o : points) {
			Pair<?, ?> point = (Pair<?, ?>) o;
			if (!(point.second instanceof LeeMonitorMetrics)) {
				continue;
			}
			long time = ((Number) point.first).longValue();
			// Rounds down to the start of the point's bucket; e.g. start 1000, width 1000, time
			// 2500 gives 1000 + 1500/1000*1000 = 2000.
			long slot = startTime + (time - startTime) / width * width;
			LeeStatsEntry bucket = stats.get(slot);
			// A point past the last created slot has no bucket and is dropped.
			if (bucket == null) {
				continue;
			}
			for (MonitorLeeEntry entry : ((LeeMonitorMetrics) point.second).getData()) {
				if (sourceName != null && !sourceName.equals(entry.source)) {
					continue;
				}
				// The same source, target and time can come in more than one point; this key
				// counts such an entry once.
				if (seen.add(entry.source + "|" + entry.target + "|" + entry.at)) {
					bucket.addStats(entry.recentStats);
					any = true;
				}
			}
		}
		// With no matching entry at all, the caller gets an empty map rather than a row of empty
		// buckets.
		if (!any) {
			stats.clear();
		}
		return stats;
	}

	/**
	 * A report time as epoch milliseconds: a number of milliseconds, an ISO date-time with offset,
	 * a date and time, a date, or a time of today; null when the text is none of these.
	 */
	public static Long convertToTimestamp(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.isEmpty()) {
			return null;
		}
		// Nine or more digits are taken as epoch milliseconds; shorter digit strings go on to the
		// date forms. Over 19 digits, Long.valueOf throws NumberFormatException.
		if (s.matches("\\d{9,}")) {
			return Long.valueOf(s);
		}
		ZoneId zone = ZoneId.systemDefault();
		try {
			// An ISO date-time with an offset carries its own zone, so the node's zone is not
			// used.
			return OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			// other forms below
		}
		for (String f : DATE_TIME_FORMATS) {
			try {
				return LocalDateTime.parse(s, DateTimeFormatter.ofPattern(f)).atZone(zone).toInstant().toEpochMilli();
			} catch (DateTimeParseException e) {
				// next form
			}
		}
		try {
			return LocalDate.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd")).atStartOfDay(zone).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			// next form
		}
		for (String f : TIME_FORMATS) {
			try {
				// A time alone is placed on today's date in the node's zone.
				return LocalTime.parse(s, DateTimeFormatter.ofPattern(f)).atDate(LocalDate.now(zone)).atZone(zone).toInstant()
						.toEpochMilli();
			} catch (DateTimeParseException e) {
				// next form
			}
		}
		return null;
	}

	/**
	 * 15m, 30m or 1h in milliseconds; null for anything else.
	 */
	public static Integer getRollupIntervalInMillis(String interval) {
		if (interval == null) {
			return null;
		}
		// Trimmed and lowercased, so " 1H " matches. The largest result, 3,600,000, fits an int.
		switch (interval.trim().toLowerCase()) {
			case "15m":
				return 15 * 60 * 1000;
			case "30m":
				return 30 * 60 * 1000;
			case "1h":
				return 60 * 60 * 1000;
			default:
				return null;
		}
	}
}
