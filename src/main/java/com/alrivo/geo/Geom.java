/*
 * Holds the GeometryFactory and lenient Jackson ObjectMapper shared by the geometry classes, plus
 * a main that exercises them. main prints points and polygons built from each accepted input form
 * and checks a few points against a square spanning 1 to 2 on both axes. It then times 100,000,000
 * random point-in-polygon tests, first against that square and then against two larger polygons.
 */
package com.alrivo.geo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vividsolutions.jts.geom.GeometryFactory;

public abstract class  Geom {
	static GeometryFactory gf = new GeometryFactory();
	static ObjectMapper mapper = new ObjectMapper();

	static {
		// These parser features let text such as { x:123, y:123 } and { 'lat':123, 'lon':123 }
		// parse, with unquoted or single-quoted field names.
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
	}
	
	public static void testInside( Polygon p, double lat, double lon ) {
		Point p1 = new Point(lat, lon);
		boolean inside = p.isInside(p1);
		System.out.println("Point " + p1 + (inside ? " is" : " is not") + " inside polygon " + p);
	}	
	
	public static void main( String[] args ) {
		System.out.println(new Point(123.0,123.0));
		System.out.println(new Point(new double[] { 123.0, 123.0 }));
		System.out.println(new Point("{ 'lat':123, 'lon':123 }"));
		System.out.println(new Point("{ x:123, y:123 }"));
		System.out.println(new Point("[123,123]"));
		System.out.println(new Polygon("[[1,1],[1,2],[2,2],[2,1],[1,1]]"));
		System.out.println(new Polygon("[1,1, 1,2, 2,2, 2,1, 1,1]"));
		
		Polygon p = new Polygon("[[1,1],[1,2],[2,2],[2,1],[1,1]]");
		
		// Points outside, inside and on the border of the polygon
		testInside(p, 0.0, 0.0);
		testInside(p, 3.0, 3.0);
		testInside(p, 1.5, 1.5);
		testInside(p, 1.0, 1.0);
		testInside(p, 2.0, 2.0);
		testInside(p, 1.9, 1.1);
		testInside(p, 100.0, 100.0);
		
		// Now let's get some numbers
		int numIn = 0;
		int numOut = 0;
		long stime = System.nanoTime();
		int count = 100000000;
		for (int i=0;i<count;++i) {
			// Coordinates are uniform in [0,3) on each axis, so about one point in nine falls in
			// the square.
			Point p1 = new Point(Math.random() * 3, Math.random() * 3);
			boolean inside = p.isInside(p1);
			if (inside) {
				numIn++;
			} else {
				numOut++;
			}
		}
		long etime = System.nanoTime();
		double diff = (double)(etime - stime) / 1000000.0;
		// diff is in milliseconds, so multiplying by 1000 gives compares per second; 100,000,000
		// compares in 2000 ms would be 50,000,000 c/s.
		double perSec = ((double) count * 1000.0) / diff;
		System.out.println("Ran " + count + " compares in " + diff + "ms " + perSec + "c/s with " + numIn + " in " + numOut + " out");
	
		Polygon bos1 = new Polygon("[-71.81129900000001,42.219912, -71.773161,42.226665, -71.73708499999999,42.241089, -71.745518,42.282198, -71.782625,42.307112, -71.8366,42.297147, -71.858527,42.261021, -71.843165,42.229495, -71.81129900000001,42.219912]");
		Polygon bos2 = new Polygon("[-70.81615100000001,42.515148, -70.81615100000001,42.579925, -70.838078,42.603594, -70.89205200000001,42.606086, -70.97777499999999,42.569164, -71.037108,42.548782, -71.10121599999999,42.538905, -71.175732,42.527425, -71.257243,42.469396, -71.302314,42.388721, -71.27834,42.320077, -71.239982,42.262756, -71.190246,42.23053, -71.131562,42.192506, -70.951409,42.189029, -70.94148800000001,42.238849, -71.03955999999999,42.31937, -70.96458,42.37189, -70.96795299999999,42.425456, -70.833018,42.492725, -70.81615100000001,42.515148]");

		numIn = 0;
		numOut = 0;
		stime = System.nanoTime();
		for (int i=0;i<count;++i) {
			// First coordinate lies in (-72,-70] and second in [42,43); a point counts as in when
			// either polygon contains it.
			Point p1 = new Point(-70 - (Math.random() * 2), 42 + Math.random());
			boolean inside1 = bos1.isInside(p1);
			boolean inside2 = bos2.isInside(p1);
			if (!inside1 && !inside2) {
				numOut++;
			} else {
				numIn++;
			}
		}
		etime = System.nanoTime();
		diff = (double)(etime - stime) / 1000000.0;
		perSec = ((double) count * 1000.0) / diff;
		System.out.println("Ran " + count + " compares in " + diff + "ms " + perSec + "c/s with " + numIn + " in " + numOut + " out");
	}
	

}
