package example;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.common.exc.ConnectionException;
import com.alrivo.event.Event;
import com.alrivo.intf.ReconnectableSource;
import com.alrivo.proc.SourceProcess;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.ShowCommandExecutor;
import com.alrivo.runtime.components.Flow;
import com.alrivo.uuid.UUID;

/**
 * A source that sends the rows of its "records" property ("id,qty;id,qty;..."), one every
 * "delayMs" milliseconds, over and over, each at its row number. With "failAt" it throws once on this
 * server, before that row, so that the application crashes and can be resumed. With "dropAt" its
 * connection drops once at that row: it is connected again and reads again from two rows back, and
 * the rows it had sent are not sent twice. Started from a checkpoint, it goes on with the row after
 * the checkpoint's. SHOW of the source tells how many rows it sent.
 */
@PropertyTemplate(name = "RowSource", type = AdapterType.source, outputType = Item.class, properties = {
		@PropertyTemplateProperty(name = "records", type = String.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "delayMs", type = Integer.class, required = false, defaultValue = "200"),
		@PropertyTemplateProperty(name = "failAt", type = Integer.class, required = false, defaultValue = "0"),
		@PropertyTemplateProperty(name = "dropAt", type = Integer.class, required = false, defaultValue = "0") })
public class RowSource extends SourceProcess implements ReconnectableSource, ShowCommandExecutor {

	// Static, so each flag is shared by every RowSource in this JVM: the failure and the drop each
	// happen once per server, not once per instance.
	private static final AtomicBoolean failed = new AtomicBoolean();
	private static final AtomicBoolean dropped = new AtomicBoolean();

	private String[] records;
	private int delayMs;
	private int failAt;
	private int dropAt;
	private int sent;
	private RowPosition last;

	@Override
	public void init(Map<String, Object> properties, Map<String, Object> parserProperties, UUID sourceUUID,
			String distributionID, SourcePosition restartPosition, boolean sendPositions, Flow flow) throws Exception {
		super.init(properties, parserProperties, sourceUUID, distributionID, restartPosition, sendPositions, flow);
		records = String.valueOf(properties.get("records")).split(";");
		delayMs = (Integer) properties.get("delayMs");
		failAt = (Integer) properties.get("failAt");
		dropAt = (Integer) properties.get("dropAt");
		if (restartPosition != null) {
			// A reconnect goes back two rows; a plain restart goes on after the checkpoint's row.
			// Reconnecting at row 5 gives sent = 3, so the next row sent is row 4. Math.max keeps
			// rows 0 and 1 from going negative.
			sent = Math.max(0, ((RowPosition) restartPosition).row - (isReconnecting() ? 2 : 0));
		}
	}

	@Override
	public void receiveImpl(int channel, Event event) throws Exception {
		Thread.sleep(delayMs);
		// sent + 1 is the number of the row about to be sent. The check comes before sending, so
		// that row goes out after the reconnect. With dropAt equal to failAt, the drop comes
		// first.
		if (sent + 1 == dropAt && dropped.compareAndSet(false, true)) {
			throw new ConnectionException("RowSource loses its connection at row " + dropAt + " as its dropAt property asks");
		}
		if (sent + 1 == failAt && failed.compareAndSet(false, true)) {
			throw new IllegalStateException("RowSource fails at row " + failAt + " as its failAt property asks");
		}
		// Records repeat while row numbers keep growing. Each record must hold "id,qty" with an
		// integer qty, or this throws.
		String[] values = records[sent++ % records.length].split(",");
		Item row = new Item(System.currentTimeMillis());
		row.id = values[0].trim();
		row.qty = Integer.valueOf(values[1].trim());
		// The 1-based number of the row just sent, which the checkpoint reports.
		last = new RowPosition(sent);
		send(row, 0, ImmutableStemma.from(sourceUUID, null, last, last, "@"));
	}

	/**
	 * The row it sent last, from which a reconnect reads again.
	 */
	@Override
	public ComponentCheckpoint getCheckpoint() {
		// Before the first row is sent, it falls back to the parent's checkpoint.
		return last == null ? super.getCheckpoint() : new ComponentCheckpoint(System.currentTimeMillis(), sourceUUID,
				Collections.singleton(ImmutableStemma.from(sourceUUID, null, last, last, "@")));
	}

	@Override
	public boolean isReconnectable() {
		return true;
	}

	@Override
	public int getMaxRetry() {
		return 3;
	}

	@Override
	public int getRetryInterval() {
		return 1;
	}

	@Override
	public void sendConnFailureNotification() {
	}

	@Override
	public void sendReconectNotification() {
	}

	@Override
	public void cleanup() {
	}

	@Override
	public void checkForReconnect() {
	}

	@Override
	public Object executeShowCommand(CommandType type, Map<String, Object> vars) {
		// Enqueue counts from the restart position, not from zero.
		return type == CommandType.STATUS ? "[{\"RowSource\":{\"Enqueue\":" + sent + "}}]" : "Unsupported";
	}
}
