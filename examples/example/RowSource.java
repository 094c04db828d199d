package example;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.event.Event;
import com.alrivo.proc.BaseProcess;
import com.alrivo.runtime.ShowCommandExecutor;

/**
 * A source that sends the rows of its "records" property ("id,qty;id,qty;..."), one every
 * "delayMs" milliseconds, over and over. With "failAt" it throws once on this server, at that row,
 * so that the application crashes and can be resumed. SHOW of the source tells how many rows it sent.
 */
@PropertyTemplate(name = "RowSource", type = AdapterType.source, outputType = Item.class, properties = {
		@PropertyTemplateProperty(name = "records", type = String.class, required = true, defaultValue = ""),
		@PropertyTemplateProperty(name = "delayMs", type = Integer.class, required = false, defaultValue = "200"),
		@PropertyTemplateProperty(name = "failAt", type = Integer.class, required = false, defaultValue = "0") })
public class RowSource extends BaseProcess implements ShowCommandExecutor {

	private static final AtomicBoolean failed = new AtomicBoolean();

	private String[] records;
	private int delayMs;
	private int failAt;
	private int sent;

	@Override
	public void init(Map<String, Object> properties, Map<String, Object> parserProperties) throws Exception {
		super.init(properties, parserProperties);
		records = String.valueOf(properties.get("records")).split(";");
		delayMs = (Integer) properties.get("delayMs");
		failAt = (Integer) properties.get("failAt");
	}

	@Override
	public void receiveImpl(int channel, Event event) throws Exception {
		Thread.sleep(delayMs);
		String[] values = records[sent++ % records.length].split(",");
		if (sent == failAt && failed.compareAndSet(false, true)) {
			throw new IllegalStateException("RowSource fails at row " + sent + " as its failAt property asks");
		}
		Item row = new Item();
		row.id = values[0].trim();
		row.qty = Integer.valueOf(values[1].trim());
		send(row, 0, null);
	}

	@Override
	public Object executeShowCommand(CommandType type, Map<String, Object> vars) {
		return type == CommandType.STATUS ? "[{\"RowSource\":{\"ServerStatus\":\"RUNNING\",\"Enqueue\":" + sent + "}}]" : "Unsupported";
	}
}
