/*
 * Keeps a list in a circular array whose length is kept a power of two, so each logical index maps
 * to a slot by adding begin and masking with length-1. begin is the slot of the first element and
 * end the slot one past the last. begin equals end both when the deque is empty and when it is
 * full, so size tells the two apart. Inserts and removals shift whichever side of the index is
 * shorter. The array doubles when full and halves when under a third full, and addAll splices
 * another deque in with bulk copies.
 */
package com.alrivo.analytics.utilities;

import java.util.AbstractList;
import java.util.ListIterator;

/** A class providing a means to replace ArrayList and similar collections.
 */
public class CArrayDeque<T> extends AbstractList<T> {
	@Override public int size() { return size; }
	/**
	 * Inserting at size takes the tail branch of add with no elements moved.
	 */
	@Override public boolean add(T element) { add(size, element); return true; }
	
	public T remove() {
	  // Index 0 moves no other element, whichever branch remove takes.
	  return remove(0);
	}
	
	@Override public CArrayDeque<T>.Iter iterator() { return new Iter(); }
	@Override public CArrayDeque<T>.Iter listIterator() { return new Iter(); }
	@Override public CArrayDeque<T>.Iter listIterator(int index) { return new Iter(index); }

	public T get(int index) {
		assert(index >= 0 && index < size);
		// + binds tighter than &, so this masks begin+index; e.g. length 8, begin 6 and index 3
		// give slot 1.
		return backingArray[begin+index & backingArray.length-1];
	}

	public T set(int index, T element) {
		assert(index >= 0 && index < size);
		final int physicalIndex = begin+index & backingArray.length-1;
		final T item = backingArray[physicalIndex];
		backingArray[physicalIndex] = element;
		return item;
	}
	
	@Override public void add(int index, T element) {
		assert(index >= 0 && index <= size);
		if (size == backingArray.length) {
			// Growth happens before limit is read below, so the mask reflects the new length.
			resize(backingArray.length << 1);
		}
		final int limit = backingArray.length - 1;
		// For an index in the first half, begin steps back one slot (wrapping from 0 to length-1)
		// and elements 0..index-1 each move one slot left, opening a gap at the index; e.g. size 6
		// and index 2 move two elements.
		if (index < size>>1) {
			begin = begin-1 & limit;
			int physIndex = begin;
			for (int logIndex = 0; logIndex < index; ++logIndex) {
				backingArray[physIndex & limit] = backingArray[++physIndex & limit];
			}
		} else {
			// Otherwise the elements from the index to size-1 move one slot right, starting at the
			// slot end points to, and then end advances.
			int physIndex = begin+size & limit;
			for (int logIndex = size; logIndex > index; --logIndex) {
				backingArray[physIndex & limit] = backingArray[--physIndex & limit];
			}
			end = end+1 & limit;
		}
		// The front branch may have moved begin, so the target slot is computed from its current
		// value.
		backingArray[begin+index & limit] = element;
		++size;
	}
	
	@Override public T remove(int index) {
		assert(index >= 0 && index < size);
		final int limit = backingArray.length - 1;
		final int elementIndex = begin+index & limit;
		final T element = backingArray[elementIndex];
		// size-- yields the old size, so the test compares the index with half the size before
		// removal while the loops below use the new size; e.g. size 5 and index 1 give 1 < 2, so
		// the front shifts.
		if (index < size-- >> 1) {
			int physIndex = elementIndex;
			for (int logIndex = index; logIndex > 0; --logIndex) {
				// The elements before the index move one slot right over the removed one; the
				// vacated first slot is then cleared and begin advances.
				backingArray[physIndex & limit] = backingArray[--physIndex & limit];
			}
			// Clearing keeps every free slot null, which checkValidity requires.
			backingArray[begin] = null;
			begin = begin+1 & limit;
		} else {
			int physIndex = elementIndex;
			// The later elements move one slot left, and the last slot is cleared as end steps
			// back.
			for (int logIndex = index; logIndex < size; ++logIndex) {
				backingArray[physIndex & limit] = backingArray[++physIndex & limit];
			}
			backingArray[end = end-1 & limit] = null;
		}
		// Halves the array once fewer than a third of its slots are used, but never below
		// minLength; e.g. length 32 halves when size drops to 10. The result of 16 slots still has
		// room, so an add right after does not grow it again at once.
		if (backingArray.length > minLength && 3*size < backingArray.length) {
			resize(backingArray.length >> 1);
		}
		return element;
	}
	
