package com.alrivo.analytics.datastructures;

import com.alrivo.analytics.utilities.BinaryHeap;
import com.alrivo.analytics.utilities.CArrayDeque;
import com.alrivo.analytics.utilities.Functions;
import com.alrivo.analytics.utilities.IndexMap;
import com.alrivo.analytics.utilities.comparators.DescendingComparator;
import com.alrivo.analytics.utilities.tuples.DoubleDoubleTriple;
import com.alrivo.analytics.utilities.tuples.DoublePair;
import com.alrivo.analytics.utilities.tuples.Pair;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of an indexing structure for a finite subset of an arbitrary metric space.
 * <p/>
 * 
 * This class implements the cover tree algorithm for indexing a finite subset of a metric space for accelerating
 * queries. Nearest neighbors, farthest neighbors, and radius-neighbor queries are supported. Its performance is best
 * on data sets with low effective dimensionality. This implementation also includes heuristics for optimization of
 * the internal tree structure.
 * <p/>
 * 
 * This class is not thread safe.
 * 
 * @param <T>
 *            the type of object that constitutes the indexed set.
 */
public class CoverTree<T extends HasDistance<? super T>> implements Iterable<CoverTreeNode<T>>
{
	/**
	 * Node comparator ordering nodes by descending level.
	 * 
	 * @param <V>
	 *            the static type of objects inside the nodes of the target collection, for comparison.
	 */
	private static class LevelComparator<V extends HasDistance<? super V>> implements Comparator<CoverTreeNode<V>>
	{
		/**
		 * (non-Javadoc)
		 * 
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(CoverTreeNode<V> o1, CoverTreeNode<V> o2)
		{
			// Negated to give descending level order, so that nodes nearer the top come first.
			return -Integer.compare(o1.level, o2.level);
		}
	}
	
	// /
	// / Local class for handling balancing cases.
	// /
	/**
	 * Class that contains state variables and handles node balancing.<br>
	 * It has fields for passing the required information to the balance and inverse-balance functions, as well as
	 * temporary buffers for aggregating the effects, and canonical balancing functions. It also contains (non-static)
	 * access to the cover tree nodes.
	 */
	private class Balancer
	{
		/**
		 * Associate the balancer fixer.
		 * 
		 * @param givenNode
		 *            the new node that may capture some of the descendants of the owner nodes.
		 */
		Balancer( CoverTreeNode<T> givenNode )
		{
			newNode = givenNode;
		}
		
		/**
		 * Balances the children of the given node. This recursive function reparents the children of the given node
		 * towards the new node, as we descend towards the leaves.
		 * 
		 * @param currentNode
		 *            the current node to examine reparenting opportunity of its descendants. Given such a scenario,
		 *            perform the necessary rebalancing work.
		 */
		public void balance( CoverTreeNode<T> currentNode )
		{
			assert !currentNode.children.isEmpty();
			// The start index marks where this call's orphans begin, so nested calls touch only
			// their own entries.
			int orphanStartIndex = orphanNodes.size();
			for (Iterator<CoverTreeNode<T>> it = currentNode.children.iterator(); it.hasNext();) {
				CoverTreeNode<T> childNode = it.next();
				double stayDistance = childNode.distance(ownerNode);
				double moveDistance = childNode.distance(newNode);
				double difference = moveDistance - stayDistance;
				double diameter = 2.0 * childNode.maxDistance;
				// By the triangle inequality, every descendant d of childNode satisfies dist(d,
				// new) - dist(d, owner) >= difference - 2 * maxDistance. So when difference >=
				// diameter, no descendant is closer to the new node, and the whole subtree is
				// skipped. For example, owner 3, new node 8, radius 2 gives 5 >= 4.
				if (difference >= diameter) {
					continue;
				}
				int descendantCount = childNode.numDescendants;
				if (difference < 0.00) { // Case 1: The node should now belong to the split-off sibling.
					// Detach it, and either ask to be re-inserted or merged.
					childNode.parent = null;
					movingNodes.add(childNode);
					// The count is captured before recursion changes childNode's count. The child
					// and its whole subtree leave currentNode.
					currentNode.numDescendants -= descendantCount + 1;
					// Some descendants may still be closer to the owner. inverseBalance sends them
					// back through orphanNodes, which the caller re-inserts under the owner side.
					if (difference > -diameter) { // Case 1.1: Node may share some children with the given node.
						// Hence, it is a 'merge' candidate, and its children (and all their children accordingly)
						// will be split between the two siblings.
						if (newNode.maxDistance <= moveDistance) {
							newNode.setRadius(moveDistance, childNode);
						}
						if (!childNode.children.isEmpty()) {
							// Try to fix it, using inverse-balance.
							inverseBalance(childNode);
						}
					} else { // Case 1.2: The whole ball moves to the new node.
						if (moveDistance + childNode.maxDistance >= newNode.maxDistance) {
							computeRadius(childNode, newNode, moveDistance);
						}
					}
					it.remove(); // Equivalent to currentNode.children.remove(childNode);
					continue;
				}
				// Case 2: The node stays, but some of its descendants may move.
				if (!childNode.children.isEmpty()) {
					balance(childNode);
					// Recursion may have moved descendants out of childNode, so only the change in
					// its count is applied.
					currentNode.numDescendants += childNode.numDescendants - descendantCount;
				}
			}
			// Only the orphans collected by this call and its recursion are handled here. Clearing
			// the subList view also removes them from orphanNodes, which returns the list to the
			// state the caller recorded.
			performLocalFixes(currentNode, orphanNodes.subList(orphanStartIndex, orphanNodes.size()));
		}
		
		/**
		 * Balances the children of the given node, which moved under the new node, back towards the owner node. This
		 * recursive function reparents the children of the given node as we descend towards the leaves.
		 * 
		 * @param currentNode
		 *            the current node to examine reparenting opportunity of its descendants. Given such a scenario,
		 *            perform the necessary rebalancing work.
		 */
		public void inverseBalance( CoverTreeNode<T> currentNode )
		{
			assert !currentNode.children.isEmpty();
			int movingStartIndex = movingNodes.size();
			for (Iterator<CoverTreeNode<T>> it = currentNode.children.iterator(); it.hasNext();) {
				CoverTreeNode<T> childNode = it.next();
				double stayDistance = childNode.distance(newNode);
				double moveDistance = childNode.distance(ownerNode);
				double difference = moveDistance - stayDistance;
				double diameter = 2.0 * childNode.maxDistance;
				// The subtree stays under the new node, but its farthest member may lie beyond the
				// new node's current radius.
				if (difference >= diameter) {
					if (stayDistance + childNode.maxDistance >= newNode.maxDistance) {
						computeRadius(childNode, newNode, stayDistance);
					}
					continue;
				}
				int descendantCount = childNode.numDescendants;
				if (difference < 0.00) { // Case 1: The node should go back to the owner.
					// Detach it, and either ask to be re-inserted or merged.
					childNode.parent = null;
					orphanNodes.add(childNode);
					currentNode.numDescendants -= descendantCount + 1;
					// The child returns to the owner side. Its descendants that may be closer to
					// the new node are pulled out by balance into movingNodes.
					if (!childNode.children.isEmpty() && difference > -diameter) {
						// Try to fix it, using balance.
						balance(childNode);
					}
					it.remove(); // Equivalent to currentNode.children.remove(childNode);
					continue;
				}
				// Case 2: The node stays, but some of its descendants may move.
				if (newNode.maxDistance <= stayDistance) {
					newNode.setRadius(stayDistance, childNode);
				}
				if (!childNode.children.isEmpty()) {
					inverseBalance(childNode);
					currentNode.numDescendants += childNode.numDescendants - descendantCount;
				}
			}
			// These moving nodes belong in the new node's subtree, so they are re-inserted under
			// currentNode, which already lies there.
			performLocalFixes(currentNode, movingNodes.subList(movingStartIndex, movingNodes.size()));
		}
		
