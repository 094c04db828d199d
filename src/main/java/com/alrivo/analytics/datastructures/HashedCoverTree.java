package com.alrivo.analytics.datastructures;

import com.alrivo.analytics.utilities.CArrayDeque;

import java.util.HashMap;
import java.util.List;

/**
 * A cover tree that provides functionality like deletion. That functionality comes from
 * the fact that by hashing all elements, the equals() comparison is avoided while determining
 * if an element is present in the tree.
 */
public class HashedCoverTree<T extends HasDistance<? super T>> extends CoverTree<T> {
  //A hashmap lookup that can be use to find if an element is present. All nodes holding
  //the key element are given in the value queue.
  private HashMap<T, CArrayDeque<CoverTreeNode<T>>> elementLookup = new HashMap<>();

  /**
   * Creates a cover-tree with a default base of 2.
   */
  public HashedCoverTree() {
    // A null element list builds an empty tree.
    super(2, null);
  }

  /**
   * Creates a cover-tree with the given base.
   * @param newBase the base of the cover-tree
   */
  public HashedCoverTree(double newBase) {
    super(newBase, null);
  }

  /**
   * Constructs a cover tree with a default base of 2 and inserts all elements into it.
   * @param elements the given elements to be inserted into the cover tree
   */
  public HashedCoverTree(List<T> elements) {
    super(2, elements);
  }

  /**
   * Constructs a cover tree with the given base and inserts all elements into it.
   * @param newBase the base of the cover-tree
   * @param elements the given elements to be inserted into the cover tree
   */
  public HashedCoverTree(double newBase, List<T> elements) {
    super(newBase, elements);
  }

  /**
   * Finds a node holding the given element through the hash lookup and removes it
   * from the lookup.
   * @param query the element to look for
   * @return the node found, or null if none
   */
  @Override
  protected CoverTreeNode<T> findElement(T query) {
    // Lookup is by hashCode and equals on the element, so elements must not change while they are
    // in the tree.
    CArrayDeque<CoverTreeNode<T>> mappedNodes = elementLookup.get(query);

    if (mappedNodes == null || mappedNodes.isEmpty()) {
      return null;
    }

    // Removes the node from the lookup as well, so a second call finds the next node holding an
    // equal element, if any; the tree node itself is still there.
    return mappedNodes.remove();
  }

  /**
   * Creates a node with the given element as its content and records it in the
   * hash lookup.
   * @param query the element that must be inserted in this node.
   * @return the new node
   */
  @Override
  protected CoverTreeNode<T> makeNewNode(T query) {
    // Every node made through the tree is recorded, so duplicates of one element queue up under
    // one key in creation order.
    CoverTreeNode<T> newNode = super.makeNewNode(query);
    CArrayDeque<CoverTreeNode<T>> resultChain = elementLookup.get(query);
    if (resultChain == null) {
      resultChain = new CArrayDeque<>();
      elementLookup.put(query, resultChain);
    }
    resultChain.add(newNode);
    return newNode;
  }

  /**
   * Searches for an element in the cover-tree.
   * @param query the query element
   * @return true if found
   */
  boolean searchElement(T query) {
    // Calls the superclass search directly rather than the hashed lookup, which would remove the
    // node from the lookup.
    CoverTreeNode<T> result = super.findElement(query);
    return result != null && result.element.equals(query);
  }
}
