/*
 * Carries a dom4j element as its payload plus an optional metadata map. For Kryo the element
 * travels as XML text, written with asXML and parsed back into a fresh document whose root becomes
 * the new data, followed by the metadata written with its class. toString adds both to the
 * superclass JSON.
 */
package com.alrivo.proc.events;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.anno.EventType;
import com.alrivo.anno.EventTypeData;
import com.alrivo.event.SimpleEvent;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@EventType(schema="Internal", classification="All", uri="com.alrivo.proc.events:XMLNodeEvent:1.0")
public class XMLNodeEvent extends SimpleEvent {


	private static final long serialVersionUID = -861041374336281417L;

	private static final Logger logger = LogManager.getLogger(XMLNodeEvent.class);
	
	@EventTypeData
	public Element data;
	public Map<String, Object> metadata;

	public XMLNodeEvent() {
	}
	public XMLNodeEvent(long time) {
		super(time);
	}
	/**
	 * @return the data
	 */
	public Element getData() {
		return data;
	}


	/**
	 * @param XMLNode the data to set
	 */
	public void setData(Element XMLNode) {
		this.data = XMLNode;
	}
	
	public void setPayload(Object[] obj) {
		this.data = (Element) obj[0];
	}

	public Object[] getPayload() {
        return new Object[] { data,metadata };
    }
	

	@Override
	public void write(Kryo kryo, Output output) {
		super.write(kryo, output);
		String dataVal = null;
		try {
			// Null data is written as a null string, which read skips, leaving data unset.
			dataVal = this.data != null ? this.data.asXML() : null;
			logger.debug("Serializing xml element: {}", dataVal);
		} catch (Exception e) {
			// Wraps any conversion error in a RuntimeException whose message includes the element.
			throw new RuntimeException("Could not serialize xml data: " + this.data, e);
		}
		output.writeString(dataVal);
		kryo.writeClassAndObject(output, metadata);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void read(Kryo kryo, Input input) {
		super.read(kryo, input);
		String dataVal = input.readString();
		if(dataVal != null) {
			try {
				logger.debug("Deserializing xml element: {}", dataVal);
				Document document = DocumentHelper.parseText(dataVal);
				// The restored element is the root of a new document, so it no longer has any
				// parent or siblings the written element had.
				this.data = document.getRootElement();
			} catch (Exception e) {
				throw new RuntimeException("Could not deserialize xml data: " + dataVal, e);
			}
		}
		// Read unconditionally, matching write, which always emits the metadata slot even when it
		// is null.
		metadata = (Map<String, Object>) kryo.readClassAndObject(input);
	}
	public String toString(){
		JSONObject superJSON = super.getJSONObject();
		try {
			// String.valueOf prints null data as the text null rather than the none marker used
			// for metadata.
			superJSON.put("data", String.valueOf(this.data));
			superJSON.put("meta", metadata != null ? metadata.entrySet().toString() : "none");
		} catch (JSONException e) {
			logger.debug(() -> e.getMessage());
		}
		return superJSON.toString();
		
	}
}