		/**
		 * Destructively performs a breadth-first descent of the subtree under the given starting node, re-classifying
		 * each node as captured by the ownerNode, or the newNode. Importantly, it destructively changes the tree by
		 * disconnecting nodes to move, and setting radii to zero on the visited nodes.
		 * 
		 * @param currentNode
		 *            the starting node of the iteration.
		 */
		@SuppressWarnings( "unused" )
		private void classifyChildrenNodes( CoverTreeNode<T> currentNode )
		{
			assert !currentNode.children.isEmpty();
			ArrayDeque<CoverTreeNode<T>> frontier = new ArrayDeque<>();
			frontier.addLast(currentNode);
			while (!frontier.isEmpty()) {
				currentNode = frontier.pollFirst();
				for (CoverTreeNode<T> childNode : currentNode.children) {
					double stayDistance = childNode.distance(ownerNode);
					double moveDistance = childNode.distance(newNode);
					double difference = moveDistance - stayDistance;
					double diameter = 2.0 * childNode.maxDistance;
					// Children that stay with the owner are still scanned below, unless their
					// whole ball is on the owner side.
					if (difference >= 0.00) { // Case 2: The node should continue belonging to the owner.
						orphanNodes.add(childNode);
						if (difference >= diameter) {
							continue;
						}
					} else {
						childNode.parent = null; // Case 1: The node should now belong to the split-off sibling.
						movingNodes.add(childNode); // Detach it, and either ask to be re-inserted or merged.
						if (difference > -diameter) { // Case 1.1: Node may share some children with the given node.
							if (newNode.maxDistance <= moveDistance) {
								newNode.setRadius(moveDistance, childNode);
							}
						} else { // Case 1.2: The whole ball moves to the new node.
							if (moveDistance + childNode.maxDistance >= newNode.maxDistance) {
								computeRadius(childNode, newNode, moveDistance);
							}
							continue; // No fixing required.
						}
					}
					// Prepare sub-tree parsing.
					if (!childNode.children.isEmpty()) {
						frontier.addLast(childNode);
					}
				}
				// Empty the node before proceeding.
				currentNode.numDescendants = 0;
				// Every child has been sent to orphanNodes or movingNodes, or queued, so the node
				// is left with no children and zero radius.
				currentNode.setRadius(0.00, null);
				currentNode.children.clear();
			}
		}
		
		/**
		 * Helper method for dumping the node list into the node, destructively re-inserting the nodes to the given
		 * node.
		 * 
		 * @param currentNode
		 *            the node in concern.
		 * @param nodeList
		 *            the list of node to re-insert. The list is cleared.
		 */
		private void performLocalFixes( CoverTreeNode<T> currentNode, List<CoverTreeNode<T>> nodeList )
		{
			// Nodes are sorted by descending level so that higher nodes are placed before the
			// lower nodes that may end up beneath them.
			Collections.sort(nodeList, levelComparator);
			for (CoverTreeNode<T> stayingNode : nodeList) {
				insert(currentNode, stayingNode);
			}
			nodeList.clear();
			// Recompute the radius only if the farthest descendant is no longer under the current node.
			for (CoverTreeNode<T> ancestorNode = currentNode.farthestDescendant; ancestorNode != null; ancestorNode = ancestorNode.parent) {
				// If the farthest descendant still hangs below currentNode, the radius is still
				// valid. Otherwise, including when it is null, the radius is recomputed from
				// scratch.
				if ( ancestorNode == currentNode ) {
					return;
				}
			}
			computeRadius(currentNode, currentNode, 0.00);
		}
		
		/** The current node in which the ownership should be changed. */
		CoverTreeNode<T> ownerNode;
		/** The newly-created node that is called to capture some of the children. */
		CoverTreeNode<T> newNode;
		/** The set of nodes that refuse to stay under the previous handler. */
		ArrayList<CoverTreeNode<T>> movingNodes = new ArrayList<>();
		/** The set of nodes that refuse to stay under the new handler. */
		ArrayList<CoverTreeNode<T>> orphanNodes = new ArrayList<>();
	}
	
	/** The level comparator to be used as the default ordering for all sorted operations. */
	private final LevelComparator<T> levelComparator = new LevelComparator<>();
	
	// /
	// Fields / Constructors
	// /
	
	/**
	 * Simple constructor that associates a cover-tree of ancestor distance bound of 1/2, i.e. with base 2.
	 */
	public CoverTree()
	{
		this(2.00, null);
	}
	
	/**
	 * Simple constructor that associates a cover-tree of given ancestor distance ratio bound.
	 * 
	 * @param newBase
	 *            the base (ratio) of each node to its parent in terms of maximum distance. It should be greater than
	 *            1.00.
	 */
	public CoverTree( double newBase )
	{
		this(newBase, null);
	}
	
	/**
	 * Simple constructor that associates a cover-tree of ancestor distance bound of 1/2, i.e. with base 2, and
	 * populates the tree.
	 * 
	 * @param elements
	 *            a list of the elements to initially populate the tree with, or null.
	 */
	public CoverTree( List<T> elements )
	{
		this(2.00, elements);
	}
	
	/**
	 * Simple constructor that associates a cover-tree of given distance ratio bound, and populates the tree.
	 * 
	 * @param newBase
	 *            the base (ratio) of each node to its parent in terms of maximum distance. It should be greater than
	 *            1.00.
	 * @param elements
	 *            a list of the elements to initially populate the tree with, or null.
	 */
	public CoverTree( double newBase, List<T> elements )
	{
		root = null;
		nodeCount = 0;
		rootRemoved = false;
		base = newBase;
		// Separations are looked up by level. Consecutive levels are extended by the factor base
		// in insert and attachChild.
		separations = new IndexMap<>(-1, 0, 1.00 / newBase, 1.00);
		// A null or empty list leaves the tree empty.
		if ( elements != null && !elements.isEmpty() ) {
			for (T element : elements) {
				insert(element);
			}
		}
	}
	
	// /
	// / Iterator and multi-iterator
	// /
	// / The Iterator class that can concurrently iterate over the
	// / tree with parallel independent multi-iterators.
	// /
	/**
	 * Iterator and multi-iterator class for cover trees, allowing multiple breadth-first iterations across the tree,
	 * from the root towards the leaves.
	 */
	public class Iter implements Iterator<CoverTreeNode<T>>, Cloneable
	{
		// /
		// /Fields / Constructors / Cloning / And Base Overridden Methods.
		// /
		/**
		 * The simple constructor that simply adds the root node to the queue.
		 */
		public Iter()
		{
			// The root is yielded even when its element is marked removed.
			if ( root != null ) {
				frontier.add(root);
			}
		}
		
		/**
		 * Private constructor that assumes the identity of a base iterator.
		 * 
		 * @param other
		 *            the base iterator to shallow clone.
		 */
		private Iter( Iter other )
		{
			cursor = other.cursor;
			// The frontier is copied, so clones advance independently while sharing the nodes.
			frontier = other.frontier.clone();
		}
		
