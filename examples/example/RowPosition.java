package example;

import com.alrivo.recovery.SourcePosition;

/**
 * The position of a RowSource: the number of the row it sent.
 */
public class RowPosition extends SourcePosition {
	private static final long serialVersionUID = 1L;

	public final int row;

	public RowPosition(int row) {
		this.row = row;
	}

	@Override
	public int compareTo(SourcePosition other) {
		// Casts other, so comparing with a position that is not a RowPosition throws
		// ClassCastException.
		return Integer.compare(row, ((RowPosition) other).row);
	}
}
