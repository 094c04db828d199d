/*
 * Builds a MemTree of memory sizes for an object graph, with structure added for runtime roots.
 * For a server, each application is sized as a flow. For an application or flow, each deployed
 * component is sized. The root itself is sized afterwards, and the component subtrees are attached
 * beneath it. The traverser then retries the objects it skipped. sizeUnder follows the same path
 * but passes a class to the traverser and attaches component trees directly instead of under a
 * label node. The visited and skipped state is shared by all calls on one instance and is reset
 * after each public call.
 */
package com.alrivo.runtime.memsize;

import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility for calculating the memory size of java objects.
 */
public class MemSizer {

	private static final Logger logger = LogManager.getLogger(MemSizer.class);
	/**
	 * Holds visited and skipped state across the nested calls of one sizing run; the public
	 * methods reset it before returning.
	 */
	private MemTraverser traverser = new MemTraverser();

	@SuppressWarnings("unchecked")
	private MemTree sizeOfServer(Object root, int maxDepth, int depth) {
		// Only APPLICATION entries among the server's open objects are descended into; other types
		// are reached only through the root's own traversal.
		Collection<FlowComponent> components = ((BaseServer) root).openObjects.values();
		// Label node with size 0 that groups the application subtrees one level below the server,
		// so applications sit at depth+2.
		MemTree l1_tree = new MemTree("[applications]", components.getClass().getName(), 0);
		for (FlowComponent component : components) {
			EntityType compType = component.getMetaInfo().getType();
			if (compType == EntityType.APPLICATION) {
				MemTree l2_tree = sizeOfFlow(component, maxDepth, depth+2);
				l1_tree.addBranch(l2_tree, maxDepth, depth+1);
			}
		}
		// The root is sized after the component subtrees, using the same traverser state.
		MemTree l0_tree = sizeOf(root, maxDepth, depth);
		l0_tree.addBranch(l1_tree, maxDepth, depth);
		// Runs once the whole tree is assembled, so skipped objects are retried against the full
		// tree.
		traverser.retrySkippedSizeOf(l0_tree, depth);
		return l0_tree;
	}

	@SuppressWarnings("unchecked")
	private MemTree sizeOfFlow(Object root, int maxDepth, int depth) {
		List<FlowComponent> components = ((Flow) root).getDeployedObjects();
		MemTree l1_tree = new MemTree("[components]", components.getClass().getName(), 0);
		for (FlowComponent component : components) {
			EntityType compType = component.getMetaInfo().getType();
			// Nested flows and applications are left out, as are types that cannot be part of an
			// application, so a flow lists only its own members.
			if (compType != EntityType.FLOW  && compType != EntityType.APPLICATION && compType.canBePartOfApp()) {
				MemTree l2_tree = sizeOf(component, maxDepth, depth+2);
				l1_tree.addBranch(l2_tree, maxDepth, depth+1);
			}
		}
		MemTree l0_tree = sizeOf(root, maxDepth, depth);
		l0_tree.addBranch(l1_tree, maxDepth, depth);
		traverser.retrySkippedSizeOf(l0_tree, depth);
		return l0_tree;
	}

	private MemTree sizeOf(Object root, int maxDepth, int depth) {
		MemTree tree = traverser.sizeOf(root, maxDepth, depth);
		return tree;
	}

	/**
	 * Discover memory footprint of the object graph rooted at root and
	 * all other objects that are reachable from root via a sequence of
	 * strong reference chains
	 * 
	 * @param root
	 *            - entry point of the object graph
	 * @param maxDepth
	 *            - maximum depth to compute memory usage
	 * @return object graph all the objects under root along with their sizes
	 */
	public MemTree sizeOf(Object root, int maxDepth) {
		try {
			MemTree tree = null;
			EntityType rootEntity = EntityType.UNKNOWN;
			if (root instanceof BaseServer) {
				rootEntity = EntityType.SERVER;
			} else if (root instanceof FlowComponent) {
				FlowComponent component = (FlowComponent) root;
				rootEntity = component.getMetaInfo().getType();
			}
			// APPLICATION falls through to the flow path. Any root that is neither a server nor a
			// FlowComponent stays UNKNOWN and takes the plain traversal.
			switch(rootEntity) {
			case SERVER  : tree = sizeOfServer(root, maxDepth, 0); break;
			case APPLICATION:
			case FLOW    : tree = sizeOfFlow  (root, maxDepth, 0); break;
			default      : tree = sizeOf      (root, maxDepth, 0); break;
			}
			traverser.resetVisited();
			traverser.resetSkipped();
			return tree;
		} catch (Throwable e) {
			logger.error("",e);
			throw e;
		}
	}

