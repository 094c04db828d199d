/*
 * Checks HashedCoverTree against brute force on a seeded set of 2-D points. After 400 inserts and
 * 100 removals, its five nearest distances and both radius queries must match a linear scan of the
 * remaining 300 points for 30 query points. An empty tree must yield no elements.
 */
package com.alrivo.analytics.datastructures;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;

class CoverTreeTest {
	record P(double x, double y) implements HasDistance<P> {
		public double distance(P o) { return Math.hypot(x - o.x, y - o.y); }
	}

	@Test
	void queriesMatchBruteForce() {
		Random rnd = new Random(3);
		List<P> pts = new ArrayList<>();
		CoverTree<P> tree = new HashedCoverTree<>();
		for (int i = 0; i < 400; i++) {
			P p = new P(rnd.nextDouble(), rnd.nextDouble());
			pts.add(p);
			tree.insert(p);
		}
		// Removes the most recently inserted points, each of which must be found.
		for (int i = 0; i < 100; i++)
			assertTrue(tree.remove(pts.remove(pts.size() - 1)));
		assertTrue(tree.checkValidity());
		for (int q = 0; q < 30; q++) {
			P c = new P(rnd.nextDouble(), rnd.nextDouble());
			double[] d = pts.stream().mapToDouble(c::distance).sorted().toArray();
			var nn = tree.nearestNeighbors(c, 5);
			for (int k = 0; k < 5; k++)
				assertEquals(d[k], nn[k].first, 0.0);
			// Points at exactly 0.2 count as inside, so both radius queries must include the
			// boundary.
			long inside = pts.stream().filter(p -> c.distance(p) <= 0.2).count();
			assertEquals(inside, tree.radiusQuery(c, 0.2).size());
			assertEquals(inside, tree.fastRadiusQuery(c, 0.2).size());
		}
	}

	@Test
	void emptyTreeIteratesNothing() {
		assertFalse(new HashedCoverTree<P>().iterator().hasNext());
	}
}
