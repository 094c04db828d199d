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

import com.alrivo.recovery.AppCheckpointHistory;
import com.alrivo.runtime.Context;
import com.alrivo.utility.TableUtility;
import com.taldadex.commands.CommandLineProcessor;

/**
 * Console views of monitoring data: values out of a monitor summary, checkpoint history tables and
 * text shown on the console or written to a file.
 */
public class CluiMonitorView {

	private static final Logger logger = LogManager.getLogger(CluiMonitorView.class);

	private static final String MOST_RECENT_DATA = "most-recent-data";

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
