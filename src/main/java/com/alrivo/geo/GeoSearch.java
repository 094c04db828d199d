/*
 * Indexes items by latitude and longitude in a JTS Quadtree and answers which items lie within a
 * radius in metres. Each item is wrapped in a point envelope that carries its coordinates. That
 * same envelope goes into the tree and into a map keyed by item, so the item can later be removed.
 * A radius query asks the tree for candidates in the bounding box of a degree-space circle, then
 * keeps those within the radius by haversine distance. main loads records from a JSON file and
 * positions from a CSV file, then times repeated 1000 m queries.
 */
package com.alrivo.geo;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.index.quadtree.Quadtree;
import com.vividsolutions.jts.util.GeometricShapeFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GeoSearch<T> {
	private static final Logger logger = LogManager.getLogger(GeoSearch.class);

	
	/**
	 * A zero-size envelope at one point that also carries the item and its coordinates, so tree
	 * results can be mapped back to items and distance-checked. Latitude goes in x and longitude
	 * in y, the same order createCircle uses for its centre, so stored points and query boxes
	 * share axes.
	 */
	class TEnvelope extends Envelope {
		private static final long serialVersionUID = -2661731995698823508L;
		public T t;
		public double latitude;
		public double longitude;
		
		public TEnvelope() {}
		public TEnvelope(T t, double latitude, double longitude) {
			super(new Coordinate( latitude, longitude ));
			this.t = t;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		public String toString() {
			return "{ 'lat':" + latitude + ", 'lon':" + longitude + ", 'item':" + t.toString() + "}";
		}	
	}

	public transient Quadtree tree = new Quadtree();
	/**
	 * Kept in step with tree by add and remove: it holds the exact envelope inserted for each
	 * item, which Quadtree.remove needs to locate the entry.
	 */
	public transient Map<T,Envelope> envs = new HashMap<T,Envelope>();

	/**
	 * Adding an item that is already present first removes its old envelope from the tree, so it
	 * is replaced by the new position.
	 */
	public void add(T t, double latitude, double longitude) {
		remove(t);
		TEnvelope e = new TEnvelope(t, latitude, longitude);
		envs.put(t, e);
		tree.insert(e, e);
	}
	
	public void remove(T t) {
		Envelope e = envs.get(t);
		if (e != null) {
			tree.remove(e, e);
			envs.remove(t);
		}
	}
	
	private static double EARTH_RADIUS = 6371000;
	
	/**
	 * Builds a 32-point polygon in degree space that covers a radius in metres, used as a coarse
	 * prefilter. It projects a point at bearing 45 degrees and uses its degree offset from the
	 * centre as the circle radius, widened by 1/cos(lat) since a degree of longitude shrinks with
	 * latitude; setSize takes the diameter.
	 */
	private static Geometry createCircle(double lat, double lon, double radiusInM) {
		// Angular distance in radians; for 1000 m it is 1000 / 6371000 ≈ 0.000157.
		double dist = radiusInM / EARTH_RADIUS;
		double brng = Math.toRadians(45);
		double latr = Math.toRadians(lat);
		double lonr = Math.toRadians(lon);

		// Spherical destination-point formula: the position reached by travelling dist along
		// bearing brng from the centre.
		double lat2 = Math.asin( Math.sin(latr)*Math.cos(dist) + 
		                     Math.cos(latr)*Math.sin(dist)*Math.cos(brng) );
		double a = Math.atan2(Math.sin(brng)*Math.sin(dist)*Math.cos(latr), 
		                 Math.cos(dist)-Math.sin(latr)*Math.sin(lat2));
		double lon2 = lonr + a;
		// Wraps longitude into [-π, π); for example 3.2 rad gives (3.2 + 3π) mod 2π − π ≈ −3.083.
		lon2 = (lon2+3*Math.PI)%(2*Math.PI) - Math.PI;
		double newLat = Math.toDegrees(lat2);
		double newLon = Math.toDegrees(lon2);

		double diffLat = newLat-lat;
		double diffLon = newLon-lon;
		// At latitude 0 with 1000 m both offsets are about 0.00636 degrees, so radius ≈ 0.00899
		// degrees, roughly 1000 m of latitude.
		double radius = Math.sqrt(diffLat * diffLat + diffLon * diffLon);
		
		GeometricShapeFactory shapeFactory = new GeometricShapeFactory();
		shapeFactory.setNumPoints(32);
		shapeFactory.setCentre(new Coordinate(lat, lon));
		shapeFactory.setSize(2 * radius / Math.cos(latr));
		return(shapeFactory.createCircle());
		
	}
	

	/**
	 * Haversine great-circle distance in metres; points one degree of latitude apart give about
	 * 111195 m.
	 */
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
	

	@SuppressWarnings("unchecked")
	public List queryRadius(double lat, double lon, double radiusInM) {
		// The tree returns entries whose boxes may meet the circle's bounding box, so candidates
		// can lie outside the radius; the loop keeps only those within radiusInM, a point exactly
		// on the radius included.
		List l = tree.query(createCircle(lat, lon, radiusInM).getEnvelopeInternal());
		List<T> ret = new ArrayList<T>();
		for (Object o:l) {
			TEnvelope t = (TEnvelope)o;
			double dist = distFrom(lat, lon, t.latitude, t.longitude);
			if (dist <= radiusInM) {
				ret.add(t.t);
			}
		}
		return ret;
	}
	
	public static void main(String[] args) {
		ObjectMapper mapper = new ObjectMapper();

		GeoSearch<String> g = new GeoSearch<String>();		// Tree class to build the query tree and test
		
		int numIncidents = 0;
		// Each record's geo.coordinates array holds longitude first, latitude second. An exception
		// such as a missing field stops loading the rest, while records already added stay in the
		// tree.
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
				g.add(name + ": " + description, lat, lon);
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
		// 200 passes over every position, so numLocations ends at 200 times the position count;
		// printing matches happens inside the timed loop.
		for (int i=0;i<200;++i) {
			for (Coordinate c:locations) {
				numLocations++;
				List l = g.queryRadius(c.x, c.y, 1000);
				if (l != null && l.size() > 0) {
					System.out.println("Location " + c.x + "," + c.y + " matches " + l);
				}
				numMatches += l.size();
			}
		}
		long etime = System.currentTimeMillis();
		System.out.println("Matched " + numLocations + " locations against " + numIncidents + " incidents with " + numMatches + " matches in " + (etime - stime) + "ms");
	}
}
