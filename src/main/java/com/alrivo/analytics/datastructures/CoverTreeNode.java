package com.alrivo.analytics.datastructures;

import com.alrivo.analytics.utilities.CArrayDeque;
import com.alrivo.analytics.utilities.Functions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A node in the cover tree.
 */
class CoverTreeNode<T extends HasDistance<? super T>> implements HasDistance<CoverTreeNode<T>> {
  //children of this node
  CArrayDeque<CoverTreeNode<T>> children = new CArrayDeque<>();

  //the parent of this node. Root will have null parent
  CoverTreeNode<T> parent = null;

  //the element in this node
  T element;

  //the level of this node
  int level;

  //number of descendants
  int numDescendants = 0;

  //maximum distance between the element and its descendants
  double maxDistance = 0;

  //points to the farthest descendant
  CoverTreeNode<T> farthestDescendant = null;

  /**
   * Creates a new node with the given element as its content. Other
   * fields keep their defaults and children is initialized to an empty
   * set.
   * @param newElement the element to be carried by this node.
   */
  CoverTreeNode(T newElement) {
    // Level, parent and radius keep their defaults until the tree sets them.
    element = newElement;
  }

  /**
   * Creates a new node with the given element as its content and
   * insert it under the given parent at the given level.
   * @param newElement the given element
   * @param newParent the parent to which this node must be attached
   * @param newLevel the level to which this node must be attached
   */
  CoverTreeNode(T newElement, CoverTreeNode<T> newParent, int newLevel) {
    element = newElement;
    parent = newParent;
    level = newLevel;
  }

  /**
   * Distance from this node to some other node.
   * @param other other
   * @return distance
   */
  @Override
  public double distance(CoverTreeNode<T> other) {
    // Node distance is the element distance, so nodes can be used wherever the elements' metric
    // applies.
    return element.distance(other.element);
  }

  /**
   * Returns true if the given element is present in this node
   * @param e the given element
   * @return element in this node
   */
  boolean hasElement(T e) {
    // Uses the element's equals; a null element here throws NullPointerException.
    return element.equals(e);
  }

  /**
   * Distance between an element and the element in this node. Distance
   * function is called from the element in this node.
   * @param newElement the element to which the distance must be computed
   * @return distance
   */
  double distance(T newElement) {
    return element.distance(newElement);
  }

  /**
   * Sets the max. distance between the element in this node and
   * the elements in its descendants.
   * @param newRadius the given radius
   * @param newNode the node farthest away from this node that is a descendant
   */
  void setRadius(double newRadius, CoverTreeNode<T> newNode) {
    // A node cannot be its own farthest descendant.
    assert this != newNode;
    maxDistance = newRadius;
    farthestDescendant = newNode;
  }

  /**
   * Returns a translated string of the node. The pointers to other
   * nodes, namely parent, children and farthest descendant, are
   * translated into indices using hashmap provided. This is then
   * stringified.
   * @param indexOfNode the hashmap mapping from nodes to indices.
   * @return a string.
   */
  public String toString(HashMap<CoverTreeNode<T>, Integer> indexOfNode) {
    // Indices use the given map; a node missing from the map, or a null parent or farthest
    // descendant, prints as null.
    ArrayList<Integer> indices = new ArrayList<>();

    //Iterate over the children and get their indices
    Iterator iterator = children.iterator();
    while (iterator.hasNext()) {
      CoverTreeNode<T> child = (CoverTreeNode<T>) iterator.next();
      indices.add(indexOfNode.get(child));
    }

    //Return a string with indices of parent, children, farthest
    //descendant and unindexed details such as element, max-distance
    //and number of descendants
    return toString() + "\n" +
        "Parent: " + indexOfNode.get(parent) + "\n" +
        "Children: " +  Functions.listToString("[", "]", ", ", indices) + "\n" +
        "Farthest descendant: " + indexOfNode.get(farthestDescendant);
  }

  /**
   * Returns the stringified node.
   * @return a string
   */
  public String toString() {
    // Does not include parent or children, which avoids recursing through the tree.
    return "Level: " + level + "\n" +
      "Element: " + element + "\n" +
      "Max-Distance: " + maxDistance + "\n" +
      "Descendant count: " + numDescendants;
  }
}