		/**
		 * Implementation of clone method. The state of the cloned is deep-copied and independent to its parent's, but the
		 * referenced objects are shallow-copied.
		 * 
		 * @return the cloned iterator.
		 * 
		 * @see java.lang.Object#clone()
		 */
		@Override
		public Iter clone()
		{
			return new Iter(this);
		}
		
		/**
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext()
		{
			return !frontier.isEmpty();
		}
		
		/**
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#next()
		 */
		@Override
		public CoverTreeNode<T> next()
		{
			cursor = frontier.poll();
			// Children are queued when their parent is returned, which gives breadth-first order.
			frontier.addAll(cursor.children);
			return cursor;
		}
		
		/**
		 * (non-Javadoc)
		 * 
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		
		/** The currently active element. */
		private CoverTreeNode<T> cursor = null;
		
		/** The future nodes that will be iterated later on. */
		ArrayDeque<CoverTreeNode<T>> frontier = new ArrayDeque<>();
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Iterable#iterator()
	 */
	@Override
	public Iterator<CoverTreeNode<T>> iterator()
	{
		return new Iter();
	}
	
	// /
	// Pretty printers / Verification utilities
	// /
	
	/**
	 * Breadth-first dumps the information associated with each node of the cover tree to a string, with children
	 * referenced by their indices.<br>
	 * This dump strictly follows the traversal order in a breadth first iteration of the tree. Since the tree may be
	 * very large, it is reminded to use with caution.
	 * 
	 * @return the aforementioned information in a multi-line string.
	 */
	@Override
	public String toString()
	{
		if ( root == null ) {
			return "{}";
		}
		// Assign indices to the nodes in breadth first order
		ArrayDeque<CoverTreeNode<T>> frontier = new ArrayDeque<>();
		HashMap<CoverTreeNode<T>, Integer> indexMap = new HashMap<>();
		frontier.add(root);
		indexMap.put(root, Integer.valueOf(0));
		int index = 0;
		while ( !frontier.isEmpty() ) {
			CoverTreeNode<T> currentNode = frontier.poll();
			for (CoverTreeNode<T> child : currentNode.children) {
				// The root holds index 0, so children are numbered from 1 in the same
				// breadth-first order the second pass uses.
				indexMap.put(child, Integer.valueOf(++index));
			}
			frontier.addAll(currentNode.children);
		}
		frontier.add(root);
		StringBuilder builder = new StringBuilder("");
		index = 0;
		while ( !frontier.isEmpty() ) {
			CoverTreeNode<T> currentNode = frontier.poll();
			builder.append("Index: ").append(index).append("\n").append(currentNode.toString(indexMap)).append("\n\n");
			frontier.addAll(currentNode.children);
			++index; // should match children index numbers
		}
		return builder.toString();
	}
	
	/**
	 * Verifies the semantic consistency of the tree by traversing nodes in breadth first order. This is an expensive,
	 * and rigorous verification process, and it may take a significant moment to execute.
	 * 
	 * @return true if the tree is consistent. If false, the errors are sent to stderr.
	 */
	public boolean checkValidity()
	{
		if ( root == null || nodeCount == 0 ) {
			return root == null && nodeCount == 0;
		}
		// Queue-based breadth first traversal
		HashSet<CoverTreeNode<T>> maxDistanceNodes = new HashSet<>();
		ArrayDeque<CoverTreeNode<T>> frontier = new ArrayDeque<>();
		frontier.add(root);
		while ( !frontier.isEmpty() ) {
			int descendantCount = 0;
			CoverTreeNode<T> currentNode = frontier.poll();
			// Children must lie within the separation of their parent's level. Siblings must be
			// strictly farther apart than the separation one level down.
			double coveringDistance = separations.getExisting(currentNode.level);
			double separatingDistance = separations.getExisting(currentNode.level - 1);
			for (CArrayDeque<CoverTreeNode<T>>.Iter it = currentNode.children.iterator(); it.hasNext();) {
				CoverTreeNode<T> childNode;
				frontier.add(childNode = it.next());
				if ( childNode.level != currentNode.level - 1 ) {
					System.err.println("CoverTree: Leveling invariant violated at level " + currentNode.level + ".");
					return false;
				}
				if ( currentNode.distance(childNode) > coveringDistance ) {
					System.err.println("CoverTree: Covering invariant violated at level " + currentNode.level + ".");
					return false;
				}
				@SuppressWarnings( "unchecked" )
				// Compare the child against the remaining siblings
				Iterator<CoverTreeNode<T>> itOther = (Iterator<CoverTreeNode<T>>) it.clone();
				while ( itOther.hasNext() ) {
					if ( childNode.distance(itOther.next()) <= separatingDistance ) {
						System.err.println("CoverTree: Separation invariant violated at level " + (currentNode.level - 1) + ".");
						return false;
					}
				}
				// The count includes the child itself.
				descendantCount += childNode.numDescendants + 1;
			}
			if ( descendantCount != currentNode.numDescendants ) {
				System.err.println("CoverTree: Wrong descendant count at level " + currentNode.level + ".");
				return false;
			}
			if ( currentNode.children.isEmpty() ) {
				maxDistanceNodes.add(currentNode);
			}
			if ( currentNode == root ) {
				continue;
			}
			CoverTreeNode<T> ancestorNode = currentNode.parent;
			do {
				double distance = ancestorNode.distance(currentNode);
				// Every node must lie within the covering distance of each of its ancestors, not
				// only its parent.
				if ( distance > separations.getExisting(ancestorNode.level) ) {
					System.err.println("CoverTree: Non-strict inclusion at level " + ancestorNode.level + ".");
					return false;
				}
				// Each leaf, and each ancestor whose farthest node was found among its
				// descendants, is recorded. The total must equal nodeCount.
				if ( currentNode == ancestorNode.farthestDescendant ) {
					maxDistanceNodes.add(ancestorNode);
				} else if ( distance > ancestorNode.maxDistance ) {
					System.err.println("CoverTree: Wrong (smaller-than-expected) max-distance at level " + ancestorNode.level + ".");
					return false;
				}
				ancestorNode = ancestorNode.parent;
				if ( ancestorNode == null ) {
					break;
				}
				// No other child of the next ancestor up may be strictly closer than the current
				// ancestor.
				for (CoverTreeNode<T> uncleNode : ancestorNode.children) {
					double contendingDistance = uncleNode.distance(currentNode);
					if ( contendingDistance < distance ) {
						System.err.println("CoverTree: Nearest ancestor invariant violated at level " + ancestorNode.level + ".");
						return false;
					}
				}
			} while (true);
		}
		if ( maxDistanceNodes.size() != nodeCount ) {
			System.err.println("CoverTree: Tree is not max-distance efficient.");
			return false;
		}
		return true;
	}
	
	// /
	// / Insertion / Removal / Destructors
	// /
	
