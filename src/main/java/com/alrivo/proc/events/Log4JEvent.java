/*
 * Captures a Log4j 2 LogEvent as flat strings plus a Joda DateTime so it can travel as an event.
 * One constructor copies logger, time, level, thread, message, throwable text and context stack
 * from a LogEvent, leaving class, method, file and line null. The other takes all values
 * explicitly and sets throwable to null. Kryo write and read, along with getPayload, share one
 * field order, and length() adds up the character lengths of the fields.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventType;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.SimpleEvent;

import org.apache.logging.log4j.core.LogEvent;
import org.joda.time.DateTime;

@EventType(schema = "Internal", classification = "All", uri ="com.alrivo.proc.events:Log4JEvent:1.0")
public class Log4JEvent extends SimpleEvent {

	private static final long serialVersionUID = -861041374336281417L;

	/**
	 * The annotation applies to logger, the next declared field; the line comment in between does
	 * not change that.
	 */
	@EventTypeData
	// the name of the logger that produced this event.
	public String logger=null;
	public DateTime ts=null;
	// the level or severity of this event.
	public String level=null;
	// the name of thread in which this event was generated.
	public String thread=null;
	// the message contained in this event.
	public String message=null;
	// throwable
	public String throwable=null;
	/**
	 * The class from which the event was logged.
     */
	public String clazz=null;
	public String method=null;
	public String file=null;
	public String line=null;
	/**
	 * The NDC string (if any).
	 */
	public String ndc=null;

	public Log4JEvent() {
		super();
	}

	/**
	 * Instantiate an event from a Log4j LogEvent.
	 * 
	 * @param loggingEvent
	 *            The log4j logging event
	 */
	public Log4JEvent(final LogEvent loggingEvent) {

		// This constructor calls the base no-argument constructor implicitly, so the base
		// timestamp is not taken from the log event; the event's time goes only into ts.
		logger = loggingEvent.getLoggerName();
		ts = new DateTime(loggingEvent.getTimeMillis());
		level = loggingEvent.getLevel().toString();
		thread = loggingEvent.getThreadName();
		message = loggingEvent.getMessage().getFormattedMessage();
		// Holds the extended stack trace text when the event carries a thrown proxy, and null
		// otherwise.
		throwable = loggingEvent.getThrownProxy() == null ? null : loggingEvent.getThrownProxy().getExtendedStackTraceAsString();
		// The context stack entries are joined with newlines; an empty stack yields null.
		ndc=join(loggingEvent.getContextStack().toArray(new String[0]));
	}
	
	public Log4JEvent(final String message, final String loggerName,final long ts,
			final String level,final String threadName,final String classNameV,final String methodV ,
			final String fileV,final String lineV,final String ndc) {

		logger = loggerName;
		// The epoch milliseconds become a DateTime in the JVM's default zone.
		this.ts = new DateTime(ts);
		this.level = level;
		this.thread =threadName;
		this.message = message;
		this.throwable = null;
		this.clazz=classNameV;
		this.method=methodV;
		this.file=fileV;
		this.line=lineV;
		this.ndc=ndc;
		
	}

	/**
	 * Utility method to expand a string array to a string.
	 * 
	 * @param array
	 *            The array to expand
	 * @return The string
	 */
	private static String join(final String[] array) {
		// A null or empty array gives null rather than an empty string. For example, {"a","b"}
		// gives "a\nb".
		if (array == null || array.length == 0) {
			return null;
		}
		final StringBuilder out = new StringBuilder();
		out.append(array[0]);
		for (int i = 1; i < array.length; i++) {
			out.append('\n');
			out.append(array[i]);
		}
		return out.toString();
	}

	public void setPayload(final Object[] data) {
	}

	public Object[] getPayload() {
		// The same eleven fields appear in the same order as in write.
		return new Object[] { logger, ts, level, thread, message, throwable,clazz,method,file,line,ndc };
	}

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		output.writeString(logger);
		// ts is written with its class tag so that a null value round-trips; the strings before
		// and after it must be read back in this order.
		kryo.writeClassAndObject(output, ts);
		output.writeString(level);
		output.writeString(thread);
		output.writeString(message);
		output.writeString(throwable);
		output.writeString(clazz);
		output.writeString(method);
		output.writeString(file);
		output.writeString(line);
		output.writeString(ndc);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		logger = input.readString();
		ts = (DateTime) kryo.readClassAndObject(input);
		level = input.readString();
		thread = input.readString();
		message = input.readString();
		throwable = input.readString();
		clazz = input.readString();
		method = input.readString();
		file = input.readString();
		line = input.readString();
		ndc = input.readString();
	}
	
	public int length(){
		int evntLength = 0;
		evntLength += logger==null ? 0 : logger.length();
		// ts counts as the length of its toString text. Null fields add 0, so logger "app" and
		// message "hi" with all other fields null give 5.
		evntLength += ts==null ? 0 : ts.toString().length();
		evntLength +=  level==null ? 0 : level.length();
		evntLength +=  thread==null ? 0 :  thread.length();
		evntLength +=  message==null ? 0 :  message.length();
		evntLength +=  throwable==null ? 0 :  throwable.length();
		evntLength +=  clazz==null ? 0 :  clazz.length();
		evntLength +=  method==null ? 0 :  method.length();
		evntLength +=  file==null ? 0 :  file.length();
		evntLength +=  line==null ? 0 :  line.length();
		evntLength += ndc==null ? 0 :  ndc.length();
		
		return evntLength;
	}
}
