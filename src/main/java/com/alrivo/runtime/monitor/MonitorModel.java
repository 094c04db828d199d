/*
 * Feeds a cluster-wide Hazelcast map from a daemon timer and answers monitoring queries from it.
 * Each round, collect gathers the drained events plus this node's own and its open components'
 * readings under one timestamp. store then groups them by entity and, holding that entity's
 * cluster lock, folds them into the entity's per-server data. query reads an entity and, for a
 * flow, its dependencies; summary builds the answer, using combine and merge to fold several
 * servers' latest values into one and series to merge and bucket their time series. start must be
 * called for rounds to run, while queries read whatever the map holds.
 */
package com.alrivo.runtime.monitor;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.Version;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.lee.LeeMonitorMetrics;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;
import com.alrivo.waction.WactionKey;
import com.hazelcast.core.IMap;

/**
 * The monitoring store. Every server node drains the monitor events its components reported,
 * adds its own CPU and free memory readings, and keeps, per entity and server, the latest value
 * of each metric type and a bounded time series of it in a cluster-wide Hazelcast map. Queries
 * give an entity's summary, either for one server or rolled up over all servers that reported.
 */
public class MonitorModel {

	private static final Logger logger = LogManager.getLogger(MonitorModel.class);

	/**
	 * Fixed ids of two external entities that have no metadata object: metaObject skips the
	 * repository for them and summary gives them fixed names.
	 */
	public static final UUID ES_SERVER_UUID = new UUID("01e2c3ec-0000-0003-8000-000000000003");
	public static final UUID ES_ENTITY_UUID = new UUID("01e2c3ec-0000-0004-8000-000000000004");
	public static final UUID KAFKA_SERVER_UUID = new UUID("01e2c3ec-0000-0005-8000-000000000005");
	public static final UUID KAFKA_ENTITY_UUID = new UUID("01e2c3ec-0000-0006-8000-000000000006");

	static final String STORE_NAME = "Taldadex_Monitor";

	/**
	 * Name of the shared Hazelcast map, so every node reads and writes the same entries.
	 */
	private static final String MAP_NAME = "#MonitorModel";
	private static final long PERIOD_MS = 5000L;
	/**
	 * Per type and server; if a type gets one point per five-second round, 720 points cover one
	 * hour.
	 */
	private static final int MAX_SERIES_POINTS = 720;

	/**
	 * Field name that asks for, and summary key that holds, the combined latest values.
	 */
	private static final String MOST_RECENT_DATA = "most-recent-data";
	/**
	 * Field name that asks for series; the answer goes under TIME_SERIES_DATA instead.
	 */
	private static final String TIME_SERIES = "time-series";
	private static final String TIME_SERIES_DATA = "time-series-data";

	/**
	 * Null while stopped; read and written only inside the synchronized start and stop.
	 */
	private static ScheduledExecutorService executor;

	/**
	 * What one server reported for one entity: the latest value and time of each type (by datum
	 * name), and each type's time series, oldest first.
	 */
	static class ServerData implements Serializable {
		private static final long serialVersionUID = 6157203325404470215L;

		/**
		 * Insertion-ordered by datum name, holding the newest value of each type.
		 */
		final Map<String, Object> latest = new LinkedHashMap<>();
		final Map<String, Long> times = new HashMap<>();
		/**
		 * Each point is {timestamp as Long, value}; series casts the first element back to Long.
		 */
		final Map<String, LinkedList<Object[]>> series = new HashMap<>();
		/**
		 * Largest timestamp of any reading added, including older ones that arrive late.
		 */
		long lastUpdate;
		/**
		 * JVM start time, set only on the entry a server stores about itself; 0 otherwise.
		 */
		long startTime;

