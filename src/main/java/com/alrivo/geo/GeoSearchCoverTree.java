/*
 * Answers the same radius queries as the quadtree search but stores items in a HashedCoverTree,
 * with haversine distance in metres as the metric. Each item is wrapped with its coordinates in a
 * TEnvelope that supplies distance, equality and hashing. add inserts a new wrapper, and remove
 * rebuilds one from the same arguments. queryRadius builds an item-less wrapper at the query point
 * and unwraps the results. main reads the same two input files and times 200 passes of 1000 m
 * queries without printing individual matches.
 */
package com.alrivo.geo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.alrivo.analytics.datastructures.CoverTree;
import com.alrivo.analytics.datastructures.HasDistance;
import com.alrivo.analytics.datastructures.HashedCoverTree;
import com.alrivo.analytics.utilities.tuples.DoublePair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeoSearchCoverTree<T> {
	private static final Logger logger = LogManager.getLogger(GeoSearchCoverTree.class);

	
	/**
	 * Static and generic so it can be built without a search instance; distance returns metres via
	 * distFrom, which is why queryRadius passes radiusInM straight to the tree.
	 */
	public static class TEnvelope<T> implements HasDistance<TEnvelope<T>>,Serializable {
		private static final long serialVersionUID = -2661731995698823508L;
		public T t;
		public double latitude;
		public double longitude;
		
		public TEnvelope() {}
		public TEnvelope(T t, double latitude, double longitude) {
			this.t = t;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public String toString() {
			return "{ 'lat':" + latitude + ", 'lon':" + longitude + ", 'item':" + t.toString() + "}";
		}
		
		@Override
		public double distance(TEnvelope<T> other) {
			return(distFrom(latitude,longitude,other.latitude,other.longitude));
		}
		
		/**
		 * Two wrappers are equal only when their items are equal, with two null items counting as
		 * equal, and both coordinates match exactly as doubles.
		 */
		@Override
		public boolean equals(Object other) {
			if (other == null || !(other instanceof TEnvelope)) {
				return false;
			}
			
			@SuppressWarnings("unchecked")
			TEnvelope<T> otherPoint = (TEnvelope<T>)other;
			if (t == null) {
				if (otherPoint.t != null) {
					return false;
				}
			} else if (!t.equals(otherPoint.t)) {
				return false;
			}
			
			return latitude == otherPoint.latitude && longitude == otherPoint.longitude;
		}
		
		/**
		 * Hashes the same three fields equals compares, so equal wrappers always share a hash
		 * code.
		 */
		public int hashCode() {
			return Objects.hash(latitude,longitude,t);
		}
	}

	public transient CoverTree<TEnvelope<T>> tree = new HashedCoverTree<TEnvelope<T>>();
	public transient Map<T,Envelope> envs = new HashMap<T,Envelope>();

	/**
	 * An earlier entry for the item is not removed, so moving an item needs remove with its old
	 * coordinates first.
	 */
	public void add(T t, double latitude, double longitude) {
		TEnvelope<T> e = new TEnvelope<T>(t, latitude, longitude);
		tree.insert(e);
	}
	
	/**
	 * The wrapper is rebuilt from the arguments, so it equals a stored one only when the item and
	 * both coordinates are exactly those passed to add.
	 */
	public void remove(T t, double latitude, double longitude) {
		TEnvelope<T> e = new TEnvelope<T>(t, latitude, longitude);
		tree.remove(e);
	}
	
	private static double EARTH_RADIUS = 6371000;
	
	public static double distFrom(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
        		Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * 
                Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = EARTH_RADIUS * c;

        return dist;
	}

	public List<T> queryRadius(double lat, double lon, double radiusInM) {
		// The probe has a null item, which equals and hashCode accept; distance reads only its
		// coordinates.
		TEnvelope<T> e = new TEnvelope<T>(null, lat, lon);
		List<DoublePair<TEnvelope<T>>> l = tree.radiusQuery(e, radiusInM);
		List<T> ret = new ArrayList<T>();
		for (DoublePair<TEnvelope<T>> d:l) {
			// Each result pair's second value is the matched wrapper; its item is returned in the
			// order the tree gives.
			TEnvelope<T> t = d.second;
			ret.add(t.t);
		}
		return ret;
	}
	
	public static void main(String[] args) {
		ObjectMapper mapper = new ObjectMapper();

		GeoSearchCoverTree<String> g2 = new GeoSearchCoverTree<String>();		// Tree class to build the query tree and test
		
		int numIncidents = 0;
		// Same input handling as the quadtree test: coordinates are [longitude, latitude], and an
		// exception stops loading at that point.
		try (FileInputStream fis = new FileInputStream("ExampleCo_Vehicle_Traffic_data/TrafficIncidentsWithLatLong_Json.txt")) {
			JsonNode root = mapper.readTree(fis);
			JsonNode locationArray = root.get("locations");
			System.out.println(locationArray.size());
			for (int i=0;i<locationArray.size();++i) {
				JsonNode location = locationArray.get(i);
				String name = location.get("name").textValue();
				String description = location.get("description").textValue();
				JsonNode geo = location.get("geo");
				JsonNode coords = geo.get("coordinates");
				double lon = coords.get(0).asDouble();
				double lat = coords.get(1).asDouble();
				g2.add(name + ": " + description, lat, lon);
				numIncidents++;
			}		
		} catch (Exception e) {
			logger.error(e,e);
		}
		
		System.out.println("Loaded " + numIncidents + " incidents");
		
		// Now query for all locations that intersect
		List<Coordinate> locations = new ArrayList<Coordinate>();
		try (FileInputStream fis = new FileInputStream("ExampleCo_Vehicle_Traffic_data/VINDataWithLatLong.csv")) {
			try (BufferedReader br = new BufferedReader(
				    new InputStreamReader(fis))) {
					String s;
					br.readLine();	// Skip header
					while ((s = br.readLine()) != null) {
						String[] columns = s.split("[,]");
						// Check that fields are all full
						for (String col:columns) {
							if (col == null || col.trim().length() == 0) {
								System.out.println("Found empty column in " + s);
							}
						}
						String latVal = columns[3];
						String lonVal = columns[4];
						long latRaw = Long.parseLong(latVal);
						long lonRaw = Long.parseLong(lonVal);
						
						// Check range
						if (latRaw == Integer.MAX_VALUE || latRaw == 0 || lonRaw == Integer.MAX_VALUE || lonRaw == 0) {
							continue;
						}
						double lat = (double)latRaw / 3600000.0;
						double lon = (double)lonRaw / 3600000.0;
						locations.add(new Coordinate(lat, lon));					
					}
				}
		} catch (Exception e) {
			logger.error(e,e);
		}

		int numLocations = 0;
		int numMatches = 0;
		long stime = System.currentTimeMillis();
		// Only match counts are summed here, so the timing covers the queries without console
		// output.
		for (int i=0;i<200;++i) {
			for (Coordinate c:locations) {
				numLocations++;
				List<String> l = g2.queryRadius(c.x, c.y, 1000);
				numMatches += l.size();
			}
		}
		long etime = System.currentTimeMillis();
		System.out.println("Matched " + numLocations + " locations against " + numIncidents + " incidents with " + numMatches + " matches in " + (etime - stime) + "ms");
	}
}
