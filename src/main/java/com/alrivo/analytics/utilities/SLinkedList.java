package com.alrivo.analytics.utilities;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 * Fast insertion and deletion operations from any node of interest via an iterator.
 * 
 * Iteration does not stop if the list is modified, unlike {@link java.util.AbstractList}.
 *
 * @param <T>
 */
public class SLinkedList<T> extends AbstractCollection<T> {
	
	private static class Node<E> {
		E element;
		Node<E> nextNode;
		
		Node(E element) {
			this.element = element;
			// A node created alone points to itself; this is how the sentinel makes the ring
			// closed while the list is empty.
			this.nextNode = this;
		}
		Node(E element, Node<E> nextNode) {
			this.element = element;
			this.nextNode = nextNode;
		}
	}

	private final Node<T> sentinel = new Node<>(null);
	private Node<T> tailNode = sentinel;
	private int size = 0;
	
	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean add(T e) {
		return addLast(e);
	}

	@Override
	public Iter iterator() {
		// The iterator starts at the sentinel with tailNode as previous, so the first next()
		// returns the head.
		return new Iter(tailNode, sentinel);
	}
	
	@Override
	public void clear() {
		sentinel.nextNode = sentinel;
		tailNode = sentinel;
		size = 0;
	}
	
	/**
	 * Head insertion; requires <i>&Theta;</i>(1).
	 * 
	 * @param element
	 */
	public boolean addFirst(T element) {
		sentinel.nextNode = new Node<>(element, sentinel.nextNode);
		// The first insert at the head also becomes the tail; later ones leave the tail unchanged.
		if (size++ == 0) {
			tailNode = sentinel.nextNode;
		}
		return true;
	}
	/**
	 * Tail insertion via a tail pointer for direct access; requires <i>&Theta;</i>(1).
	 * 
	 * @param element
	 */
	public boolean addLast(T element) {
		tailNode = tailNode.nextNode = new Node<>(element, sentinel);
		++size;
		return true;
	}
	
	/**
	 * Head removal; requires <i>&Theta;</i>(1).
	 */
	public T remove() {
		// With an empty list, first is the sentinel, and size becomes negative.
		Node<T> first = sentinel.nextNode;
		sentinel.nextNode = first.nextNode;
		if (--size == 0)
			tailNode = sentinel;
		return first.element;
	}
	
	public void move(SLinkedList<T> from) {
		if (from.size() == 0)
			return;
		// Splices the whole chain of from onto the tail in O(1); then clear resets from so the
		// nodes are not shared.
		tailNode.nextNode = from.sentinel.nextNode;
		tailNode = from.tailNode;
		tailNode.nextNode = sentinel;
		size += from.size;
		from.clear();
	}
	
	/**
	 * Iterator with <i>&Theta;</i>(1) insertions and deletions.
	 * 
	 * Ends when the current node's successor is the sentinel node, which closes this
	 * circular implementation.
	 */
	public class Iter implements Iterator<T>, Cloneable {
		private Node<T> previousNode, currentNode;
		
		private Iter(final Node<T> previousNode, final Node<T> currentNode) {
			this.previousNode = previousNode;
			this.currentNode = currentNode;
		}
		
		@Override
		public Iter clone() {
			return new Iter(previousNode, currentNode);
		}

		@Override
		public boolean hasNext() {
			return currentNode.nextNode != sentinel;
		}

		@Override
		public T next() {
			previousNode = currentNode;
			T value = (currentNode = currentNode.nextNode).element;
			return value;
		}

		/**
		 * Removes the most recently {@link #next}ed element directly from the list.
		 */
		@Override
		public void remove() {
			previousNode.nextNode = currentNode.nextNode;
			// Calling this twice without next(), or before any next(), unlinks the wrong node,
			// because previousNode is not rewound.
			if (currentNode == tailNode)
				tailNode = previousNode;
			currentNode = previousNode;
			--size;
		}
		
		/**
		 * After the add operation this iterator is positioned just after the inserted element and before the successor returned by {@link #next}.
		 * 
		 * @param element
		 */
		public void add(T element) {
			// The node is inserted after the current one, so next() returns the old successor and
			// not the new element.
			currentNode.nextNode = new Node<>(element, currentNode.nextNode);
			previousNode = currentNode;
			currentNode = currentNode.nextNode;
			++size;
		}
	}

}
