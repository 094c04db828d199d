package com.alrivo.tungsten;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.recovery.AppCheckpointHistory;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.TableUtility;
import com.taldadex.commands.CommandLineProcessor;
import com.taldadex.commands.executor.CommandsCommon;
import com.taldadex.commands.executor.mon.MonitorCommandsCommon;
import com.taldadex.commands.formatter.mon.MonitorCommandFormatter;

/**
 * Console views of monitoring data: values out of a monitor summary, checkpoint history tables and
 * text shown on the console or written to a file.
 */
public class CluiMonitorView {

	private static final Logger logger = LogManager.getLogger(CluiMonitorView.class);

	private static final String MOST_RECENT_DATA = "most-recent-data";
	private static final String TABLE = "table";

	/**
	 * MON on the console: with no parameter the applications, cluster nodes, Kafka and
	 * Elasticsearch; "all" the same with internal applications; an application with its
	 * components and checkpoints; a server with its applications; a component's metrics; or an
	 * application or component on one server.
	 */
	public static void handleMonitorRequest(List<String> params, Context ctx) throws MetaDataRepositoryException {
		if (params == null || params.isEmpty()) {
			print(MonitorCommandsCommon.renderBasicMonitorStatus(false, null, null, ctx,
					MonitorCommandFormatter.getFormatterForType("", TABLE), false, TABLE), ctx);
			return;
		}
		if (params.size() > 2) {
			CommandLineProcessor.printfln("Usage: MON [ALL | <application> | <server> | <component> | <application or component> <server>]",
					ctx.getRenderer());
			return;
		}
		if (params.size() == 1 && params.get(0).equalsIgnoreCase("all")) {
			print(MonitorCommandsCommon.renderBasicMonitorStatus(true, null, null, ctx,
					MonitorCommandFormatter.getFormatterForType("", TABLE), true, TABLE), ctx);
			return;
		}
		MetaInfo.MetaObject component = null;
		MetaInfo.Server server = null;
		for (String name : params) {
			MetaInfo.MetaObject obj = CommandsCommon.getObjectByName(name, ctx);
			if (obj == null) {
				throw new MetaDataRepositoryException("No server, application or component named " + name);
			}
			if (obj instanceof MetaInfo.Server && (server == null || params.size() == 1)) {
				server = (MetaInfo.Server) obj;
			} else {
				component = obj;
			}
		}
		if (component == null) {
			List<MetaInfo.Server> servers = new ArrayList<MetaInfo.Server>();
			servers.add(server);
			print(MonitorCommandsCommon.addServersBlock(servers, true, null, null, ctx,
					MonitorCommandFormatter.getFormatterForType(server.getName(), TABLE)), ctx);
			Object es = MonitorCommandsCommon.addElasticsearchBlock(null, true,
					MonitorCommandFormatter.getFormatterForType("ElasticSearch", TABLE), ctx);
			if (es != null) {
				print(es, ctx);
			}
			return;
		}
		String title = component.getFullName() + (server != null ? " on " + server.getName() : "");
		if (component instanceof MetaInfo.Flow) {
			MetaInfo.Flow flow = (MetaInfo.Flow) component;
			print(MonitorCommandsCommon.addApplicationBlock(flow, server, true, null, null,
					MonitorCommandFormatter.getFormatterForType(title, TABLE), ctx, true), ctx);
			if (flow.getRecoveryPeriod() > 0) {
				print(MonitorCommandsCommon.renderCheckpointBlock(flow, server, null, null,
						MonitorCommandFormatter.getFormatterForType("Checkpoints of " + title, TABLE)), ctx);
			}
		} else {
			print(MonitorCommandsCommon.addComponentBlock(component, server, null, null, null, false,
					MonitorCommandFormatter.getFormatterForType(title, TABLE), true), ctx);
		}
	}

	private static void print(Object formatted, Context ctx) {
		if (formatted != null) {
			CommandLineProcessor.printfln(formatted.toString(), ctx.getRenderer());
		}
	}

	/**
	 * The value of the key in the summary's most recent data, else in the summary itself, else the
	 * default.
	 */
	@SuppressWarnings("unchecked")
	public static Object getOneValue(String key, Map<String, Object> report, Object dflt) {
		if (report == null) {
			return dflt;
		}
		Object mostRecent = report.get(MOST_RECENT_DATA);
		if (mostRecent instanceof Map && ((Map<String, Object>) mostRecent).get(key) != null) {
			return ((Map<String, Object>) mostRecent).get(key);
		}
		Object value = report.get(key);
		return value != null ? value : dflt;
	}

	/**
	 * Prints the application's checkpoint history, newest first.
	 */
	public static void renderAppCheckpointHistory(String applicationName, List<AppCheckpointHistory> rows, Context ctx) {
		if (rows == null || rows.isEmpty()) {
			CommandLineProcessor.printfln("No checkpoint history for application " + applicationName, ctx.getRenderer());
			return;
		}
		List<AppCheckpointHistory> sorted = new ArrayList<AppCheckpointHistory>(rows);
		sorted.sort((a, b) -> {
			if (a.getCheckpointRecordedTime() == null || b.getCheckpointRecordedTime() == null) {
				return a.getCheckpointRecordedTime() == null ? (b.getCheckpointRecordedTime() == null ? 0 : 1) : -1;
			}
			return b.getCheckpointRecordedTime().compareTo(a.getCheckpointRecordedTime());
		});
		TableUtility.Column[] columns = { new TableUtility.Column("No", 5), new TableUtility.Column("Recorded", 24),
				new TableUtility.Column("Type", 12), new TableUtility.Column("Source Position", 48),
				new TableUtility.Column("Target Position", 48) };
		TableUtility.Table table = new TableUtility.Table("Checkpoint history of " + applicationName, true, columns, true, true);
		int n = 1;
		for (AppCheckpointHistory row : sorted) {
			table.addRow(n++, row.getCheckpointRecordedTime(), row.getCheckpointType(), row.getSourcePositionSummary(),
					row.getTargetPositionSummary());
		}
		CommandLineProcessor.printfln(table.toString(), ctx.getRenderer());
	}

	/**
	 * Writes the text to the file, or prints it when no file is given.
	 */
	public static void export(String text, String fileName, Context ctx) {
		if (fileName == null || fileName.trim().isEmpty()) {
			CommandLineProcessor.printfln(text, ctx.getRenderer());
			return;
		}
		Path path = Paths.get(fileName.trim());
		try {
			Files.write(path, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			CommandLineProcessor.printfln("Exported to " + path.toAbsolutePath(), ctx.getRenderer());
		} catch (IOException e) {
			logger.warn("Cannot write " + path, e);
			CommandLineProcessor.printfln("Cannot write " + path.toAbsolutePath() + ": " + e.getMessage(), ctx.getRenderer());
		}
	}
}