	@Override public void clear() { 
		// A fresh minimum-length array replaces the old one, and begin restarts mid-array as in a
		// new deque.
		backingArray = (T[]) new Object[minLength];
		begin = minLength>>1;
		end = begin;
		size = 0;
	}
	
	/** Helper-function that returns the first element in the arrayDeque.
	 */
	public T first() {
		// There is no emptiness check; on an empty deque this reads a free slot, which the removal
		// paths leave null.
		return backingArray[begin & backingArray.length-1];
	}
	
	/** Helper-function that returns the last element in the arrayDeque.
	 */
	public T last() {
		// end-1 wraps to the last slot when end is 0.
		return backingArray[end-1 & backingArray.length-1];
	}
	
	/** Special function to set methods for non-null reference objects to minimize branching required in
	 *  checking if an index already has something.
	 */
	public void assign(int index, T element) {
		// Maps the index like set but does not read the old value.
		assert (index >= 0 && index < size);
		final int physicalIndex = begin+index & backingArray.length-1;
		backingArray[physicalIndex] = element;
	}

	/**
	 * Appends the elements of otherDeque in order; otherDeque is only read.
	 */
	public boolean addAll(CArrayDeque<T> otherDeque) {
		final int newSize = size+otherDeque.size;
		final int vacanciesRight = backingArray.length-end;
		final boolean hasSpace = newSize <= backingArray.length;
		// Fast path: there is room, this deque's elements do not wrap, and the incoming elements
		// overflow the right-hand vacancy. They are therefore split between the slots from end to
		// the array's end and the slots from 0.
		if (hasSpace && begin <= end && otherDeque.size > vacanciesRight) {
			// otherDeque itself wraps, so its elements come as two runs: numBegin from its begin
			// to its array end, then the rest from its slot 0.
			if (otherDeque.begin >= otherDeque.end) { // Circular copy
				final int numBegin = otherDeque.backingArray.length-otherDeque.begin;
				final int difference = vacanciesRight-numBegin;
				// Its first run fits on the right, difference elements of its second run fill the
				// rest of the right side, and the remainder goes to slot 0; e.g. vacanciesRight 3,
				// numBegin 2 and size 5 place 2 at end, 1 after them and 2 at slot 0.
				if (difference >= 0) { // This will have no wrap-around
					System.arraycopy(otherDeque.backingArray, otherDeque.begin, backingArray, end, numBegin);
					System.arraycopy(otherDeque.backingArray, 0, backingArray, end+numBegin, difference);
					System.arraycopy(otherDeque.backingArray, difference, backingArray, 0, otherDeque.size-vacanciesRight);
				} else { // This region will wrap-around
					// Its first run overflows the right side: the first vacanciesRight elements go
					// there, its other -difference elements go to slot 0, and its second run
					// follows them at -difference.
					System.arraycopy(otherDeque.backingArray, otherDeque.begin, backingArray, end, vacanciesRight);
					System.arraycopy(otherDeque.backingArray, otherDeque.begin+vacanciesRight, backingArray, 0, -difference);

					System.arraycopy(otherDeque.backingArray, 0, backingArray, -difference, otherDeque.size-numBegin);
				}
			} else {
				// A contiguous otherDeque is split at vacanciesRight, with the rest starting at
				// slot 0.
				System.arraycopy(otherDeque.backingArray, otherDeque.begin, backingArray, end, vacanciesRight);
				System.arraycopy(otherDeque.backingArray, otherDeque.begin+vacanciesRight, backingArray, 0, otherDeque.size-vacanciesRight);
			}
		} else {
			// Slow path: growing to the next power of two spreads the slack evenly on both sides.
			// Without growth, the free slots after end are contiguous, either because this deque
			// wraps or because the incoming elements fit on the right, so a single copyArray
			// places them.
			if (!hasSpace) {
				final int newLength = Functions.nextPowerOfTwo(newSize);
				resizePadded(newLength, newLength-newSize>>1);
			}
			otherDeque.copyArray(backingArray, end);
		}
		size = newSize;
		// end is masked here, so a run that finishes exactly at the array's end leaves end at 0.
		end = end+otherDeque.size & backingArray.length-1;
		return true;
	}

	/**
	 * Centers the elements in the new array; e.g. a full deque of 8 doubling to 16 gets padding 4,
	 * begin 4 and end 12.
	 */
	private void resize(final int newLength) { resizePadded(newLength, newLength-size >> 1); }

