/*
 * Holds the parts of an email message (recipient, subject, body, cc, bcc) as an event. The
 * five-argument constructor stamps the event with the current wall-clock time. Kryo write and
 * read, along with getPayload, use the same field order, and toString shows the formatted
 * timestamp and the subject.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventType;
import com.alrivo.event.SimpleEvent;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

@EventType(schema = "Internal", classification = "All", uri ="com.alrivo.proc.events:EmailEvent:1.0")
public class EmailEvent extends SimpleEvent {

	private static final long serialVersionUID = 491491491L;
	
	public String toAddress;
	public String subject;
	public String body;
	public String cc;
	public String bcc;
	
	public String getToAddress() {
		return toAddress;
	}
	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getCc() {
		return cc;
	}
	public void setCc(String cc) {
		this.cc = cc;
	}
	public String getBcc() {
		return bcc;
	}
	public void setBcc(String bcc) {
		this.bcc = bcc;
	}
	
	public EmailEvent() {
		super();
	}
	
	public EmailEvent(long timestamp) {
		super(timestamp);
	}

	public EmailEvent(String recipient, String subject, String body, String cc, String bcc) {
		// The timestamp is the current epoch-millisecond time, not a value passed in.
		super(System.currentTimeMillis());
		this.toAddress = recipient;
		this.subject = subject;
		this.body = body;
		this.cc = cc;
		this.bcc = bcc;
	}
	
	public String getTimeStampInDateFormat() {
	    Date date = new Date(timeStamp);
	    // A new SimpleDateFormat on each call keeps one non-thread-safe instance from being shared
	    // across threads. It formats in the JVM's default time zone, so a timeStamp of 0 gives
	    // "1970-01-01 00:00:00" under UTC.
	    Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return format.format(date).toString(); 
	}
	
	@Override
	public String toString() {
		return getTimeStampInDateFormat() + " - " + subject;
	}
	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		// The five strings are written in the same order read consumes them; Kryo's writeString
		// also encodes null, so null fields round-trip.
		output.writeString(toAddress);
		output.writeString(subject);
		output.writeString(body);
		output.writeString(cc);
		output.writeString(bcc);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		this.toAddress= input.readString();
		this.subject= input.readString();
		this.body = input.readString();
		this.cc = input.readString();
		this.bcc = input.readString();
	}
	
	@Override
	public Object[] getPayload() {
		// The order matches the Kryo stream: to, subject, body, cc, bcc.
		Object [] payload = {toAddress,subject,body,cc,bcc};
		return payload;
	}
	
}
