package com.alrivo.utility;

import java.util.List;

/**
 * Plain-text tables for console output.
 */
public class GenerateTableFormat {

	/**
	 * A table with a header row and a line of dashes under it and around it. Cells of the columns
	 * whose indexes are in leftAligned are padded on the right, the others on the left.
	 */
	public static String generateTable(List<String> columnNames, List<List<String>> rows, int[] leftAligned) {
		int columns = columnNames.size();
		int[] widths = new int[columns];
		for (int c = 0; c < columns; c++) {
			widths[c] = text(columnNames.get(c)).length();
		}
		for (List<String> row : rows) {
			// Cells beyond the header's column count are ignored. Short rows leave missing cells
			// blank.
			for (int c = 0; c < columns && c < row.size(); c++) {
				widths[c] = Math.max(widths[c], text(row.get(c)).length());
			}
		}
		StringBuilder divider = new StringBuilder("+");
		for (int c = 0; c < columns; c++) {
			// Two extra dashes cover the space on each side of a cell. For example, a width of 4
			// gives "+------+".
			for (int i = 0; i < widths[c] + 2; i++) {
				divider.append('-');
			}
			divider.append('+');
		}
		divider.append('\n');

		StringBuilder table = new StringBuilder(divider);
		appendRow(table, columnNames, widths, leftAligned);
		table.append(divider);
		for (List<String> row : rows) {
			appendRow(table, row, widths, leftAligned);
		}
		// With no rows, the divider under the header already closes the table, so a second one is
		// not added.
		if (!rows.isEmpty()) {
			table.append(divider);
		}
		return table.toString();
	}

	private static void appendRow(StringBuilder table, List<String> cells, int[] widths, int[] leftAligned) {
		table.append('|');
		for (int c = 0; c < widths.length; c++) {
			// A null cell prints as blank, matching the width computed for it.
			String cell = c < cells.size() ? text(cells.get(c)) : "";
			String format = isLeftAligned(c, leftAligned) ? "%-" + widths[c] + "s" : "%" + widths[c] + "s";
			table.append(' ').append(String.format(format, cell)).append(" |");
		}
		table.append('\n');
	}

	private static boolean isLeftAligned(int column, int[] leftAligned) {
		if (leftAligned != null) {
			for (int index : leftAligned) {
				if (index == column) {
					return true;
				}
			}
		}
		return false;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