	/** A method for resizing the internal array for the deque.
	 */
	private void resizePadded(final int newLength, final int paddingLeft) {
		// The length must be a power of two because every index is masked with length-1.
		assert(newLength != 0 && (newLength & newLength-1) == 0);
		final T[] newArray = (T[]) new Object[newLength];
		copyArray(newArray, paddingLeft);
		backingArray = newArray;
		// After the copy the elements sit contiguously from paddingLeft, so the layout no longer
		// wraps.
		end = paddingLeft+size;
		begin = paddingLeft;
	}
	
	/** Helper-function to copy from backingArray into newArray.
	 */
	private void copyArray(T[] newArray, int paddingLeft) {
		// A full deque also has begin equal to end and is copied in two runs; the size check keeps
		// an empty deque on the single zero-length copy.
		if (size > 0 && begin >= end) {
			final int numBegin = backingArray.length-begin;
			System.arraycopy(backingArray, begin, newArray, paddingLeft, numBegin);
			System.arraycopy(backingArray, 0, newArray, paddingLeft+numBegin, end);
		} else {
			System.arraycopy(backingArray, begin, newArray, paddingLeft, size);
		}
	}

	
	/**
	 * Checks the layout: size matches the distance from begin to end, each occupied slot is
	 * non-null and each free slot is null, so stored elements are expected to be non-null.
	 */
	private boolean checkValidity() {
		if (begin >= end) {
			if (begin == end && size == 0) {
				for (T element : backingArray) {
					if (element != null)
						return false;
				}
			} else {
				if (end-begin + backingArray.length != size)
					return false;
				for (int index = 0; index < backingArray.length; ++index) {
					// In the wrapped layout a slot is occupied when it is at or after begin or
					// before end; both cannot hold at once, so XOR acts as OR here.
					if ((index >= begin) ^ (index < end)) {
						if (backingArray[index] == null)
							return false;
					} else {
						if (backingArray[index] != null)
							return false;
					}
				}
			}
		} else {
			if (size != end-begin)
				return false;
			for (int index = 0; index < backingArray.length; ++index) {
				if (index >= begin && index < end) {
					if (backingArray[index] == null)
						return false;
				} else {
					if (backingArray[index] != null)
						return false;
				}
			}
		}
		return true;
	}
	
	public class Iter implements ListIterator<T>, Cloneable {
		@Override public CArrayDeque<T>.Iter clone() {
			return new Iter(cursor);
		}

		@Override public boolean hasNext() { return cursor < size; }
		@Override public boolean hasPrevious() { return cursor > 0; }
		/**
		 * cursor is a logical position between elements: next reads the slot at cursor and moves
		 * past it, while previous moves back first and then reads.
		 */
		@Override public T next() { lastWasPrevious = false; return backingArray[begin+cursor++ & backingArray.length-1]; }
		@Override public T previous() { lastWasPrevious = true; return backingArray[--cursor+begin & backingArray.length-1]; }
		@Override public int nextIndex() { return cursor; }
		@Override public int previousIndex() { return cursor-1; }
		/**
		 * Inserts before the element next would return and steps past it, so next still yields the
		 * same element as before the insert.
		 */
		@Override public void add(T element) { CArrayDeque.this.add(cursor++, element); }
		/**
		 * After next, the returned element is at cursor-1 and cursor steps back onto it; after
		 * previous, it is already at cursor.
		 */
		@Override public void remove() { CArrayDeque.this.remove(lastWasPrevious ? cursor : --cursor); }
		@Override public void set(T element) { backingArray[begin+cursor-1 & backingArray.length-1] = element; }

		private int cursor = 0;
		private boolean lastWasPrevious = false;

		public Iter() { cursor = 0; }
		private Iter(int index) { cursor = index; }
	}

	/**
	 * 8 is a power of two, which the masking needs, and shrinking stops at this length.
	 */
	private static final int minLength = 8;
	/**
	 * begin starts mid-array so early inserts at either end fit without wrapping.
	 */
	private int begin = minLength>>1;
	private int end = begin;
	private int size = 0;
	private T[] backingArray;

	{
		// Unchecked suppressed since we cannot instantiate <T>[].
		@SuppressWarnings("unchecked") final T[] newArray = (T[]) new Object[minLength];
		backingArray = newArray;
	}
}