	/**
	 * Inserts the given element to the cover tree.<br>
	 * If the element is too far from the root, the root is repeatedly replaced by the closest leaf until the element
	 * is covered.
	 * 
	 * @param element
	 *            the element to insert.
	 */
	public void insert( T element )
	{
		// The count is incremented first, so 1 means this is the first element and 2 means the
		// root is the only other node.
		++nodeCount;
		if ( nodeCount == 1 ) {
			assert root == null && !rootRemoved;
			root = makeNewNode(element);
			return;
		}
		double coveringDistance = separations.getExisting(root.level);
		double distanceToRoot = root.distance(element);
		CoverTreeNode<T> newNode = makeNewNode(element);
		if ( nodeCount == 2 ) { // Trivial special case
			// The root's level is raised until the new element is covered. For example, base 2,
			// covering 1.00 and distance 5.00 gives 2, 4, 8: three raises.
			while ( distanceToRoot > coveringDistance ) {
				separations.putHigher(++root.level, coveringDistance *= base);
			}
			++root.numDescendants;
			root.setRadius(distanceToRoot, newNode);
			attachChild(root, newNode);
			// attachChild does not add to children, so the child is added here. With no siblings,
			// no balancing is needed.
			root.children.add(newNode);
			return;
		}
		if ( distanceToRoot > coveringDistance ) {
			CoverTreeNode<T> oldRoot = root;
			do { // Change the root until we are satisfactorily close to the inserted node.
				DoublePair<CoverTreeNode<T>> candidatePair = removeClosestLeaf(root);
				CoverTreeNode<T> newRoot;
				// decreaseRadii runs before changeRoot because the removed leaf still keeps its
				// parent pointer. The counts and radii of its former ancestors are corrected
				// before the leaf is rehung as the new root.
				decreaseRadii(newRoot = candidatePair.second);
				distanceToRoot = newRoot.distance(element);
				changeRoot(newRoot);
				// The old tree lies within coveringDistance of the old root, and the old root lies
				// within candidatePair.first of the new root. Raising the covering distance to
				// base * coveringDistance suffices when the leaf is within (base - 1) *
				// coveringDistance. Otherwise the covering distance grows by the leaf distance.
				// For example, with base 2 and covering 4: a leaf at 3 gives 8, and a leaf at 6
				// gives 10.
				if ( candidatePair.first <= (base - 1.00) * coveringDistance ) {
					separations.putHigher(root.level, coveringDistance *= base);
				} else { // Aggressively raise the level of the new root.
					separations.putHigher(root.level, coveringDistance += candidatePair.first);
				}
			} while (distanceToRoot > coveringDistance);
			// Once a root marked as removed has been pushed down, it is an ordinary node and is
			// really removed.
			if ( rootRemoved && root != oldRoot ) {
				disperseSubtree(oldRoot);
				rootRemoved = false;
			}
		}
		// Insert it at the bottom of the tree, and bubble the new max distance upwards.
		++root.numDescendants;
		// insertSingle updates only the nodes below the root, so the root's count and radius are
		// updated here.
		if ( root.maxDistance <= distanceToRoot ) {
			root.setRadius(distanceToRoot, newNode);
		}
		insertSingle(root, newNode);
	}
	
	/**
	 * Removes all references in the hierarchy of the given element.<br>
	 * If the given element is the root element, the root is only marked as removed.
	 * 
	 * @param element
	 *            the element to remove.
	 * @return true if the element is removed, and false if not found.
	 */
	public boolean remove( T element )
	{
		CoverTreeNode<T> removedNode = findElement(element);
		if ( removedNode == null ) {
			return false;
		}
		// The root anchors the tree, so it stays as a placeholder whose element every query skips.
		if ( removedNode == root ) {
			rootRemoved = true;
			return true;
		}
		disperseSubtree(removedNode);
		return true;
	}
	
	// /
	// Helper methods for removal
	// /
	
	/**
	 * Given a node, removes it from the tree, and re-inserts all of its descendants. It is used to guarantee that the
	 * ancestors of the given node have one fewer descendant, and the required maximum distances still hold.
	 * 
	 * @param removedNode
	 *            the node that holds the T instance to be removed from the tree.
	 */
	private void disperseSubtree( CoverTreeNode<T> removedNode )
	{
		// Assign orphan children to the parent
		CoverTreeNode<T> ancestorNode = removedNode.parent;
		CArrayDeque<CoverTreeNode<T>> orphanNodes = removedNode.children;
		ancestorNode.children.remove(removedNode);
		// Re-insert all nodes to the tree
		while ( !orphanNodes.isEmpty() ) {
			insert(ancestorNode, orphanNodes.remove());
		}
		// Adjust radius information upwards
		ancestorNode.numDescendants -= removedNode.numDescendants;
		// Re-inserting the children added removedNode.numDescendants to ancestorNode a second
		// time, so that amount is subtracted again. decreaseRadii then takes one more off every
		// ancestor for the removed node itself. It must run after removedNode has left its
		// parent's children, while its parent pointer is still set, so recomputed radii exclude
		// it.
		decreaseRadii(removedNode);
		--nodeCount;
	}
	
	/**
	 * Searches for the nearest neighbors of the given element; delegates to the best-first search.
	 * 
	 * @param element
	 *            the element to examine.
	 * @param k
	 *            the number of elements to return.
	 * @return an array of distance-element pairs that are the closest k elements to the given element.
	 * 
	 * @see #nearestNeighborsBestFirst(HasDistance, int)
	 */
	public DoublePair<T>[] nearestNeighbors( T element, int k )
	{
		return nearestNeighborsBestFirst(element, k);
	}
	
	/**
	 * Searches for the farthest neighbors of the given element; delegates to the best-first search.
	 * 
	 * @param element
	 *            the element to examine.
	 * @param k
	 *            the number of elements to return.
	 * @return an array of distance-element pairs that are the farthest k elements from the given element.
	 * 
	 * @see #farthestNeighborsBestFirst(HasDistance, int)
	 */
	public DoublePair<T>[] farthestNeighbors( T element, int k )
	{
		return farthestNeighborsBestFirst(element, k);
	}
	
	/**
	 * Search for nearest neighbors, in the best-first search fashion, using a priority queue for traversal.
	 * 
	 * @param element
	 *            the element to examine.
	 * @param k
	 *            the number of elements to return. At most as many elements as the tree holds are returned.
	 * @return an array of distance-element pairs that are the closest elements to the given element, sorted by
	 *         distance, or an empty array if the tree is empty.
	 */
	public DoublePair<T>[] nearestNeighborsBestFirst( T element, int k )
	{
		if ( root == null ) { // Closest element to nothing is meaningless.
			return emptyArray;
		}
		// A removed root still counts in nodeCount but is not reported. kSearch is the smaller of
		// k and the number of reportable elements.
		int kSearch = rootRemoved ? nodeCount - 1 : nodeCount;
		if ( kSearch > k ) {
			kSearch = k;
		}
		if ( kSearch == 0 ) {
			return emptyArray;
		}
		BinaryHeap<DoubleDoubleTriple<CoverTreeNode<T>>> frontier = new BinaryHeap<>();
		// Ordered so that the top is the worst of the current best pairs, the one to be replaced
		// next. The double cast supplies the generic Class the heap asks for.
		BinaryHeap<DoublePair<T>> bestPairs = new BinaryHeap<>(kSearch, descendingComparator,
			(Class<DoublePair<T>>) (Object) DoublePair.class);
		for (int index = 0; index < kSearch; ++index) {
			// Infinity placeholders with null elements fill the slots. fullFlag turns true only
			// when the slot to replace holds a real element, that is, once kSearch results are in
			// hand.
			bestPairs.set(index, new DoublePair<T>(Double.POSITIVE_INFINITY, null));
		}
		double childDistance = root.distance(element);
		// Every node in the subtree is at least childDistance - maxDistance from the query. The
		// bound is clamped at zero.
		double childBound = childDistance - root.maxDistance;
		if ( childBound < 0.00 ) {
			childBound = 0.00;
		}
		DoublePair<T> bestPair = bestPairs.peek();
		if ( !rootRemoved ) {
			bestPair.first = childDistance;
			bestPair.second = root.element;
			bestPair = bestPairs.updateNext();
		}
		boolean fullFlag = bestPair.second != null; // For query tests
		frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(childBound, childDistance, root));
		while ( !frontier.isEmpty() ) {
			DoubleDoubleTriple<CoverTreeNode<T>> currentTriple = frontier.poll();
			double currentBound = currentTriple.first;
			// Frontier bounds come out in ascending order, so once the worst kept distance is at
			// most this bound, the search is done.
			if ( bestPair.first <= currentBound && fullFlag ) {
				break; // There can not be anything better
			}
			for (CoverTreeNode<T> childNode : currentTriple.third.children) {
				childDistance = childNode.distance(element);
				childBound = childDistance - childNode.maxDistance;
				if ( bestPair.first <= childBound && fullFlag ) {
					continue;
				}
				// A subtree lies inside its parent's, so its bound is at least the parent's. This
				// keeps the popped bounds non-decreasing.
				if ( childBound < currentBound ) {
					childBound = currentBound;
				}
				// While placeholders remain, every node visited is taken.
				if ( bestPair.first > childDistance || !fullFlag ) {
					bestPair.first = childDistance;
					bestPair.second = childNode.element;
					bestPair = bestPairs.updateNext();
					fullFlag = bestPair.second != null; // For query tests
				}
				if ( !childNode.children.isEmpty() ) {
					frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(childBound, childDistance, childNode));
				}
			}
		}
		// Sort the array and exit
		Arrays.sort(bestPairs.getArray());
		// Heap order is not sorted order.
		return bestPairs.getArray();
	}
	
