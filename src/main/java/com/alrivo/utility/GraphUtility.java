package com.alrivo.utility;

import com.alrivo.runtime.meta.Graph;
import com.alrivo.uuid.UUID;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Orderings of the graphs of meta objects.
 */
public class GraphUtility {

	/**
	 * The nodes of the graph, each before every node it points to. Nodes with no order between
	 * them keep the order in which the graph first names them.
	 *
	 * @throws IllegalStateException when the graph has a cycle
	 */
	public static List<UUID> topologicalSort(Graph graph) {
		Map<UUID, Integer> inDegree = new LinkedHashMap<>();
		for (Map.Entry<UUID, Collection<UUID>> e : graph.entrySet()) {
			// Nodes that appear only as targets get their count from merge. Duplicate edges count
			// twice and are released twice.
			inDegree.putIfAbsent(e.getKey(), 0);
			for (UUID to : e.getValue()) {
				inDegree.merge(to, 1, Integer::sum);
			}
		}
		Deque<UUID> ready = new ArrayDeque<>();
		for (Map.Entry<UUID, Integer> e : inDegree.entrySet()) {
			if (e.getValue() == 0) {
				ready.add(e.getKey());
			}
		}
		List<UUID> sorted = new ArrayList<>(inDegree.size());
		while (!ready.isEmpty()) {
			UUID node = ready.poll();
			sorted.add(node);
			// A target with no entry of its own has no outgoing edges.
			Collection<UUID> out = graph.containsKey(node) ? graph.get(node) : null;
			if (out == null) {
				continue;
			}
			for (UUID to : out) {
				// A node joins the queue only when its last incoming edge is released, so every
				// source is output before it.
				if (inDegree.merge(to, -1, Integer::sum) == 0) {
					ready.add(to);
				}
			}
		}
		if (sorted.size() != inDegree.size()) {
			// This lists the nodes on cycles and every node reachable only through them.
			List<UUID> cycle = new ArrayList<>(inDegree.keySet());
			cycle.removeAll(sorted);
			throw new IllegalStateException("The graph has a cycle through " + cycle);
		}
		return sorted;
	}
}