		void add(MonitorEvent<?> event) {
			String datum = event.getType().getDatumName();
			Long previous = times.get(datum);
			// An older reading arriving late does not replace the latest value, but an equal
			// timestamp does, so the later add wins a tie.
			if (previous == null || previous <= event.getTimeStamp()) {
				latest.put(datum, event.getValue());
				times.put(datum, event.getTimeStamp());
			}
			LinkedList<Object[]> points = series.computeIfAbsent(datum, k -> new LinkedList<>());
			// Points go in arrival order, even when an older reading arrives after a newer one.
			points.add(new Object[] { event.getTimeStamp(), event.getValue() });
			// Drops the oldest points so no series exceeds MAX_SERIES_POINTS.
			while (points.size() > MAX_SERIES_POINTS) {
				points.removeFirst();
			}
			lastUpdate = Math.max(lastUpdate, event.getTimeStamp());
		}
	}

	/**
	 * All servers' data for one entity.
	 */
	static class EntityData implements Serializable {
		private static final long serialVersionUID = -2407346106925930117L;

		/**
		 * Keyed by server id; the key can be null when neither an event nor this node has a server
		 * id.
		 */
		final Map<UUID, ServerData> servers = new LinkedHashMap<>();
	}

	private MonitorModel() {
	}

	/**
	 * Starts taking this node's monitor events into the store every few seconds.
	 */
	public static synchronized void start() {
		// A second start while running is ignored.
		if (executor != null) {
			return;
		}
		// A daemon thread, so the timer never keeps the JVM from exiting; having one thread also
		// means rounds never overlap.
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "MonitorModel");
			t.setDaemon(true);
			return t;
		});
		// Exceptions are caught because scheduleAtFixedRate stops all later runs once a run
		// throws; the first round runs at once.
		executor.scheduleAtFixedRate(() -> {
			try {
				collect();
			} catch (Throwable e) {
				logger.warn("Monitor round failed", e);
			}
		}, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
		logger.info("Monitor model started");
	}

	public static synchronized void stop() {
		if (executor == null) {
			return;
		}
		// shutdownNow interrupts a round in progress; a later start builds a new executor.
		executor.shutdownNow();
		executor = null;
		logger.info("Monitor model stopped");
	}

	private static IMap<UUID, EntityData> map() {
		return HazelcastSingleton.get().getMap(MAP_NAME);
	}

	/**
	 * One round: the events reported since the last round, this server's own readings and those of
	 * the components open on it; a component with no readings of its own (an application, a stream)
	 * is still recorded as running here.
	 */
	private static void collect() {
		// One timestamp for every reading this node makes in the round, so they line up in the
		// series.
		long now = System.currentTimeMillis();
		List<MonitorEvent> events = new ArrayList<>(MonitorCollector.drain());
		Set<UUID> open = new HashSet<>();
		BaseServer server = BaseServer.getBaseServer();
		UUID serverID = server == null ? null : server.getServerID();
		// Without a server id only the drained events are stored; no own or component readings are
		// made.
		if (serverID != null) {
			// The server reports about itself, so its id is both server and entity.
			MonitorEventsCollection own = new MonitorEventsCollection(now, null, serverID, serverID);
			OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			// Process CPU load is only on the com.sun extension of the bean; on other JVMs no CPU
			// reading is made.
			if (os instanceof com.sun.management.OperatingSystemMXBean) {
				double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
				// A negative load means the value is not available, and then no reading is added.
				if (load >= 0) {
					own.add(MonitorEvent.Type.CPU_PER_CORE_PCT, (float) (load * 100));
				}
			}
			Runtime rt = Runtime.getRuntime();
			long max = rt.maxMemory();
			// Free heap counts unused allocated heap plus heap not yet allocated: for example max
			// 1000 MB, total 600 MB and free 200 MB give 600 MB free, or 60%.
			long free = rt.freeMemory() + (max - rt.totalMemory());
			own.add(MonitorEvent.Type.MEMORY_FREE_PCT, (float) (free * 100.0 / max));
			own.add(MonitorEvent.Type.LATEST_ACTIVITY, now);
			events.addAll(own.getEvents());
			// Iterates a copy of the open objects, so changes to that map during the round do not
			// disturb the loop; each open component is remembered even if it adds no readings.
			for (FlowComponent component : new ArrayList<>(server.openObjects.values())) {
				events.addAll(component.addMonitorEvents(now, serverID).getEvents());
				open.add(component.getMetaID());
			}
		}
		// Called even when serverID is null, so drained events are still stored.
		store(events, serverID, open);
	}

	private static void store(List<MonitorEvent> events, UUID ownServerID, Set<UUID> open) {
		// Events with no entity, type or value are dropped, and the rest are grouped per entity in
		// first-seen order.
		Map<UUID, List<MonitorEvent<?>>> byEntity = new LinkedHashMap<>();
		for (MonitorEvent<?> event : events) {
			if (event.getEntityID() == null || event.getType() == null || event.getValue() == null) {
				continue;
			}
			byEntity.computeIfAbsent(event.getEntityID(), k -> new ArrayList<>()).add(event);
		}
		// Open components with no readings get an empty list so they are still written below.
		for (UUID id : open) {
			byEntity.putIfAbsent(id, new ArrayList<>());
		}
		if (byEntity.isEmpty()) {
			return;
		}
		IMap<UUID, EntityData> map = map();
		// Same for every entity this round; stored as startTime on this node's own entries.
		long jvmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
		for (Map.Entry<UUID, List<MonitorEvent<?>>> entry : byEntity.entrySet()) {
			UUID entity = entry.getKey();
			// The Hazelcast key lock spans the cluster, so two nodes updating one entity's data do
			// not overwrite each other's servers between the get and the set.
			map.lock(entity);
			try {
				EntityData data = map.get(entity);
				if (data == null) {
					data = new EntityData();
				}
				// Marks the component as running on this server even with no readings.
				if (open.contains(entity)) {
					data.servers.computeIfAbsent(ownServerID, k -> new ServerData());
				}
				for (MonitorEvent<?> event : entry.getValue()) {
					// Events with no server id are filed under this node.
					UUID server = event.getServerID() != null ? event.getServerID() : ownServerID;
					ServerData sd = data.servers.computeIfAbsent(server, k -> new ServerData());
					// Only this node's own entry gets the JVM start time, which summary turns into
					// uptime.
					if (server != null && server.equals(ownServerID)) {
						sd.startTime = jvmStart;
					}
					sd.add(event);
				}
				// Changes to data reach the map only through this set.
				map.set(entity, data);
			} finally {
				// Unlocked in finally so a failure on one entity does not leave its key locked.
				map.unlock(entity);
			}
		}
	}

	/**
	 * Summaries of the entity named by the key: with perServer one per server that reported, keyed
	 * by entity and server; otherwise one, for the key's server (or the filter's "serverInfo"),
	 * or rolled up over all servers when neither names one. Empty when nothing is known, except
	 * that a time-series query answers with the entity's (then empty) series.
	 */
	static Map<WactionKey, Map<String, Object>> query(WactionKey key, String[] fields, Map<String, Object> filter,
			boolean perServer) {
		// A null filter acts as an empty one.
		Map<String, Object> f = filter == null ? new HashMap<>() : filter;
		UUID entity = key.id;
		// A server in the key wins over the filter's serverInfo; null here means all servers.
		UUID server = key.key != null ? key.key : toUUID(f.get("serverInfo"));
		Set<String> wanted = new HashSet<>(fields == null ? new ArrayList<>() : Arrays.asList(fields));
		// No fields at all asks for the latest values only; series are sent only when asked for by
		// name.
		boolean withRecent = wanted.isEmpty() || wanted.contains(MOST_RECENT_DATA);
		boolean withSeries = wanted.contains(TIME_SERIES);

		IMap<UUID, EntityData> map = map();
		EntityData data = map.get(entity);
		// Null when the metadata lookup fails, and for the two fixed external ids.
		MetaInfo.MetaObject meta = metaObject(entity);

		// Only the chosen server's entry, or every server's when none is chosen.
		Map<UUID, ServerData> own = new LinkedHashMap<>();
		if (data != null) {
			for (Map.Entry<UUID, ServerData> e : data.servers.entrySet()) {
				if (server == null || server.equals(e.getKey())) {
					own.put(e.getKey(), e.getValue());
				}
			}
		}

		Map<UUID, Map<UUID, ServerData>> children = new LinkedHashMap<>();
		// A flow also takes its deep dependencies' data under the same server choice; dependencies
		// with no such data are skipped.
		if (meta instanceof MetaInfo.Flow) {
			for (UUID child : ((MetaInfo.Flow) meta).getDeepDependencies()) {
				EntityData cd = map.get(child);
				if (cd == null) {
					continue;
				}
				Map<UUID, ServerData> selected = new LinkedHashMap<>();
				for (Map.Entry<UUID, ServerData> e : cd.servers.entrySet()) {
					if (server == null || server.equals(e.getKey())) {
						selected.put(e.getKey(), e.getValue());
					}
				}
				if (!selected.isEmpty()) {
					children.put(child, selected);
				}
			}
		}

		Map<WactionKey, Map<String, Object>> result = new LinkedHashMap<>();
		// With nothing known the answer is empty, unless series were asked for; then, without
		// perServer, one summary with empty series still comes back.
		if (own.isEmpty() && children.isEmpty() && !withSeries) {
			return result;
		}
		// Each server seen on the entity or any dependency gets its own summary holding only that
		// server's data; HashSet order leaves the order of these summaries unspecified.
		if (perServer) {
			Set<UUID> servers = new HashSet<>(own.keySet());
			for (Map<UUID, ServerData> c : children.values()) {
				servers.addAll(c.keySet());
			}
			for (UUID s : servers) {
				Map<UUID, ServerData> o = new LinkedHashMap<>();
				if (own.containsKey(s)) {
					o.put(s, own.get(s));
				}
				Map<UUID, Map<UUID, ServerData>> ch = new LinkedHashMap<>();
				for (Map.Entry<UUID, Map<UUID, ServerData>> c : children.entrySet()) {
					if (c.getValue().containsKey(s)) {
						ch.put(c.getKey(), java.util.Collections.singletonMap(s, c.getValue().get(s)));
					}
				}
				result.put(new WactionKey(entity, s), summary(entity, meta, o, ch, f, withRecent, withSeries));
			}
		} else {
			// One summary keyed by the chosen server, or by null for a rollup over every server.
			result.put(new WactionKey(entity, server), summary(entity, meta, own, children, f, withRecent, withSeries));
		}
		return result;
	}

	private static Map<String, Object> summary(UUID entity, MetaInfo.MetaObject meta, Map<UUID, ServerData> own,
			Map<UUID, Map<UUID, ServerData>> children, Map<String, Object> filter, boolean withRecent, boolean withSeries) {
		Map<String, Object> summary = new LinkedHashMap<>();
		// The id goes inside a map under uuidstring rather than as a bare string.
		summary.put("id", Collections.singletonMap("uuidstring", entity.getUUIDString()));
		if (meta != null) {
			summary.put("name", meta.name);
			summary.put("ns-name", meta.nsName);
			// Servers are named by their plain name, everything else by its full name.
			summary.put("full-name", meta.type == EntityType.SERVER ? meta.name : meta.getFullName());
			summary.put("type", meta.type == null ? null : meta.type.name());
		} else if (ES_ENTITY_UUID.equals(entity)) {
			summary.put("name", "ElasticSearch");
			summary.put("full-name", "ElasticSearch");
		} else if (KAFKA_ENTITY_UUID.equals(entity)) {
			summary.put("name", "Kafka");
			summary.put("full-name", "Kafka");
		}

		// Combined latest values of the entity's own servers; dependencies only feed rate,
		// activity and server count below.
		Map<String, Object> recent = combine(own.values());
		// Counts distinct servers across the entity and, for a flow, its dependencies.
		Set<UUID> servers = new HashSet<>(own.keySet());
		long latestActivity = 0;
		for (ServerData sd : own.values()) {
			latestActivity = Math.max(latestActivity, sd.lastUpdate);
		}
		// For a flow, rate is its own RATE when it has one, else the sum of its dependencies'
		// rates; source-rate sums those of SOURCE dependencies. For example dependency rates 10 (a
		// source) and 5 give rate 15 and source-rate 10.
		if (meta instanceof MetaInfo.Flow) {
			summary.put("status", ((MetaInfo.Flow) meta).flowStatus);
			float rate = 0, sourceRate = 0;
			for (Map.Entry<UUID, Map<UUID, ServerData>> c : children.entrySet()) {
				servers.addAll(c.getValue().keySet());
				Map<String, Object> values = combine(c.getValue().values());
				for (ServerData sd : c.getValue().values()) {
					latestActivity = Math.max(latestActivity, sd.lastUpdate);
				}
				Object r = values.get(MonitorEvent.Type.RATE.getDatumName());
				if (r instanceof Number) {
					rate += ((Number) r).floatValue();
					MetaInfo.MetaObject child = metaObject(c.getKey());
					if (child != null && child.type == EntityType.SOURCE) {
						sourceRate += ((Number) r).floatValue();
					}
				}
			}
			Object ownRate = recent.get(MonitorEvent.Type.RATE.getDatumName());
			summary.put("rate", ownRate instanceof Number ? ownRate : rate);
			summary.put("source-rate", sourceRate);
		} else {
			Object rate = recent.get(MonitorEvent.Type.RATE.getDatumName());
			if (rate != null) {
				summary.put("rate", rate);
			}
		}
		Object cpu = recent.get(MonitorEvent.Type.CPU_PER_CORE_PCT.getDatumName());
		if (cpu != null) {
			summary.put("cpu-rate", cpu);
		}
		Object memory = recent.get(MonitorEvent.Type.MEMORY_FREE_PCT.getDatumName());
		if (memory != null) {
			summary.put("memory-free", memory);
		}
		// Latest activity is the largest of every included server's last update and the
		// LATEST_ACTIVITY value; 0 means none and is left out.
		Object activity = recent.get(MonitorEvent.Type.LATEST_ACTIVITY.getDatumName());
		if (activity instanceof Number) {
			latestActivity = Math.max(latestActivity, ((Number) activity).longValue());
		}
		if (latestActivity > 0) {
			summary.put("latest-activity", latestActivity);
		}
		summary.put("num-servers", servers.size());
		// Uptime needs the entry the server stored about itself, keyed by its own id as both
		// entity and server; the version is that of the node running this query.
		if (meta != null && meta.type == EntityType.SERVER) {
			ServerData sd = own.get(entity);
			if (sd != null && sd.startTime > 0) {
				summary.put("uptime", uptime(System.currentTimeMillis() - sd.startTime));
			}
			summary.put("version", Version.getVersionString());
		}

		if (withRecent) {
			// An optional comma-separated list of datum names, matched without regard to case,
			// trims the latest values; recent is a fresh map, so no stored data changes.
			Object wantedFields = filter.get("most-recent-data-fields");
			if (wantedFields != null && !wantedFields.toString().trim().isEmpty()) {
				Set<String> keep = new HashSet<>();
				for (String w : wantedFields.toString().split(",")) {
					keep.add(w.trim().toLowerCase());
				}
				recent.keySet().removeIf(k -> !keep.contains(k.toLowerCase()));
			}
			summary.put(MOST_RECENT_DATA, recent);
		}
		if (withSeries) {
			// Series come from the entity's own servers only, never from dependencies.
			summary.put(TIME_SERIES_DATA, series(own.values(), filter));
		}
		return summary;
	}

	/**
	 * The latest values over several servers: counts and rates are summed, percentages averaged,
	 * times and durations take the largest, LEE metrics are rolled up and text takes the latest.
	 */
	private static Map<String, Object> combine(Collection<ServerData> servers) {
		// Sorted by datum name, so the latest values come back in name order.
		Map<String, Object> values = new TreeMap<>();
		Map<String, Long> times = new HashMap<>();
		Map<String, Integer> counts = new HashMap<>();
		for (ServerData sd : servers) {
			for (Map.Entry<String, Object> e : sd.latest.entrySet()) {
				String datum = e.getKey();
				Object value = e.getValue();
				long time = sd.times.getOrDefault(datum, 0L);
				Object prev = values.get(datum);
				// Counts servers per datum so percentages can be averaged afterwards.
				counts.merge(datum, 1, Integer::sum);
				if (prev == null) {
					values.put(datum, value);
					times.put(datum, time);
					continue;
				}
				// Each further server's value is folded into the running one by merge, and the
				// newest time is kept.
				values.put(datum, merge(MonitorEvent.Type.valueOf(datum), prev, times.get(datum), value, time));
				times.put(datum, Math.max(time, times.get(datum)));
			}
		}
		// merge added percentages, so dividing by the number of servers averages them, for example
		// 40 and 60 give 100 and then 50; datum names with no type keep what merge gave.
		for (Map.Entry<String, Integer> c : counts.entrySet()) {
			MonitorEvent.Type<?> type = MonitorEvent.Type.valueOf(c.getKey());
			Object v = values.get(c.getKey());
			if (c.getValue() > 1 && type != null && "%".equals(type.getUnits()) && v instanceof Number) {
				values.put(c.getKey(), ((Number) v).floatValue() / c.getValue());
			}
		}
		return values;
	}

	private static Object merge(MonitorEvent.Type<?> type, Object prev, long prevTime, Object value, long time) {
		// Two LeeMonitorMetrics values merge through their rollup, whatever the type.
		if (prev instanceof LeeMonitorMetrics && value instanceof LeeMonitorMetrics) {
			return ((LeeMonitorMetrics) prev).rollup((LeeMonitorMetrics) value);
		}
		if (type != null && prev instanceof Number && value instanceof Number) {
			String units = type.getUnits();
			// Percentages are summed here and divided by the server count by the caller.
			if ("%".equals(units)) {
				return ((Number) prev).floatValue() + ((Number) value).floatValue();
			}
			// Empty units (times) and ms (durations) keep the larger value, with prev winning a
			// tie.
			if (units.isEmpty() || "ms".equals(units)) {
				return ((Number) prev).longValue() >= ((Number) value).longValue() ? prev : value;
			}
			// A float-valued side sums as float, as for rates; two whole numbers sum as long, as
			// for counts.
			if (prev instanceof Float || value instanceof Float || prev instanceof Double || value instanceof Double) {
				return ((Number) prev).floatValue() + ((Number) value).floatValue();
			}
			return ((Number) prev).longValue() + ((Number) value).longValue();
		}
		// Anything else, such as text or an unregistered datum name, takes the later value, and
		// value when the times tie.
		return time >= prevTime ? value : prev;
	}

	/**
	 * Each type's points within the filter's time range, merged over the servers; with
	 * "do-rollups" they are bucketed by "rollupinterval" milliseconds, keeping each bucket's last
	 * value per server.
	 */
	private static Map<String, List<Object[]>> series(Collection<ServerData> servers, Map<String, Object> filter) {
		// The hyphenated key wins whenever present, even holding null; otherwise the camel-case
		// key is read. Both bounds are optional and inclusive.
		Long start = toLong(filter.containsKey("start-time") ? filter.get("start-time") : filter.get("startTime"));
		Long end = toLong(filter.containsKey("end-time") ? filter.get("end-time") : filter.get("endTime"));
		// Optional comma-separated datum names, matched without regard to case.
		Object wantedFields = filter.get("time-series-fields");
		Set<String> keep = null;
		if (wantedFields != null && !wantedFields.toString().trim().isEmpty()) {
			keep = new HashSet<>();
			for (String w : wantedFields.toString().split(",")) {
				keep.add(w.trim().toLowerCase());
			}
		}
		// Accepts a Boolean true or any value whose text is true.
		boolean rollup = Boolean.TRUE.equals(filter.get("do-rollups")) || "true".equals(String.valueOf(filter.get("do-rollups")));
		Long interval = toLong(filter.get("rollupinterval"));
		// A non-positive interval is ignored, which leaves points unbucketed and avoids dividing
		// by zero.
		if (interval != null && interval <= 0) {
			interval = null;
		}

		Map<String, List<Object[]>> result = new HashMap<>();
		Map<String, Map<Long, Integer>> counts = new HashMap<>();
		// Each server's points are bucketed, then merged into what earlier servers gave for the
		// same type.
		for (ServerData sd : servers) {
			for (Map.Entry<String, LinkedList<Object[]>> e : sd.series.entrySet()) {
				if (keep != null && !keep.contains(e.getKey().toLowerCase())) {
					continue;
				}
				MonitorEvent.Type<?> type = MonitorEvent.Type.valueOf(e.getKey());
				TreeMap<Long, Object> bucketed = new TreeMap<>();
				for (Object[] point : e.getValue()) {
					long t = (Long) point[0];
					if ((start != null && t < start) || (end != null && t > end)) {
						continue;
					}
					// Buckets align to the start time when there is one, else to multiples of the
					// interval from 0: with interval 5000, t 13200 goes to 10000, or to 11000 when
					// start is 1000. Without rollup each point keeps its own time.
					long slot = rollup && interval != null ? (start != null ? start + (t - start) / interval * interval
							: t / interval * interval) : t;
					// Points are walked in stored order, so a bucket keeps the last point stored
					// in it.
					bucketed.put(slot, point[1]);
				}
				if (bucketed.isEmpty()) {
					continue;
				}
				// Rebuilds the type's list from what earlier servers gave, so their points and
				// these meet in one time-ordered map.
				TreeMap<Long, Object> merged = new TreeMap<>();
				List<Object[]> existing = result.get(e.getKey());
				if (existing != null) {
					for (Object[] p : existing) {
						merged.put((Long) p[0], p[1]);
					}
				}
				Map<Long, Integer> slotCounts = counts.computeIfAbsent(e.getKey(), k -> new HashMap<>());
				for (Map.Entry<Long, Object> b : bucketed.entrySet()) {
					Object prev = merged.get(b.getKey());
					// Counts how many servers hit each slot, for the percentage averaging below.
					slotCounts.merge(b.getKey(), 1, Integer::sum);
					// Both times passed are the slot, so for text the server merged later wins.
					merged.put(b.getKey(), prev == null ? b.getValue() : merge(type, prev, b.getKey(), b.getValue(), b.getKey()));
				}
				List<Object[]> points = new ArrayList<>();
				for (Map.Entry<Long, Object> m : merged.entrySet()) {
					points.add(new Object[] { m.getKey(), m.getValue() });
				}
				result.put(e.getKey(), points);
			}
		}
		// Percentages were summed per slot; each is divided by the servers that hit that slot, for
		// example 30 and 50 in one slot give 40.
		for (Map.Entry<String, List<Object[]>> r : result.entrySet()) {
			MonitorEvent.Type<?> type = MonitorEvent.Type.valueOf(r.getKey());
			if (type == null || !"%".equals(type.getUnits())) {
				continue;
			}
			Map<Long, Integer> slotCounts = counts.get(r.getKey());
			for (Object[] p : r.getValue()) {
				Integer n = slotCounts == null ? null : slotCounts.get((Long) p[0]);
				if (n != null && n > 1 && p[1] instanceof Number) {
					// Changes the point array in place; it was built in this method, so stored
					// series are untouched.
					p[1] = ((Number) p[1]).floatValue() / n;
				}
			}
		}
		return result;
	}

	/**
	 * A failed lookup, whatever the cause, gives null and is logged only at debug level.
	 */
	private static MetaInfo.MetaObject metaObject(UUID uuid) {
		if (ES_ENTITY_UUID.equals(uuid) || KAFKA_ENTITY_UUID.equals(uuid)) {
			return null;
		}
		try {
			return MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, WASecurityManager.get().getTOKEN());
		} catch (Exception e) {
			logger.debug("No metadata for " + uuid, e);
			return null;
		}
	}

	/**
	 * Days, then hours, minutes and seconds with two digits each, for example 90061000 ms gives 1D
	 * 01H 01M 01S.
	 */
	private static String uptime(long ms) {
		long s = ms / 1000;
		return String.format("%dD %02dH %02dM %02dS", s / 86400, (s / 3600) % 24, (s / 60) % 60, s % 60);
	}

	private static UUID toUUID(Object o) {
		if (o == null) {
			return null;
		}
		// Any other value is read as text through the UUID string constructor.
		return o instanceof UUID ? (UUID) o : new UUID(o.toString());
	}

	private static Long toLong(Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		String s = o.toString().trim();
		// Blank text gives null; other text that is not a whole number makes Long.valueOf throw
		// NumberFormatException.
		return s.isEmpty() ? null : Long.valueOf(s);
	}
}
