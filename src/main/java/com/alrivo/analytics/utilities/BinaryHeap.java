package com.alrivo.analytics.utilities;

import com.alrivo.analytics.utilities.comparators.NaturalComparator;

import java.lang.reflect.Array;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

/** BinaryHeap is an implementation of the Java Priority Queue that uses a binary heap as its
 *  backing array. It also provides a way to modify elements of the heap for heaps that fix a key.
 *
 *  @param <T> The type of the elements that are stored in the Heap
 *             (this can be any user-defined Java class!).
 */
public class BinaryHeap<T> extends AbstractQueue<T> {
	@SuppressWarnings("unchecked")
	public BinaryHeap() {
		this(8, naturalComparator);
	}

	public BinaryHeap(int givenCapacity) {
		this(givenCapacity, naturalComparator);
	}

	public BinaryHeap(Comparator<T> givenComparator) {
		this(8, givenComparator);
	}

	public BinaryHeap(int givenCapacity, Comparator<T> givenComparator) {
		assert(givenCapacity > 0);
		minLength = givenCapacity;
		// The capacity must stay positive, because add doubles the length and a zero length would
		// never grow.
		backingArray = (T[]) new Object[givenCapacity];
		comparator = givenComparator;
	}

	@SuppressWarnings("unchecked")
	public BinaryHeap(int givenCapacity, Class<?> classObject) {
		this(givenCapacity, naturalComparator, classObject);
	}

	@SuppressWarnings("unchecked")
	public BinaryHeap(int givenCapacity, Comparator<T> givenComparator, Class<?> classObject) {
		assert(givenCapacity > 0);
		minLength = givenCapacity;
		backingArray = (T[]) Array.newInstance(classObject, givenCapacity);
		comparator = givenComparator;
		// Starts full, so size equals capacity and every slot, including null ones, is counted as
		// an element until it is set.
		size = givenCapacity;
	}

	public int size() { return size; }

	public T peek() {
		// Returns null only when slot 0 is empty; it does not check size.
		return backingArray[0];
	}

	public T poll() {
		if (size == 0) {
			return null;
		} else {
			 final T result = backingArray[0];
			 // Moves the last element to the root and clears its old slot so it can be collected.
			 backingArray[0] = backingArray[--size];
			 backingArray[size] = null;
			 siftDown();
			 // Halves the array once it is less than a third full, never below the initial
			 // capacity, so alternating add and poll does not thrash.
			 if (backingArray.length > minLength && 3*size < backingArray.length) {
				 backingArray = Arrays.copyOf(backingArray, backingArray.length >> 1);
			 }
			 return result;
		}
	}

	public boolean offer(T element) { return add(element); }
	
	public Iter iterator() {
		return new Iter();
	}

	public boolean add(T element) {
		if (size == backingArray.length) {
			backingArray = Arrays.copyOf(backingArray, size << 1);
		}
		backingArray[size++] = element;
		siftUp();
		return true;
	}

	/** getArray is to be used by only those few classes that need some operation which is not
	 *  allowed through the simple BinaryHeap public interface in favour of efficiency.
	 */
	public T[] getArray() { return backingArray; }

	/**
	 * Writes no ordering; after replacing the root, call updateNext to restore the heap.
	 */
	public void set(int index, T element) {
		backingArray[index] = element;
	}

	/**
	 * Re-sifts only from the root, so it is valid only after slot 0 was changed.
	 */
	public T updateNext() {
		siftDown();
		return backingArray[0];
	}

	private void siftDown() {
		int current = 0, left;
		while ((left = (current<<1) + 1) < size) {
			int right = left+1;
			T leftElement = backingArray[left], currentElement = backingArray[current], rightElement;
			// Takes the smaller child: on ties it goes left, so the right child is chosen only
			// when strictly smaller.
			if (right < size && comparator.compare(leftElement, (rightElement = backingArray[right])) > 0) {
				if (comparator.compare(currentElement, rightElement) > 0) {
					backingArray[current] = rightElement; backingArray[current = right] = currentElement;
				} else {
					break;
				}
			} else if (comparator.compare(currentElement, leftElement) > 0) {
				backingArray[current] = leftElement; backingArray[current = left] = currentElement;
			} else {
				break;
			}
		}
	}

	private void siftUp() {
		int parent;
		// The parent of index i is (i-1)/2, so for i=5 it is 2.
		for (int current = size-1; current > 0; current = parent) {
			T currentElement = backingArray[current], parentElement = backingArray[parent = (current-1)>>1];
			if (comparator.compare(parentElement, currentElement) > 0) {
				// Swap
				backingArray[current] = parentElement; backingArray[parent] = currentElement;
			} else {
				return;
			}
		}
	}

	/**
	 * Walks the array in storage order, not in priority order.
	 */
	public class Iter implements Iterator<T>, Cloneable {
		@Override public Iter clone() {
			return new Iter(cursor);
		}

		@Override public boolean hasNext() { return cursor < size; }
		@Override public T next() { return backingArray[cursor++]; }
		@Override public void remove() { throw new UnsupportedOperationException(); }

		private int cursor;

		public Iter() { cursor = 0; }
		private Iter(int index) {
			cursor = index;
		}
	}

	private T[] backingArray;
	private final int minLength;
	private int size = 0;
	private static final Comparator naturalComparator = new NaturalComparator<>();
	private Comparator<T> comparator;
}
