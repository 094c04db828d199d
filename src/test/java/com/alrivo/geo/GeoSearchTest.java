/*
 * Tests GeoSearch radius queries against brute-force distFrom over Gaussian clusters at four
 * latitudes, checks that re-adding an item moves it, and checks Polygon containment using its
 * string and array forms.
 */
package com.alrivo.geo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import org.junit.jupiter.api.Test;

class GeoSearchTest {
	@Test
	void radiusQueryMatchesBruteForce() {
		// One degree of latitude is about 111,195 metres.
		assertEquals(111194.9, GeoSearch.distFrom(10, 20, 11, 20), 0.1);
		Random rnd = new Random(5);
		for (double lat : new double[] { 0, 42, 60, -75 }) {
			GeoSearch<Integer> g = new GeoSearch<>();
			double[][] pts = new double[1000][];
			for (int i = 0; i < pts.length; i++) {
				// Dividing the longitude spread by cos(lat) gives each cluster a similar east-west
				// width in metres at every latitude.
				pts[i] = new double[] { lat + rnd.nextGaussian() * 0.02, 10 + rnd.nextGaussian() * 0.02 / Math.cos(Math.toRadians(lat)) };
				g.add(i, pts[i][0], pts[i][1]);
			}
			for (double[] c : pts) {
				long expected = java.util.Arrays.stream(pts).filter(p -> GeoSearch.distFrom(c[0], c[1], p[0], p[1]) <= 1000).count();
				// Each point queries a 1000 m radius and is counted among its own hits.
				assertEquals(expected, g.queryRadius(c[0], c[1], 1000).size(), "lat " + lat);
			}
		}
	}

	@Test
	void readdedItemIsFoundOnlyAtItsNewPosition() {
		GeoSearch<Integer> g = new GeoSearch<>();
		g.add(1, 10, 20);
		g.add(1, 30, 40);
		// Its old position no longer matches.
		assertEquals(0, g.queryRadius(10, 20, 1000).size());
		assertEquals(1, g.queryRadius(30, 40, 1000).size());
	}

	@Test
	void pointInPolygon() {
		Polygon square = new Polygon("[[1,1],[1,2],[2,2],[2,1],[1,1]]");
		assertTrue(square.isInside(new Point(1.5, 1.5)));
		assertFalse(square.isInside(new Point(0, 0)));
		// Flat coordinate pairs outline an L. The L covers points with one coordinate in 0..1 and
		// the other in 0..4, so (0.5, 3) and (3, 0.5) are inside and (3, 3) lies in its notch.
		Polygon ell = new Polygon(new double[] { 0, 0, 0, 4, 1, 4, 1, 1, 4, 1, 4, 0, 0, 0 });
		assertTrue(ell.isInside(new Point("{ 'lat':0.5, 'lon':3 }")));
		assertTrue(ell.isInside(new Point("[3, 0.5]")));
		assertFalse(ell.isInside(new Point(3, 3)));
		// A JSON object without coordinates must be rejected.
		assertThrows(RuntimeException.class, () -> new Polygon("{ 'a':1 }"));
	}
}
