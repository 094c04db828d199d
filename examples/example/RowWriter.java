/*
 * Writes every event it receives as one text line appended to the file named by "file": batches
 * arrive through receive, one line per item's data, and single events through receiveImpl, one
 * line per event's string form. The file is opened in init and closed in close.
 */
package example;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Map;

import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.event.Event;
import com.alrivo.proc.BaseProcess;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;

/**
 * A target that writes each row it receives as a line to the file of its "file" property.
 */
@PropertyTemplate(name = "RowWriter", type = AdapterType.target, properties = {
		@PropertyTemplateProperty(name = "file", type = String.class, required = true, defaultValue = "") })
public class RowWriter extends BaseProcess {

	private PrintWriter out;

	@Override
	public void init(Map<String, Object> properties, Map<String, Object> parserProperties) throws Exception {
		super.init(properties, parserProperties);
		// Append mode keeps lines from earlier runs, and the autoflush flag pushes each println to
		// the file at once.
		out = new PrintWriter(new FileWriter(String.valueOf(properties.get("file")), true), true);
	}

	@Override
	public void receive(int channel, ITaskEvent taskEvent) throws Exception {
		for (WAEvent ev : taskEvent.batch()) {
			out.println(ev.data);
		}
	}

	@Override
	public void receiveImpl(int channel, Event event) throws Exception {
		out.println(event);
	}

	@Override
	public void close() throws Exception {
		// Null when init never ran or failed before opening the file.
		if (out != null) {
			out.close();
		}
	}
}