	/**
	 * Passes a maxDepth of 0.
	 */
	public MemTree sizeOf(Object root) {
		return sizeOf(root, 0);
	}

	@SuppressWarnings("unchecked")
	private MemTree sizeUnderServer(Object root, Class<?> type, int maxDepth, int depth) {
		Collection<FlowComponent> components = ((BaseServer) root).openObjects.values();
		List<MemTree> l1_trees = new ArrayList<>();
		for (FlowComponent component : components) {
			EntityType compType = component.getMetaInfo().getType();
			if (compType == EntityType.APPLICATION) {
				// Unlike sizeOfServer, there is no label node, so each application tree attaches
				// directly under the server at depth+1.
				MemTree l1_tree = sizeUnderFlow(component, type, maxDepth, depth+1);
				l1_trees.add(l1_tree);
			}
		}
		MemTree l0_tree = sizeUnder(root, type, maxDepth, depth);
		for (MemTree l1_tree : l1_trees) {
			l0_tree.addBranch(l1_tree, maxDepth, depth);
		}
		// The same type filter is applied when retrying skipped objects.
		traverser.retrySkippedSizeUnder(type, l0_tree, depth);
		return l0_tree;
	}

	@SuppressWarnings("unchecked")
	private MemTree sizeUnderFlow(Object root, Class<?> type, int maxDepth, int depth) {
		List<FlowComponent> components = ((Flow) root).getDeployedObjects();
		List<MemTree> l1_trees = new ArrayList<>();
		for (FlowComponent component : components) {
			EntityType compType = component.getMetaInfo().getType();
			if (compType != EntityType.FLOW  && compType != EntityType.APPLICATION && compType.canBePartOfApp()) {
				// Each component is sized at depth+1 and attached straight to the flow's tree.
				MemTree l1_tree = sizeUnder(component, type, maxDepth, depth+1);
				l1_trees.add(l1_tree);
			}
		}
		MemTree l0_tree = sizeUnder(root, type, maxDepth, depth);
		for (MemTree l1_tree : l1_trees) {
			l0_tree.addBranch(l1_tree, maxDepth, depth);
		}
		traverser.retrySkippedSizeUnder(type, l0_tree, depth);
		return l0_tree;
	}

	private MemTree sizeUnder(Object root, Class<?> type, int maxDepth, int depth) {
		MemTree tree = traverser.sizeUnder(root, type, maxDepth, depth);
		return tree;
	}

	/**
	 * Compute object size based on object type
	 * @param root entry point of the object graph
	 * @param type class
	 * @param maxDepth max depth to traverse the object graph while computing memory 
	 * @return object graph all the objects under root along with their sizes
	 */
	public MemTree sizeUnder(Object root, Class<?> type, int maxDepth){
		try {
			MemTree tree = null;
			EntityType rootEntity = EntityType.UNKNOWN;
			if (root instanceof BaseServer) {
				rootEntity = EntityType.SERVER;
			} else if (root instanceof FlowComponent) {
				FlowComponent component = (FlowComponent) root;
				rootEntity = component.getMetaInfo().getType();
			}
			switch(rootEntity) {
			case SERVER  : tree = sizeUnderServer(root, type, maxDepth, 0); break;
			case APPLICATION:
			case FLOW    : tree = sizeUnderFlow  (root, type, maxDepth, 0); break;
			default      : tree = sizeUnder      (root, type, maxDepth, 0); break;
			}
			traverser.resetVisited();
			traverser.resetSkipped();
			return tree;
		} catch (Throwable e) {
			logger.error("",e);
			throw e;
		}
	}

	/**
	 * Passes a maxDepth of 0.
	 */
	public MemTree sizeUnder(Object root, Class<?> type) {
		return sizeUnder(root, type, 0);
	}
}
