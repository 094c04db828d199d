/*
 * Turns a point list, given as nested arrays, a flat array, a Jackson JSON tree or JSON text, into
 * lat/lon pairs, and builds from them a JTS polygon through Geom.gf plus a bounding box. Every
 * construction path, and Kryo read, ends in init(double[][]), which checks the pairs, stores them,
 * computes the bounds and creates the transient JTS polygon. isInside uses only the stored pairs
 * and bounds. Kryo write stores just the coordinates, since read rebuilds everything else from
 * them.
 */
package com.alrivo.geo;

import cern.colt.Arrays;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.fasterxml.jackson.databind.JsonNode;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LinearRing;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class Polygon implements java.io.Serializable, KryoSerializable {
  private static final long serialVersionUID = -7410327498432627143L;
  transient com.vividsolutions.jts.geom.Polygon _polygon;
  /**
   * Each row is {lat, lon}; init rejects any row that does not hold exactly two values.
   */
  public double[][] latLonPairs;
  /**
   * The bounds start at extreme sentinels, so the first point processed replaces all four.
   */
  public double minLat = Long.MAX_VALUE;
  public double minLon = Long.MAX_VALUE;
  public double maxLat = -Long.MAX_VALUE;
  public double maxLon = -Long.MAX_VALUE;

  private void init(double[][] latLonPairs) {
    // clone copies only the outer array, so the row arrays stay shared with the caller.
    this.latLonPairs = latLonPairs.clone();
    Coordinate[] coordinates = new Coordinate[latLonPairs.length];
    for (int i = 0; i < latLonPairs.length; i++) {
      if (latLonPairs[i].length != 2) {
        throw new RuntimeException("Must specify only two coordinates for each point in a Polygon got: "
                + Arrays.toString(latLonPairs[i]));
      } else {
        coordinates[i] = new Coordinate(latLonPairs[i][0], latLonPairs[i][1]);
        if (latLonPairs[i][0] < minLat) {
          minLat = latLonPairs[i][0];
        }
        if (latLonPairs[i][1] < minLon) {
          minLon = latLonPairs[i][1];
        }
        if (latLonPairs[i][0] > maxLat) {
          maxLat = latLonPairs[i][0];
        }
        if (latLonPairs[i][1] > maxLon) {
          maxLon = latLonPairs[i][1];
        }

      }
    }
    LinearRing outer = Geom.gf.createLinearRing(coordinates);
    _polygon = Geom.gf.createPolygon(outer, null);
  }

  public Polygon() {
  }

  public Polygon(double[][] latLonPairs) {
    init(latLonPairs);
  }

  // Convenience method to allow you to construct specific, small polygons
  public Polygon(double[] latLonPairs) {
    // Integer division pairs up the values, so an odd-length input such as 7 values gives 3 pairs
    // and ignores the last value.
    double[][] pairs = new double[latLonPairs.length / 2][];

    for (int i = 0; i < latLonPairs.length / 2; i++) {
      double lat = latLonPairs[i * 2];
      double lon = latLonPairs[i * 2 + 1];
      pairs[i] = new double[] { lat, lon };
    }
    init(pairs);
  }

  /**
   * Returns null both when the field is absent and when it is not numeric, so a string "5" counts
   * as missing.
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

  /**
   * Tries lat/lon first, then x/y, then a two-number array; x and y fill the lat and lon slots in
   * that order, and anything else throws.
   */
  private double[] getDoubleArrayFrom(JsonNode node) {
    Double lat = getDoubleFromJson(node, "lat");
    Double lon = getDoubleFromJson(node, "lon");
    Double x = getDoubleFromJson(node, "x");
    Double y = getDoubleFromJson(node, "y");
    if (lat != null && lon != null) {
      return new double[] { lat, lon };
    } else if (x != null && y != null) {
      return new double[] { x, y };
    } else if (node.isArray() && node.size() == 2
            && node.get(0).isNumber() && node.get(1).isNumber()) {
      return new double[] { node.get(0).asDouble(), node.get(1).asDouble() };
    } else {
      throw new RuntimeException("Json must contain (lat,lon), (x, y) or array[2] of doubles");
    }
  }

  /**
   * A non-array root must be an object with exactly one field that holds an array, as in
   * {"points": [...]}; that array is then used.
   */
  private void init(JsonNode node) {
    JsonNode useNode = node;
    if (!useNode.isArray()) {
      int count = 0;
      JsonNode firstArrayNode = null;
      Iterator<Map.Entry<String, JsonNode>> it = useNode.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> entry = it.next();
        if (firstArrayNode == null && entry.getValue().isArray()) {
          firstArrayNode = entry.getValue();
        }
        count++;
      }
      if (count != 1 || firstArrayNode == null) {
        throw new RuntimeException("Json must be and array, or object containing a single array field");
      }
      useNode = firstArrayNode;
    }
    double[][] pairs = null;
    // The format is chosen from the first element only: if it is not an array and has no lat or x
    // field, the whole array is read as flat numbers, so [10,20,30,40] gives {10,20},{30,40}. An
    // empty array makes firstNode null, so the next line throws NullPointerException.
    JsonNode firstNode = useNode.get(0);
    if (!firstNode.isArray() &&
            firstNode.get("lat") == null && firstNode.get("x") == null) {
      int numPerPoint = 2;
      if (useNode.size() % numPerPoint != 0) {
        throw new RuntimeException("Json arrays of double must be[lat,lon,lat,lon,...]");
      }
      pairs = new double[useNode.size() / numPerPoint][];
      for (int i = 0; i < useNode.size() / numPerPoint; i++) {
        double lat = useNode.get(i * numPerPoint).asDouble();
        double lon = useNode.get(i * numPerPoint + 1).asDouble();
        pairs[i] = new double[] { lat, lon };
      }
    } else {
      pairs = new double[useNode.size()][];
      for (int i = 0; i < useNode.size(); i++) {
        pairs[i] = getDoubleArrayFrom(useNode.get(i));
      }
    }
    init(pairs);
  }

  public Polygon(JsonNode node) {
    init(node);
  }

  public Polygon(String jsonText) {
    try {
      JsonNode node = Geom.mapper.readValue(jsonText, JsonNode.class);
      init(node);
    } catch (IOException e) {
      throw new RuntimeException("String must contain valid Json with (lat,lon), (x, y) or array[2] of doubles", e);
    }
  }

  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append("[");
    boolean first = true;
    for (int i = 0; i < latLonPairs.length; i++) {
      if (!first) {
                ret.append(", ");
      } else {
                first = false;
      }
      ret.append(Arrays.toString(latLonPairs[i]));
    }
    ret.append("]");
    return ret.toString();
  }

  @Override
  public void write(Kryo kryo, Output output) {
    // Layout is the pair count, then lat and lon for each pair; read consumes the same order.
    output.writeInt(latLonPairs.length);
    for (int i = 0; i < latLonPairs.length; i++) {
      output.writeDouble(latLonPairs[i][0]);
      output.writeDouble(latLonPairs[i][1]);
    }
  }

  @Override
  public void read(Kryo kryo, Input input) {
    int size = input.readInt();
    latLonPairs = new double[size][];
    for (int i = 0; i < size; i++) {
      double lat = input.readDouble();
      double lon = input.readDouble();
      latLonPairs[i] = new double[] { lat, lon };
    }
    // Rebuilds the JTS polygon and the bounds, which are not written; on a fresh instance the
    // bounds start from the sentinels.
    init(latLonPairs);
  }

  public boolean isInside(Point p) {
    // Quick rejection against the bounding box
    if (p.lat < minLat || p.lat > maxLat || p.lon < minLon || p.lon > maxLon) {
      return false;
    }

    // Ray casting: count edge crossings to decide whether the point is inside
    boolean oddNodes = false;
    // j trails i and starts at the last vertex, so the loop visits every edge, including the
    // closing one from the last vertex to the first.
    int j = latLonPairs.length - 1;
        for (int i = 0; i < latLonPairs.length; j = i++) {
            // An edge counts only if it straddles p.lon, which also keeps the divisor nonzero; it
            // toggles when p.lat lies below the edge's latitude at p.lon. For the square
            // (0,0),(0,10),(10,10),(10,0) and point (5,5), two edges straddle lon 5: at lat 0 the
            // test 5 < 0 fails, at lat 10 the test 5 < 10 passes, so there is one toggle and the
            // result is true.
            if ((latLonPairs[i][1] > p.lon) != (latLonPairs[j][1] > p.lon) &&
                    (p.lat < (latLonPairs[j][0] - latLonPairs[i][0]) * (p.lon - latLonPairs[i][1])
                            / (latLonPairs[j][1] - latLonPairs[i][1]) + latLonPairs[i][0])) {
                oddNodes = !oddNodes;
            }
        }
        return oddNodes;
    }
}
