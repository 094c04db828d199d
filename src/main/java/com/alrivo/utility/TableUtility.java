/*
 * Renders fixed-width text tables drawn with Unicode box-drawing characters. A Table is built from
 * Column widths, optionally rescaled to the terminal width, and each addRow call formats cells
 * into its rows buffer through a cached printf-style pattern, wrapping long cells onto extra
 * lines. toString then surrounds that buffer with a top border, optional title and header lines,
 * and a bottom border. Every border is built from the same column widths, so all lines have equal
 * length. TableStack joins several tables into one drawing by merging each table's bottom border
 * with the next one's top border.
 */
package com.alrivo.utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableUtility {

	/**
	 * Width bounds in characters for a whole table line; getConsoleWidth clamps the terminal width
	 * to MIN_WIDTH..MAX_WIDTH and falls back to DEFAULT_WIDTH when it cannot be read. These fields
	 * are not final and are read each time a width is computed.
	 */
	public static int MIN_WIDTH = 80;
	public static int DEFAULT_WIDTH = 160;
	public static int MAX_WIDTH = 240;

	private final static Logger logger = LogManager.getLogger(TableUtility.class);

	/**
	 * Collects tables in insertion order, skipping null arguments, and draws them as one connected
	 * block.
	 */
	public static class TableStack {
		private final ArrayList<Table> tables = new ArrayList<Table>();

		public void add(Table... tables) {
			if (tables == null) {
				return;
			}
			for (Table table : tables) {
				if (table != null) {
					this.tables.add(table);
				}
			}
		}

		@Override
		public String toString() {
			StringBuilder rendering = new StringBuilder();
			// Only the first table gets a top border; each later table is joined to the one above
			// by a merged divider, and only the last one is closed by its own bottom border.
			for (int i = 0; i < tables.size(); i++) {
				boolean anyTopBarDrawn = false;
				Table table = tables.get(i);
				if (table.printTitle) {
					if (i == 0) {
						rendering.append(table.getTopDivider());
						anyTopBarDrawn = true;
					}
					// For later tables this puts the title row and its column-start line directly
					// under the merged divider.
					rendering.append(table.getTitleDivider());
				} else {
					if (i == 0) {
						rendering.append(table.getDivider("\u2552", "\u2564", "\u2550", "\u2555"));
						anyTopBarDrawn = true;
					}
				}
				if (table.printHeaders) {
					rendering.append(table.getHeaderDivider());
					anyTopBarDrawn = true;
				}
				if (!anyTopBarDrawn) {
					if (i == 0) {
						rendering.append(table.getDivider("\u2552", "\u2564", "\u2550", "\u2555"));
					}
				}
				rendering.append(table.rows);
				if (i < tables.size() - 1) {
					rendering.append(getDividerForTables(tables.get(i), tables.get(i + 1)));
				} else {
					rendering.append(table.getBottomDivider());
				}
			}
			return rendering.toString();
		}

		/**
		 * Merges two border lines character by character so the seam shows one line with matching
		 * junctions. Example: └──┴──┘ over ╒═════╕ gives ╞══╧══╡. Where one line is longer, its
		 * extra characters are copied as they are, and any other mismatched pair keeps the lower
		 * character.
		 */
		private static String getDividerForTables(Table upper, Table lower) {
			StringBuilder result = new StringBuilder();
			String upperDivider = upper.getBottomDivider();
			String lowerDivider = lower.getTopDivider();
			int max = Math.max(upperDivider.length(), lowerDivider.length());
			for (int i = 0; i < max; i++) {
				Character upperChar = i < upperDivider.length() ? upperDivider.charAt(i) : null;
				Character lowerChar = i < lowerDivider.length() ? lowerDivider.charAt(i) : null;
				if (upperChar == null) {
					result.append(lowerChar);
				} else if (lowerChar == null) {
					result.append(upperChar);
				} else if (upperChar.equals(lowerChar)) {
					result.append(upperChar);
				} else {

					// upperChar is bottom-left corner
					if (upperChar.equals('\u2514') && lowerChar.equals('\u2552')) {
						result.append('\u255E');
					}

					// upperChar is bottom (T) connector
					else if (upperChar.equals('\u2534')) {
						if (lowerChar.equals('\u2550')) {
							result.append('\u2567');
						} else {
							result.append(lowerChar);
						}
					}
					// upperChar is bottom-right corner
					else if (upperChar.equals('\u2518')) {
						if (lowerChar.equals('\u2550')) {
							result.append('\u2567');
						} else if (lowerChar.equals('\u2555')) {
							result.append('\u2561');
						} else {
							result.append(lowerChar);
						}
					} else {
						result.append(lowerChar);
					}

				}

			}
			return result.toString();
		}

	}

	/**
	 * width is the content width in characters, excluding the padding space and bar on each side;
	 * minWidth and maxWidth only bound the result of resizing.
	 */
	public static class Column {
		public String title;
		public int width;
		public int minWidth = 1;
		public int maxWidth = Integer.MAX_VALUE;

		public Column(String title, int width) {
			this.title = title;
			this.width = width;
		}

		public Column(String title, int width, int minWidth, int maxWidth) {
			this.title = title;
			this.width = width;
			this.minWidth = minWidth;
			this.maxWidth = maxWidth;
		}
	}

	public static class Table {

		private final boolean printTitle;
		private final boolean printHeaders;
		private final Column[] columns;
		private String title = null;
		/**
		 * Every formatted line added so far, each starting with a newline; rendering places it
		 * between the header part and the bottom border.
		 */
		private final StringBuilder rows = new StringBuilder();
		private final boolean resize;
		private final boolean wrap;
		private String format = null;
		private String topDivider;
		/**
		 * Filled lazily by getMedialDivider and getBottomDivider; the columns array is final, so a
		 * cached line stays correct.
		 */
		private String medialDivider;
		private String bottomDivider;

		public Table(String title, boolean printTitle, Column[] columns, boolean printHeaders, boolean resize) {
			this(title, printTitle, columns, printHeaders, resize, false);
		}

		public Table(String title, boolean printTitle, Column[] columns, boolean printHeaders, boolean resize,
				boolean wrap) {
			// Checked only when assertions are enabled; a null title fails once a title row is
			// drawn, and an empty columns array fails in getDivider and getFormat.
			assert title != null;
			assert columns != null && columns.length > 0;

			this.title = title;
			this.printTitle = printTitle;
			this.printHeaders = printHeaders;
			this.resize = resize;
			this.wrap = wrap;

			if (resize) {
				// Resizing builds new Column objects, so the caller's array and its columns are
				// left unchanged.
				columns = resizeColumns(columns);
			}
			this.columns = columns;
		}

		/**
		 * Scales every column by one factor so the whole line matches the clamped console width,
		 * then clamps each column to its own bounds. Example with a 160-column console and widths
		 * 40 and 60: the table is 107 wide, so 7 border characters remain and 153 go to content.
		 * The factor 1.53 gives 61 and 91, and the 1 lost to flooring goes to the last column,
		 * making it 92.
		 */
		private static Column[] resizeColumns(Column[] columns) {
			int targetTableWidth = getConsoleWidth();
			if (targetTableWidth > MAX_WIDTH) {
				targetTableWidth = MAX_WIDTH;
			}
			int requestColumnsWidth = getColumnWidthSum(columns);
			int requestedTableWidth = getTableWidth(columns);
			int targetColumnsWidth = targetTableWidth - (requestedTableWidth - requestColumnsWidth);
			double factor = (double) targetColumnsWidth / requestColumnsWidth;

			Column[] result = new Column[columns.length];
			int resizedColumnsWidth = 0;

			for (int i = 0; i < columns.length; i++) {
				int newWidth = (int) Math.floor(columns[i].width * factor);
				if (newWidth < columns[i].minWidth) {
					newWidth = columns[i].minWidth;
				}
				if (newWidth > columns[i].maxWidth) {
					newWidth = columns[i].maxWidth;
				}
				result[i] = new Column(columns[i].title, newWidth, columns[i].minWidth, columns[i].maxWidth);
				resizedColumnsWidth += result[i].width;
			}

			// The last column absorbs the remainder, positive or negative, so the content widths
			// add up to targetColumnsWidth.
			result[result.length - 1].width += (targetColumnsWidth - resizedColumnsWidth);

			// A column left at zero or below falls back to the absolute value of its requested
			// width.
			for (int i = 0; i < result.length; i++) {
				if (result[i].width <= 0) {
					result[i].width = Math.abs(columns[i].width);
				}
			}

			return result;
		}

		/**
		 * Each column adds its bar and the spaces around its content (three characters), and one
		 * closing bar ends the line; widths 10 and 20 give 30 + 6 + 1 = 37.
		 */
		public static int getTableWidth(Column[] columns) {
			return getColumnWidthSum(columns) + (3 * columns.length) + 1;
		}

		public static int getColumnWidthSum(Column[] columns) {
			int result = 0;
			for (Column column : columns) {
				result += column.width;
			}
			return result;
		}

		/**
		 * Appends one or more lines to the table; cell values are rendered with toString, and null
		 * becomes an empty cell.
		 */
		public void addRow(Object... data) {
			assert data.length == columns.length;
			processRow(getFormat(), columns, rows, data);
		}

		/**
		 * Wraps each cell to its column width and appends one formatted line per pass, repeating
		 * while any cell still has text; offsets[i] is how far column i has been consumed.
		 * Example, width 10 and "hello world foo": the first slice "hello worl" is full width with
		 * no space in its last fifth, so it is kept whole; the next pass gives "d foo" and the
		 * loop ends.
		 */
		private static void processRow(String format, Column[] columns, StringBuilder rows, Object... data) {
			assert data.length == columns.length;
			int[] offsets = new int[data.length];
			boolean repeat;
			do {
				repeat = false;
				String[] lineTokens = new String[data.length];
				for (int i = 0; i < lineTokens.length; i++) {
					String dataString = data[i] == null ? "" : data[i].toString();
					// Line breaks become \n so the split below sees one kind of break; this is
					// redone on every pass, so offsets always index the same normalized string.
					dataString = dataString.replaceAll("\\r\\n", "\n");
					dataString = dataString.replaceAll("\\r", "\n");

					int offset = offsets[i];
					if (offset < dataString.length()) {
						// One newline or space at the cut point is skipped so a wrapped line does
						// not start with it.
						if (dataString.charAt(offset) == '\n' || dataString.charAt(offset) == ' ') {
							offsets[i]++;
						}
						// The end is measured from the offset before that skip, so after a skip
						// the slice holds at most width minus one characters.
						int end = offset + columns[i].width;
						if (end > dataString.length()) {
							end = dataString.length();
						}
						String fullWidthLine = dataString.substring(offsets[i], end);
						String[] fullWidthLineArr = fullWidthLine.split("\n");

						String lineToFirstBreak = "";
						// A slice made only of newlines splits to an empty array; the token then
						// becomes an empty cell.
						if (fullWidthLineArr.length > 0) {
							lineToFirstBreak = fullWidthLineArr[0];
							if (lineToFirstBreak.length() == columns[i].width) {
								// A full-width piece is cut back to its last space, searching only
								// its last fifth, so a word break never costs more than about 20
								// percent of the width; the space is left for the next pass to
								// skip.
								for (int j = lineToFirstBreak.length() - 1; j >= (0.8 * lineToFirstBreak.length()); j--) {
									if (lineToFirstBreak.charAt(j) == ' ') {
										lineToFirstBreak = lineToFirstBreak.substring(0, j);
										break;
									}
								}
							}
							offsets[i] += lineToFirstBreak.length();

							lineTokens[i] = lineToFirstBreak;
							// Any column with text left forces another pass; columns already
							// finished print as empty cells.
							if (offsets[i] < dataString.length()) {
								repeat = true;
							}
						} else {
							logger.trace("fullWidthLine: {} , dataString: {}", fullWidthLine, dataString);
							lineTokens[i] = "";
						}

					} else {
						lineTokens[i] = "";
					}
				}
				// The cast passes the tokens as the varargs array, one token per %-Ns slot, each
				// padded to its width.
				rows.append(String.format(format, (Object[]) lineTokens));
			} while (repeat);
		}

		/**
		 * Asks bash for the terminal column count with tput; any failure, including a missing
		 * shell or a line that is not a number, gives DEFAULT_WIDTH, and the result is clamped to
		 * MIN_WIDTH..MAX_WIDTH.
		 */
		private static int getConsoleWidth() {
			int result = DEFAULT_WIDTH;
			try {
				Process p = Runtime.getRuntime().exec(new String[] { "bash", "-c", "tput cols 2> /dev/tty" });
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String oneLine = br.readLine();
				result = Integer.parseInt(oneLine);
			} catch (Exception e) {
				result = DEFAULT_WIDTH;
			}
			if (result < MIN_WIDTH) {
				result = MIN_WIDTH;
			}
			if (result > MAX_WIDTH) {
				result = MAX_WIDTH;
			}
			return result;
		}

		private String getTopDivider() {
			// A plain double line without column junctions, since the title row under it spans the
			// whole width.
			return getDivider("\u2552", "\u2550", "\u2550", "\u2555");
		}

		/**
		 * Centers the title in a full-width row; the 6 covers the two bars and the spaces beside
		 * them and beside the title. Example: width 37 and title "Stats" leave 26, so 13 spaces on
		 * each side, and an odd remainder goes to the right. The line under it opens the column
		 * separators.
		 */
		private String getTitleDivider() {
			int fullpadding = getTableWidth(columns) - title.length() - 6;
			int leftpadding = fullpadding / 2;
			int rightpadding = fullpadding - leftpadding;
			StringBuilder divider = new StringBuilder();
			divider.append("\n\u2502 ");
			for (int i = 0; i < leftpadding; i++) {
				divider.append(" ");
			}
			divider.append(" ").append(title).append(" ");
			for (int i = 0; i < rightpadding; i++) {
				divider.append(" ");
			}
			divider.append(" \u2502");
			divider.append(getDivider("\u251C", "\u252C", "\u2500", "\u2524"));
			return divider.toString();
		}

		private String getMedialDivider() {
			if (medialDivider == null) {
				medialDivider = getDivider("\u251C", "\u253C", "\u2500", "\u2524");
			}
			return medialDivider;
		}

		private String getBottomDivider() {
			if (bottomDivider == null) {
				bottomDivider = getDivider("\u2514", "\u2534", "\u2500", "\u2518");
			}
			return bottomDivider;
		}

		/**
		 * Each column segment is width + 2 long to cover the spaces around the content, as in the
		 * row format, so a divider is exactly as long as a row; the leading newline puts it on its
		 * own line.
		 */
		private String getDivider(String leftChar, String divChar, String lineChar, String rightChar) {
			StringBuilder divider = new StringBuilder("\n").append(leftChar);
			for (int i = 0; i < columns[0].width + 2; i++) {
				divider.append(lineChar);
			}
			for (int i = 1; i < columns.length; i++) {
				divider.append(divChar);
				for (int j = 0; j < columns[i].width + 2; j++) {
					divider.append(lineChar);
				}
			}
			divider.append(rightChar);
			return divider.toString();
		}

		/**
		 * Builds once a pattern such as "\n│ %-10s │ %-20s │" with left-aligned padded fields; the
		 * newline leads instead of trailing, so a rendering never ends in a newline.
		 */
		private String getFormat() {
			if (format == null) {
				StringBuilder formatBuilder = new StringBuilder("\n");
				Integer columnWidth = columns[0].width;
				formatBuilder.append("\u2502 %-").append(columnWidth).append("s");
				for (int i = 1; i < columns.length; i++) {
					columnWidth = columns[i].width;
					formatBuilder.append(" \u2502 %-").append(columnWidth).append("s");
				}
				formatBuilder.append(" \u2502");
				format = formatBuilder.toString();
			}
			return format;
		}

		@Override
		public String toString() {
			StringBuilder rendering = new StringBuilder();
			boolean anyTopBarDrawn = false;
			// With a title, a plain top line and the title row come first; otherwise the top line
			// carries ╤ junctions at each column boundary.
			if (printTitle) {
				rendering.append(getTopDivider());
				anyTopBarDrawn = true;
				rendering.append(getTitleDivider());
			} else {
				rendering.append(getDivider("\u2552", "\u2564", "\u2550", "\u2555"));
				anyTopBarDrawn = true;
			}
			if (printHeaders) {
				rendering.append(getHeaderDivider());
				anyTopBarDrawn = true;
			}
			if (!anyTopBarDrawn) {
				rendering.append(getDivider("\u2552", "\u2564", "\u2550", "\u2555"));
			}

			rendering.append(rows);
			rendering.append(getBottomDivider());

			return rendering.toString();
		}

		public String getHeaderDivider() {

			StringBuilder headerDivider = new StringBuilder();
			String[] headers = new String[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// Without wrap, a too-long title is cut to the column width so the header stays on
				// one line; with wrap it is passed whole and split by processRow.
				if ((!wrap) && columns[i].title.length() > columns[i].width) {
					headers[i] = columns[i].title.substring(0, columns[i].width);
				} else {
					headers[i] = columns[i].title;
				}
			}

			if (wrap) {
				processRow(getFormat(), columns, headerDivider, headers);
			} else {
				headerDivider.append(String.format(getFormat(), headers));
			}

			// The ├┼┤ line separates the headers from the data rows.
			headerDivider.append(getMedialDivider());

			return headerDivider.toString();
		}

		public void addMessageBlockRow(String s) {
			// The message row spans the whole table as a single cell, with its width taken
			// from the table's columns.
			Column[] columns = { new Column("Message", getTableWidth(this.columns) - 4) };
			if (resize) {
				columns = resizeColumns(columns);
			}
			// ├┴┤ closes the column separators of the rows above, since the message below has
			// none.
			rows.append(getDivider("\u251C", "\u2534", "\u2500", "\u2524"));
			int tableWidth = getTableWidth(columns);
			// Equals the single column's width, so the pattern holds one full-width cell.
			int messageWidth = tableWidth - 4;
			processRow("\n\u2502 %-" + messageWidth + "s \u2502", columns, rows, s);
		}

		public void addDividerRow() {
			// Adds a ├┼┤ line between data rows, keeping the column junctions aligned.
			rows.append(getDivider("\u251C", "\u253C", "\u2500", "\u2524"));
		}
	}

	/**
	 * Builds a one-cell table sized for the console. With a 160-column console, the requested
	 * 157-wide column gives a 161-wide table, and resizing brings the content to 156 so the line
	 * is exactly 160.
	 */
	public static Table createMessageTable(String title, boolean showTitle, String message) {

		Column[] columns = { new Column("Message", DEFAULT_WIDTH - 3) };

		Table result = new Table(title, showTitle, columns, false, true);

		result.addRow(message);

		return result;
	}

}