	/**
	 * Search for farthest neighbors, in the best-first search fashion, using a priority queue for traversal.
	 * 
	 * @param element
	 *            the element to examine.
	 * @param k
	 *            the number of elements to return. At most as many elements as the tree holds are returned.
	 * @return an array of distance-element pairs that are the farthest elements from the given element, sorted by
	 *         descending distance, or an empty array if the tree is empty.
	 */
	public DoublePair<T>[] farthestNeighborsBestFirst( T element, int k )
	{
		if ( root == null ) { // Farthest element from nothing is meaningless.
			return emptyArray;
		}
		int kSearch = rootRemoved ? nodeCount - 1 : nodeCount;
		if ( kSearch > k ) {
			kSearch = k;
		}
		if ( kSearch == 0 ) {
			return emptyArray;
		}
		BinaryHeap<DoubleDoubleTriple<CoverTreeNode<T>>> frontier = new BinaryHeap<>(descendingComparator);
		// This mirrors the nearest search. Frontier pops the largest bound first, and the top of
		// bestPairs is the smallest kept distance.
		BinaryHeap<DoublePair<T>> bestPairs = new BinaryHeap<>(kSearch,
			(Class<DoublePair<T>>) (Object) DoublePair.class);
		for (int index = 0; index < kSearch; ++index) {
			bestPairs.set(index, new DoublePair<T>(Double.NEGATIVE_INFINITY, null));
		}
		double childDistance = root.distance(element);
		// This is an upper bound on any distance in the subtree, so no clamp is needed.
		double childBound = childDistance + root.maxDistance;
		DoublePair<T> bestPair = bestPairs.peek();
		if ( !rootRemoved ) {
			bestPair.first = childDistance;
			bestPair.second = root.element;
			bestPair = bestPairs.updateNext();
		}
		boolean fullFlag = bestPair.second != null; // For query tests
		frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(childBound, childDistance, root));
		while ( !frontier.isEmpty() ) {
			DoubleDoubleTriple<CoverTreeNode<T>> currentTriple = frontier.poll();
			double currentBound = currentTriple.first;
			if ( bestPair.first >= currentBound && fullFlag ) {
				break; // There can not be anything better
			}
			for (CoverTreeNode<T> childNode : currentTriple.third.children) {
				childDistance = childNode.distance(element);
				childBound = childDistance + childNode.maxDistance;
				if ( bestPair.first >= childBound && fullFlag ) {
					continue;
				}
				// A subtree's bound cannot exceed its parent's.
				if ( childBound > currentBound ) {
					childBound = currentBound;
				}
				if ( bestPair.first < childDistance || !fullFlag ) {
					bestPair.first = childDistance;
					bestPair.second = childNode.element;
					bestPair = bestPairs.updateNext();
					fullFlag = bestPair.second != null; // For query tests
				}
				if ( !childNode.children.isEmpty() ) {
					frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(childBound, childDistance, childNode));
				}
			}
		}
		// Sort the array in descending order, and exit
		Arrays.sort(bestPairs.getArray(), descendingComparator);
		// Sorted largest distance first.
		return bestPairs.getArray();
	}
	
	/**
	 * Range search for the given element. All the elements whose distances to the given elements are at most the given
	 * radius are returned. A faster version is also available, see fastRadiusQuery().
	 * 
	 * @param element
	 *            the element at the center of the search sphere.
	 * @param radius
	 *            the required distances to the elements in the set.
	 * @return a non-reusable, dynamically allocated list of elements, in the format of distance-element pairs, where
	 *         each element is at most (inclusive) radius distance to the given center.
	 */
	public List<DoublePair<T>> radiusQuery( T element, double radius )
	{
		if ( root == null || nodeCount == 1 && rootRemoved ) {
			return Collections.<DoublePair<T>> emptyList();
		}
		ArrayList<DoublePair<T>> result = new ArrayList<>();
		ArrayDeque<CoverTreeNode<T>> frontier = new ArrayDeque<>();
		if ( !rootRemoved ) {
			double distance = root.distance(element);
			// The query ball and the root's ball do not meet, so nothing can match.
			if ( distance > root.maxDistance + radius ) {
				return Collections.<DoublePair<T>> emptyList();
			}
			if ( distance <= radius ) {
				result.add(new DoublePair<T>(distance, root.element));
			}
		}
		frontier.add(root);
		while ( !frontier.isEmpty() ) {
			// Nodes are taken from the end, so the traversal is depth-first. Result order carries
			// no meaning.
			CoverTreeNode<T> currentNode = frontier.pollLast();
			for (CoverTreeNode<T> childNode : currentNode.children) {
				double distance = childNode.distance(element);
				if ( distance > childNode.maxDistance + radius ) {
					continue;
				}
				if ( distance <= radius ) {
					result.add(new DoublePair<T>(distance, childNode.element));
				}
				if ( !childNode.children.isEmpty() ) {
					frontier.addLast(childNode);
				}
			}
		}
		return result;
	}
	
	/**
	 * Range search for the given element. All the elements whose distances to the given elements are at most the given
	 * radius are returned. This method is faster than radiusQuery(Object, double) by not computing the distance to the
	 * elements of subtrees that are entirely within the search radius.
	 * 
	 * @param element
	 *            the element at the center of the search sphere.
	 * @param radius
	 *            the required distances to the elements in the set.
	 * @return a non-reusable, dynamically allocated list of elements in the cover-tree such that each is at most
	 *         (inclusive) radius distance to the given center, and in no specific order.
	 */
	public List<T> fastRadiusQuery( T element, double radius )
	{
		if ( root == null || nodeCount == 1 && rootRemoved ) {
			return Collections.<T> emptyList();
		}
		ArrayList<T> result = new ArrayList<>();
		ArrayDeque<CoverTreeNode<T>> frontier = new ArrayDeque<>();
		ArrayDeque<CoverTreeNode<T>> fastFrontier = new ArrayDeque<>();
		if ( !rootRemoved ) {
			double distance = root.distance(element);
			if ( distance > root.maxDistance + radius ) {
				return Collections.<T> emptyList();
			}
			if ( distance <= radius ) {
				result.add(root.element);
			}
		}
		frontier.add(root);
		while ( !frontier.isEmpty() ) {
			CoverTreeNode<T> currentNode = frontier.pollLast();
			for (CoverTreeNode<T> childNode : currentNode.children) {
				double distance = childNode.distance(element);
				double difference = distance - radius;
				// The subtree lies entirely outside the query ball.
				if ( difference > childNode.maxDistance ) {
					continue;
				}
				// When distance + maxDistance <= radius, the whole subtree is inside, so it is
				// collected without computing distances. For example, radius 5, distance 2 and
				// maxDistance 3 are all included. The loop leaves fastFrontier empty for reuse.
				if ( difference <= -childNode.maxDistance ) {
					CoverTreeNode<T> fastNode = childNode; // Bulk append
					do {
						result.add(fastNode.element);
						fastFrontier.addAll(fastNode.children);
					} while ( (fastNode = fastFrontier.pollLast()) != null );
					continue;
				}
				if ( difference <= 0.00 ) {
					result.add(childNode.element);
				}
				if ( !childNode.children.isEmpty() ) {
					frontier.addLast(childNode);
				}
			}
		}
		return result;
	}
	
	// /
	// Helper methods for insertion/balancing
	// /
	
	/**
	 * Attempts to find the node holding the given T instance inside the tree.
	 * 
	 * @param element
	 *            the element to search for.
	 * 
	 * @return a node holding the given T instance, or null if not found.
	 */
	protected CoverTreeNode<T> findElement( T element )
	{
		if ( root == null || rootRemoved && nodeCount == 1 ) {
			return null;
		}
		if ( !rootRemoved && root.hasElement(element) ) { // Special case that increases performance
			return root;
		}
		// Start descending the tree, starting from the root.
		ArrayDeque<CoverTreeNode<T>> alternatives = new ArrayDeque<>();
		CoverTreeNode<T> currentNode = root;
		do {
			int alternativeCount = 0;
			CoverTreeNode<T> closestNode = null;
			double minDistance = separations.getExisting(currentNode.level - 1);
			final double ensuringDistance = 0.5 * minDistance; // min-distance upper bound to ensure stability
			for (CoverTreeNode<T> childNode : currentNode.children) {
				double distance = childNode.distance(element);
				// Distances within precisionULPs of the current minimum count as ties. Ties are
				// kept as alternatives for backtracking, because the element may sit under either
				// branch.
				if ( Functions.equals(distance, minDistance, precisionULPs) ) {
					if ( closestNode == null ) {
						closestNode = childNode;
					} else {
						++alternativeCount;
						alternatives.addLast(childNode);
					}
					continue;
				}
				if ( distance < minDistance ) {
					minDistance = distance;
					closestNode = childNode;
					// Erase all alternatives and get started with the current minimum
					for (; alternativeCount > 0; --alternativeCount) {
						// Only the alternatives pushed at this level are dropped. Those from
						// higher levels stay for backtracking.
						alternatives.pollLast();
					}
					// Siblings are more than the separation apart. A child closer than half of it
					// is therefore nearer than any other sibling. For example, with separation 4
					// and distance 1.5, every other child is beyond 2.5.
					if ( distance < ensuringDistance ) {
						// The local minimum will be the global minimum (due to the separation invariant)
						break;
					}
				}
			}
			if ( closestNode != null ) {
				// A zero distance alone does not identify the element, since distinct elements may
				// coincide. hasElement decides.
				if ( minDistance == 0.00 && closestNode.hasElement(element) ) {
					return closestNode; // Found the minimum element
				}
				currentNode = closestNode;
				continue;
			}
			// Backtrack on alternatives if we did not find the element early on
			if ( alternatives.isEmpty() ) {
				// No child at this level is within the separation and every alternative is used
				// up, so the element is not in the tree.
				return null;
			}
			currentNode = alternatives.pollLast();
		} while (true);
	}
	
	/**
	 * Locates a leaf node that is closest to the given reference node, removes it, and returns it. Will not remove the
	 * root.
	 * 
	 * @param startNode
	 *            the root node of the search
	 * 
	 * @return a pair holding the closest distance, and the node closest to the root. The first argument is the distance
	 *         of the node from the start.
	 */
	private DoublePair<CoverTreeNode<T>> removeClosestLeaf( CoverTreeNode<T> startNode )
	{
		BinaryHeap<DoubleDoubleTriple<CoverTreeNode<T>>> frontier = new BinaryHeap<>();
		double bestDistance = Double.POSITIVE_INFINITY;
		CoverTreeNode<T> bestNode = null;
		// startNode itself is never a candidate, since only children are examined. The caller
		// needs at least one non-root node.
		frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(0.0, 0.0, startNode));
		while ( !frontier.isEmpty() ) {
			DoubleDoubleTriple<CoverTreeNode<T>> currentTriple = frontier.poll();
			double currentBound = currentTriple.first;
			if ( bestDistance <= currentBound && bestNode != null ) {
				break; // There can not be anything better
			}
			for (CoverTreeNode<T> childNode : currentTriple.third.children) {
				// Bounds are lower bounds on the distance to startNode, using maxDistance, as in
				// the nearest-neighbor search.
				double childDistance = childNode.distance(startNode);
				double childBound = childDistance - childNode.maxDistance;
				if ( bestDistance <= childBound && bestNode != null ) {
					continue;
				}
				if ( childBound < currentBound ) {
					childBound = currentBound;
				}
				if ( childDistance < bestDistance || bestNode == null ) {
					if ( childNode.children.isEmpty() ) {
						bestDistance = childDistance;
						bestNode = childNode;
					}
				}
				frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(childBound, childDistance, childNode));
			}
		}
		assert bestNode != null && bestNode.children.isEmpty();
		// Removing a leaf disturbs no other node. The parent pointer is left set on purpose,
		// because the caller's decreaseRadii walks it.
		bestNode.parent.children.remove(bestNode); // No invariant disturbance as removing a leaf
		return new DoublePair<CoverTreeNode<T>>(bestDistance, bestNode);
	}
	
	/**
	 * Inserts the given node, together with its descendants, under the current node, whose descendant count is
	 * increased accordingly. Nodes without children are inserted singly, others in bulk.
	 * 
	 * @param currentNode
	 *            the node to which the given node will be added as a descendant to.
	 * @param addedNode
	 *            the node to be added as a descendant.
	 */
	void insert( CoverTreeNode<T> currentNode, CoverTreeNode<T> addedNode )
	{
		// The caller's node is credited with the whole subtree up front. The helpers update only
		// the nodes below it.
		currentNode.numDescendants += addedNode.numDescendants + 1;
		if ( addedNode.children.isEmpty() ) {
			insertSingle(currentNode, addedNode);
		} else {
			insertBulk(currentNode, addedNode);
		}
	}
	
	/**
	 * Inserts a single node as a descendant of the given node, descending to the closest children.
	 * 
	 * @param currentNode
	 *            the node to insert the given node as a descendant.
	 * @param newNode
	 *            the new node to be inserted as a descendant of the current node.
	 */
	private void insertSingle( CoverTreeNode<T> currentNode, CoverTreeNode<T> newNode )
	{
		do {
			// Only a child within the separation of its own level can cover the new node. Ties go
			// to the later child.
			double minDistance = separations.getExisting(currentNode.level - 1);
			final double ensuringDistance = 0.5 * minDistance; // min-distance upper bound to ensure stability
			CoverTreeNode<T> closestNode = null;
			for (CoverTreeNode<T> childNode : currentNode.children) {
				double distance = childNode.distance(newNode);
				if ( distance > minDistance ) {
					continue;
				}
				minDistance = distance;
				closestNode = childNode;
				// This uses the same half-separation argument as in findElement: no later sibling
				// can be closer.
				if ( distance <= ensuringDistance ) {
					break;
				}
			}
			// No child covers the node, so it becomes a child one level below currentNode.
			// Siblings' descendants nearer to it are then moved under it.
			if ( closestNode == null ) { // If could not descend existing branch.
				attachChild(currentNode, newNode);
				balanceChildren(currentNode, newNode);
				return;
			}
			// The node ends up in this child's subtree, so its count and radius are updated on the
			// way down.
			++closestNode.numDescendants;
			if ( closestNode.maxDistance <= minDistance ) {
				closestNode.setRadius(minDistance, newNode);
			}
			currentNode = closestNode;
		} while (true);
	}
	
	/**
	 * Bulk insertion method, for inserting a tree of nodes as a descendants in a level-sorted fashion to the tree whose
	 * topmost node is assigned to containerNode. The namesake method in insert(CoverTreeNode, CoverTreeNode) excludes
	 * the initial node in the non-strict inclusion descent.
	 * 
	 * @param containerNode
	 *            the node to which the topmost node of the recursive addition will be added to, as a child.
	 * @param newNode
	 *            the node to be recursively added into the tree, as a child to containerNode.
	 */
	private void insertBulk( CoverTreeNode<T> containerNode, CoverTreeNode<T> newNode )
	{
		ArrayDeque<Pair<CoverTreeNode<T>, ArrayDeque<CoverTreeNode<T>>>> queueStack = new ArrayDeque<>();
		ArrayDeque<CoverTreeNode<T>> frontier = new ArrayDeque<CoverTreeNode<T>>();
		frontier.addLast(newNode);
		do {
			if ( frontier.isEmpty() ) {
				if ( queueStack.isEmpty() ) { // If completed insertion of all added nodes.
					return;
				}
				// Re-activate state information if some nodes have completed recursive addition.
				Pair<CoverTreeNode<T>, ArrayDeque<CoverTreeNode<T>>> queuePair = queueStack.pollLast();
				containerNode = queuePair.first;
				frontier = queuePair.second;
				assert !frontier.isEmpty();
			}
			CoverTreeNode<T> nextNode = containerNode;
			CoverTreeNode<T> addedNode = frontier.pollFirst();
			if ( addedNode.children.isEmpty() ) { // Use cheaper method if possible.
				insertSingle(containerNode, addedNode);
				continue;
			}
			boolean preserveFlag = true;
			final int oldLevel = addedNode.level;
			CoverTreeNode<T> currentNode = containerNode;
			do {
				double coveringDistance = separations.getExisting(currentNode.level - 1);
				// The subtree is carried down whole only while two tests hold at every level: its
				// ball fits inside the covering distance of the closest child, and every other
				// child is at least 2 * radius farther than the closest one, so that no descendant
				// can sit nearer to a contender. For example, radius 1, closest child at 2 and
				// contender at 5 gives 5 - 2 = 3 >= 2, and the subtree is kept. The flag never
				// turns true again once it fails. With no contender, the infinite bound always
				// passes.
				double contendingDistance = Double.POSITIVE_INFINITY; // An aggressive exterior boundary
				final double radius = addedNode.maxDistance;
				double minDistance = coveringDistance;
				final double ensuringDistance = 0.5 * minDistance; // min-distance upper bound to ensure stability
				CoverTreeNode<T> closestNode = null;
				for (CoverTreeNode<T> childNode : currentNode.children) {
					double distance = childNode.distance(addedNode);
					if ( distance <= minDistance ) {
						// The previous closest node becomes a contender
						if ( closestNode != null ) {
							contendingDistance = minDistance;
						}
						minDistance = distance;
						closestNode = childNode;
						// The whole ball lies within half the separation, so no other child is
						// closer to any node in it.
						if ( distance + radius <= ensuringDistance ) {
							// The local minimum will be the global minimum (due to the separation invariant)
							break;
						}
					} else if ( distance < contendingDistance ) {
						// Track the closest of the other children
						contendingDistance = distance;
					}
				}
				// Update the state of the flag as an aggregate of all of the requirements to be preserved.
				preserveFlag = preserveFlag && coveringDistance - minDistance >= radius
					&& contendingDistance - minDistance >= 2.00 * radius;
				if ( closestNode == null ) { // If could not descend existing branch.
					// Attaching sets a new level. If it differs from the old one, the children no
					// longer sit exactly one level below their parent, so they are detached and
					// re-inserted.
					attachChild(currentNode, addedNode);
					// If the subtree cannot be kept intact, detach its children and insert them separately.
					if ( !preserveFlag || oldLevel != addedNode.level ) {
						// Pending siblings are saved with their own container only when the
						// descent moved to a deeper node. Otherwise the detached children simply
						// join the same frontier.
						if ( nextNode != containerNode && !frontier.isEmpty() ) {
							queueStack.addLast(new Pair<CoverTreeNode<T>, ArrayDeque<CoverTreeNode<T>>>(containerNode,
								frontier));
							frontier = new ArrayDeque<>();
						}
						// The children restart from nextNode, the deepest node proven to hold the
						// whole subtree. The nodes above it were already credited with them.
						containerNode = nextNode;
						frontier.addAll(addedNode.children);
						addedNode.children.clear();
						addedNode.numDescendants = 0;
						// The node is reduced to a single node here. The ancestors' counts were
						// already credited by the caller or by the preserve branch.
						addedNode.maxDistance = 0.00;
					}
					break;
				}
				// The entire subtree size is credited, and the radius of closestNode is widened by
				// searching the subtree.
				if ( preserveFlag ) {
					// The whole subtree of addedNode descends under the closest node.
					closestNode.numDescendants += addedNode.numDescendants + 1;
					if ( closestNode.maxDistance <= minDistance + radius ) {
						computeRadius(addedNode, closestNode, minDistance);
					}
					nextNode = closestNode;
					currentNode = closestNode;
				} else {
					++closestNode.numDescendants;
					if ( closestNode.maxDistance <= minDistance ) {
						closestNode.setRadius(minDistance, addedNode);
					}
					// Only addedNode itself is counted. nextNode stays at the last node shown to
					// hold the full subtree.
					currentNode = closestNode; // Do not change nextNode, but descend regardless.
				}
			} while (true);
			balanceChildren(currentNode, addedNode);
		} while (true);
	}
	
	/**
	 * Balances all the children of the given node towards the added node, then appends the added node to the children
	 * of the given node.
	 * 
	 * @param currentNode
	 *            the node to reassign the immediate children of.
	 * @param addedNode
	 *            the node to become the new parent, and which is also a child of the current node.
	 */
	private void balanceChildren( CoverTreeNode<T> currentNode, CoverTreeNode<T> addedNode )
	{
		// Only children that have descendants are scanned. A leaf child is at the same level as
		// addedNode and is not reassigned.
		Balancer fixer = new Balancer(addedNode);
		for (CoverTreeNode<T> ownerNode : currentNode.children) {
			if ( !ownerNode.children.isEmpty() ) {
				fixer.ownerNode = ownerNode;
				fixer.balance(ownerNode);
			}
		}
		// Nodes taken from the siblings are re-inserted under addedNode, highest level first.
		Collections.sort(fixer.movingNodes, levelComparator);
		for (CoverTreeNode<T> movingNode : fixer.movingNodes) {
			insert(addedNode, movingNode);
		}
		// addedNode is appended after the loop, so it is never treated as an owner of itself.
		currentNode.children.add(addedNode);
	}
	
	/**
	 * Updates the max distance of the given node with the descendants of the current node, by a best-first search
	 * pruned with the max distances of the visited nodes. If the two nodes are the same, the max distance of the node is
	 * recomputed from scratch.
	 * 
	 * @param currentNode
	 *            the node whose subtree is searched.
	 * @param givenNode
	 *            the node whose max distance and farthest descendant are updated.
	 * @param childDistance
	 *            the distance between the givenNode and currentNode; 0 if they are the same node.
	 */
	void computeRadius( CoverTreeNode<T> currentNode, CoverTreeNode<T> givenNode, double childDistance )
	{
		BinaryHeap<DoubleDoubleTriple<CoverTreeNode<T>>> frontier = new BinaryHeap<>(descendingComparator);
		double currentBound;
		if ( currentNode != givenNode ) {
			// No node in currentNode's subtree can be farther from givenNode than childDistance +
			// currentNode.maxDistance. In this mode the radius only ever grows.
			currentBound = childDistance + currentNode.maxDistance;
			if ( childDistance >= givenNode.maxDistance ) {
				givenNode.setRadius(childDistance, currentNode);
			}
		} else {
			// Recomputing from scratch: the radius is reset with no farthest node, so the first
			// child seen is accepted.
			currentBound = Double.POSITIVE_INFINITY;
			givenNode.setRadius(0.00, null);
			assert childDistance == 0.00;
		}
		frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(currentBound, 0.00, currentNode));
		boolean fullFlag = givenNode.farthestDescendant != null;
		while ( !frontier.isEmpty() ) {
			DoubleDoubleTriple<CoverTreeNode<T>> currentTriple = frontier.poll();
			currentBound = currentTriple.first;
			// The heap yields the largest bound first. Once the radius reaches that bound, nothing
			// left can exceed it.
			if ( givenNode.maxDistance >= currentBound && fullFlag ) {
				break; // There can not be anything better
			}
			for (CoverTreeNode<T> childNode : currentTriple.third.children) {
				childDistance = childNode.distance(givenNode);
				double childBound = childDistance + childNode.maxDistance;
				if ( givenNode.maxDistance >= childBound && fullFlag ) {
					continue;
				}
				// A child's subtree lies inside its parent's, so its bound is capped by the
				// parent's.
				if ( childBound > currentBound ) {
					childBound = currentBound;
				}
				if ( givenNode.maxDistance < childDistance || !fullFlag ) {
					givenNode.setRadius(childDistance, childNode);
					fullFlag = true;
				}
				if ( !childNode.children.isEmpty() ) {
					frontier.add(new DoubleDoubleTriple<CoverTreeNode<T>>(childBound, childDistance, childNode));
				}
			}
		}
	}
	
	/**
	 * Decrements the descendant counts of all of the ancestors of the given node, and recomputes the max distances of
	 * those ancestors whose farthest descendant is the given node.
	 * 
	 * @param givenNode
	 *            the node that is about to be removed from the tree.
	 */
	private void decreaseRadii( CoverTreeNode<T> givenNode )
	{
		CoverTreeNode<T> parentNode = givenNode.parent;
		for (CoverTreeNode<T> relative = parentNode; relative != null; relative = relative.parent) {
			--relative.numDescendants;
			// Only ancestors whose farthest node is the one leaving need a full recompute. The
			// node must already be gone from its parent's children.
			if ( givenNode == relative.farthestDescendant ) {
				computeRadius(relative, relative, 0.00);
			}
		}
	}
	
	/**
	 * Helper method for changing the root node. The old root becomes the only child of the new root, one level below.
	 * 
	 * @param newRoot
	 *            the node that should replace the root position of the tree.
	 */
	private void changeRoot( CoverTreeNode<T> newRoot )
	{
		// newRoot must be a detached leaf. The old root becomes its only child one level below,
		// and the count and radius are rebuilt to include the old tree.
		root.parent = newRoot;
		newRoot.parent = null;
		newRoot.children.add(root);
		newRoot.level = root.level + 1;
		newRoot.numDescendants = root.numDescendants + 1;
		computeRadius(newRoot, newRoot, 0.00);
		root = newRoot;
	}
	
	/**
	 * Helper method for attaching a child to a node, assigning the node as its parent, updating the level of the node,
	 * and extending the separations to lower levels, if necessary. It does not add the child to the list of children
	 * of the node.
	 * 
	 * @param node
	 *            the node whose child will be changed.
	 * @param childNode
	 *            the child to be attached underneath the node.
	 */
	private void attachChild( CoverTreeNode<T> node, CoverTreeNode<T> childNode )
	{
		childNode.parent = node;
		childNode.level = node.level - 1;
		// Searches read the separation at level - 1 of a node. When a node reaches the lowest
		// recorded level, one more level is added below it, divided by base. For example, with
		// base 2 and a lowest value of 0.5, the new entry is 0.25.
		if ( childNode.level <= separations.getMinimumKey() ) {
			separations.putLower(childNode.level - 1, separations.getMinimum() / base);
		}
	}
	
	/**
	 * Helper new-node creation method.
	 * 
	 * @param element
	 *            is the element of the node.
	 * 
	 * @return a new cover-tree node <i>without</i> a parent, at level 0.
	 * 
	 * @see CoverTreeNode
	 */
	protected CoverTreeNode<T> makeNewNode( T element )
	{
		// The node starts with no parent at level 0. Levels are reassigned when the node is
		// attached.
		return new CoverTreeNode<T>(element, null, 0);
	}
	
	// /
	// Fields
	// /
	
	/**
	 * The precision that will be used in the comparisons involving equality of floating point number as ULPs.
	 * 
	 * @see Functions#equals(double, double, int)
	 */
	static int precisionULPs = 6;
	
	/** The root node of the tree. */
	CoverTreeNode<T> root;
	
	/** The node count in the covertree. */
	int nodeCount;
	
	/**
	 * Marks that the element of the root has been removed from the tree, while the root node is kept in place.
	 * 
	 * @see #remove(HasDistance)
	 */
	boolean rootRemoved;
	
	/** Comparator for descending ordering, used by farthest-first searches and the nearest-neighbor result heap. */
	@SuppressWarnings( "rawtypes" )
	private static final DescendingComparator descendingComparator = new DescendingComparator<>();
	
	/** The default value of an empty array result. */
	@SuppressWarnings( "rawtypes" )
	private static final DoublePair[] emptyArray = new DoublePair[0];
	
	/** The ratio between the separation distances of consecutive levels. */
	public final double base;
	
	/** The separation distances of each level, as powers of the base. */
	IndexMap<Double> separations;
}
