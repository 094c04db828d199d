/*
 * Holds a latitude and longitude pair beside a transient JTS point built from them, and can be
 * created from two numbers, a two-element array or JSON. The constructors and both deserialisation
 * routes set coordinates through init(double, double), so the JTS point, which neither Kryo nor
 * Java serialisation stores, is rebuilt each time.
 */
package com.alrivo.geo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.vividsolutions.jts.geom.Coordinate;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Point implements Serializable, KryoSerializable {
	private static final long serialVersionUID = -7410327498432627143L;
	transient com.vividsolutions.jts.geom.Point _point;
	public double lat, lon;
	
	private void init(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
		_point = Geom.gf.createPoint(new Coordinate(lat, lon));
	}
	
	/**
	 * Leaves _point null and both coordinates 0 until init runs, as read does after an instance is
	 * created.
	 */
	public Point() {}
	
	public Point(double lat, double lon) {
		init(lat, lon);
	}
	
	public Point(double[] coords) {
		if (coords.length != 2) {
			throw new RuntimeException("Must specify two coordinates for a point");
		}
		init(coords[0], coords[1]);
	}
	
	/**
	 * Returns null both when the field is absent and when it is not numeric, so a string such as
	 * "12" counts as missing; on an array node get returns null, which sends arrays on to the
	 * array check.
	 */
	private Double getDoubleFromJson(JsonNode node, String what) {
		JsonNode whatNode = node.get(what);
		if (whatNode == null) {
			return null;
		}
		
		if (!whatNode.isNumber()) {
			return null;
		}
		
		return whatNode.asDouble();
	}
	
	private void init(JsonNode node) {
		Double lat = getDoubleFromJson(node, "lat");
		Double lon = getDoubleFromJson(node, "lon");
		Double x = getDoubleFromJson(node, "x");
		Double y = getDoubleFromJson(node, "y");
		
		// lat/lon win over x/y when both pairs are present; x is stored as lat and y as lon.
		if (lat != null && lon != null) {
			init(lat, lon);
		} else if (x != null && y != null) {
			init(x, y);
		}
		
		// If we didn't find a valid object yet,
		// try an array form
		if (_point == null && node.isArray() && node.size() == 2 &&
				node.get(0).isNumber() && node.get(1).isNumber()) {
			init(node.get(0).asDouble(), node.get(1).asDouble());
		}
		
		if (_point == null) {
			throw new RuntimeException("Json must contain (lat,lon), (x, y) or array[2] of doubles");
		}
	}
	
	public Point(JsonNode node) {
		init(node);
	}
	
	public Point(String jsonText) {
		try {
			JsonNode node = Geom.mapper.readValue(jsonText, JsonNode.class);
			init(node);
		} catch (IOException e) {
			throw new RuntimeException("String must contain valid Json with (lat,lon), (x, y) or array[2] of doubles");
		}
	}
	
	public String toString() {
		return "{'lat':" + lat + ", 'lon':" + lon + "}";
	}
	
	/**
	 * Writes only the two doubles; read takes them back in the same order and rebuilds _point.
	 */
	public void write(Kryo kryo, Output output) {
		output.writeDouble(lat);
		output.writeDouble(lon);
	}

	public void read(Kryo kryo, Input input) {
		lat = input.readDouble();
		lon = input.readDouble();
		init(lat, lon);
	}

	/**
	 * Rebuilds the transient JTS point after standard Java deserialisation.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		init(lat, lon);
	}
}
