package com.alrivo.analytics.utilities;

import com.alrivo.analytics.utilities.comparators.NaturalComparator;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * A double-ended priority queue implemented on a min-max heap.
 * 
 */
public class DEPriorityQueue<T> extends AbstractCollection<T> {

  /**
   * Floor for shrinking: pollFirst and pollLast never halve the array once its length is at or
   * below this.
   */
  private final int minLength;
  private int size = 0;
  @SuppressWarnings("unchecked")
  private T[] backingArray;

  /**
   * Creates an empty queue with the natural ordering of elements.
   */
  public DEPriorityQueue() {
    this(8, naturalComparator);
  }

  /**
   * Creates an empty queue sorted by comparator.
   * 
   * @param comparator the order of elements
   */
  public DEPriorityQueue(Comparator<T> comparator) {
    this(8, comparator);
  }

  /**
   * Creates an empty queue with the natural ordering of elements, preallocated for a number of elements.
   * 
   * @param initialSize the number of elements for preallocation
   */
  public DEPriorityQueue(int initialSize) {
    this(initialSize, naturalComparator);
  }

  /**
   * Creates an empty queue sorted by comparator, preallocated for a number of elements.
   * 
   * @param initialSize the number of elements for preallocation
   * @param comparator the order of elements
   */
  public DEPriorityQueue(int initialSize, Comparator<T> comparator) {
	  assert initialSize > 0;
    minLength = initialSize;
    // The array is typed as Object, so elements of any type can be stored whatever the
    // comparator.
    backingArray = (T[])new Object[initialSize];
    this.comparator = comparator;
  }

  @Override
public int size() {
    return size;
  }

  @Override
public boolean isEmpty() {
    return size == 0;
  }

  @Override
public Iter iterator() {
    return new Iter();
  }
  
  /**
   * Rebuild the heap instead of adding one by one, for better speed when adding a large number of elements.
   */
  @Override
public boolean addAll(Collection<? extends T> coll) {
	int givenSize = coll.size();
	int newSize = givenSize + size;
	if (newSize > backingArray.length) {
		// Grows to the next power of two at or above the combined size, for example 5 + 7 = 12
		// grows to 16.
		backingArray = Arrays.copyOf(backingArray, Functions.nextPowerOfTwo(newSize));
	}
	// Bulk copy and heapify costs O(n), while adding one at a time costs about k log n; heapify is
	// chosen when n <= k * floor(log2 n). Example: 10 existing plus 6 new gives 16 <= 6 * 4, so
	// heapify is used.
	if (newSize <= givenSize * Functions.binaryLog(newSize)) {
		for (T e : coll) {
			// Elements are appended unordered; heapify restores the min-max order afterwards.
			backingArray[size++] = e;
		}
		heapify();
		return true;
	}
    return super.addAll(coll);
  }

  /**
   * Insert into the double-ended priority queue.  The full array copy is <i>theta</i>(<i>n</i>) time worst case; adding <code>n</code> elements this way takes
   * <i>O</i>(<i>n</i>  log <i>n</i>) amortized time.
   */
  @Override
public boolean add(T x) {
    // Doubling keeps the amortized cost of an insert O(1) for the copy.
    if (size == backingArray.length) {
      backingArray = Arrays.copyOf(backingArray, size << 1);
    }
    backingArray[size++] = x;

    // Layout used here: even indices hold min-side elements and odd indices max-side elements,
    // paired as siblings (0,1), (2,3) and so on.
    if (((size - 1) & 1) == 0) {  // x is at an even index; it is on a min level
      pullUpMax(size - 1);
      pullUpMin(size - 1);
    } else {  // x is at an odd index; it is on a max level
      pullUpMax(size - 1);
      // A new odd slot must not be smaller than its even partner at size - 2; if it is, the two
      // trade places and each side is repaired.
      if (lessAt(size - 1, size - 2)) {
        Functions.swap(backingArray, size - 1, size - 2);
        pullUpMin(size - 2);
        pullUpMax(size - 1);
      }
    }
    return true;
  }

  /**
   * The minimum element of the double-ended priority queue.
   * 
   * @return the minimum element of the double-ended priority queue
   */
  public T first() {
    // With an empty queue this returns null, because the slot is unset.
    return backingArray[0];
  }

  /**
   * The maximum element of the double-ended priority queue.
   * 
   * @return the maximum element of the double-ended priority queue
   */
  public T last() {  // index 1 holds the maximum once there are at least two elements
    // With one element, that element is both the minimum and the maximum.
    return backingArray[size < 2 ? 0 : 1];
  }
  
  /**
   * Retrieve and remove the minimum element of the double-ended priority queue.
   * 
   * Reduce array capacity if more than two-thirds of the backing array is unused.  When the array is reduced, copy calls impose an amortized <i>O</i>(1) cost
   * for contraction.
   * 
   * @return the minimum element of the double-ended priority queue
   */
  public T pollFirst() {
    if (size == 0) {
      return null;
    }
    T first = backingArray[0];
    if (size == 1) {
      backingArray[--size] = null;  // prevent memory leak
      return first;
    }

    // The last element fills the root and is pushed down the min side; the vacated slot is nulled
    // so that no reference is kept.
    backingArray[0] = backingArray[--size];
    backingArray[size] = null;  // prevent memory leak
    int idx = pushDownMin(0);
    // idx now points to something larger than its parent; now pull up on max levels starting from idx
    if (idx + 1 == size) {  // backingArray[idx+1] is out of bounds
      pullUpMax(idx);
    } else if ((idx + 1 < size) && lessAt(idx + 1, idx)) {  // idx+1 == size would be out of bounds
      assert (idx << 1) + 2 > size;
      Functions.swap(backingArray, idx + 1, idx);
      pullUpMax(idx + 1);
    }
    
    if (backingArray.length > minLength) {
      // Halves only when less than a third is used, for example 5 of 16. Right after a shrink the
      // array is still under two-thirds full, so a grow does not follow at once and the resizing
      // does not thrash.
      if (3 * size < backingArray.length) {  // amortized cost to contraction is O(1)
        backingArray = Arrays.copyOf(backingArray, backingArray.length >> 1);
      }
    }
    
    return first;
  }

  /**
   * Retrieve and remove the maximum element of the double-ended priority queue.
   * 
   * Reduce array capacity if more than two-thirds of the backing array is unused.  When the array is reduced, copy calls impose an amortized <i>O</i>(1) cost
   * for contraction.
   * 
   * @return the maximum element of the double-ended priority queue
   */
  public T pollLast() {
    if (size == 0) {
      return null;
    }
    // With one or two elements the maximum is the last slot, so no heap repair is needed.
    if (size <= 2) {
      T last = backingArray[--size];
      backingArray[size] = null;  // prevent memory leak
      return last;
    }

    T last = backingArray[1];
    backingArray[1] = backingArray[--size];
    backingArray[size] = null;  // prevent memory leak
    // The moved element sinks along the max side; the index it ends at is where any min-side
    // repair begins.
    int idx = pushDownMax(1);
    
    // idx now points to something smaller than its parent; now pull up on min levels starting from idx
    if ((idx & 1) == 0) {  // idx is on min level
      assert idx + 1 == size;  // invariant: idx+1 can be non-null only if the sibling backingArray[idx] is non-null
      pullUpMin(idx);
    } else if (lessAt(idx, idx - 1)) {  // idx-1 is the same leaf checked for a possible downswap
      assert (idx << 1) + 1 > size;
      Functions.swap(backingArray, idx, idx - 1);
      pullUpMin(idx - 1);
    }
    
    if (backingArray.length > minLength) {
      if (3 * size < backingArray.length) {  // amortized cost to contraction is O(1)
        backingArray = Arrays.copyOf(backingArray, backingArray.length >> 1);
      }
    }
    
    return last;
  }

  private Comparator<T> comparator;
  @SuppressWarnings("unchecked")
private static final Comparator naturalComparator = new NaturalComparator<>();

  private boolean less(T o1, T o2) {
    return comparator.compare(o1, o2) < 0;
  }

  private boolean lessAt(int i, int j) {
    return less(backingArray[i], backingArray[j]);
  }
  
  /**
   * Restores the heap order over the whole backing array, working from the last element back to the root.
   */
  private void heapify() {
    // Works from the back, so each subtree is already ordered when its root is processed. The from
    // bound keeps pull-ups out of the prefix below i, which is not heapified yet.
    for (int i = size - 1; i >= 0; --i) {
      if ((i & 1) == 0) {  // i is on min level
        int idx = pushDownMin(i);
        // idx now points to something larger than its parent; now pull up on max levels starting from idx
        if (idx + 1 == size) {  // backingArray[idx+1] is out of bounds
          pullUpMax(idx, i + 1);
        } else if ((idx + 1 < size) && lessAt(idx + 1, idx)) {  // idx+1 == size would be out of bounds
          Functions.swap(backingArray, idx + 1, idx);
          pullUpMin(idx, i);  // idx is on a min level, idx+1 on a max level
          pullUpMax(idx + 1, i + 1);
        }
      } else {  // i is on max level
        // Puts the pair in order first, so the max slot holds the larger of the pair before it is
        // pushed down.
        if ((i >= 1) && lessAt(i, i - 1)) {
          Functions.swap(backingArray, i, i - 1);
        }

        int idx = pushDownMax(i);
        // idx now points to something smaller than its parent; now pull up on min levels starting from idx
        if ((idx & 1) == 0) {  // idx is on min level
          assert i < idx && idx + 1 == size;  // invariant: idx+1 can be non-null only if the sibling backingArray[idx] is non-null
          pullUpMin(idx, i + 1);
        } else if ((i < idx) && lessAt(idx, idx - 1)) {  // idx-1 is the same leaf checked for a possible downswap
          Functions.swap(backingArray, idx, idx - 1);
          pullUpMax(idx, i);
          pullUpMin(idx - 1, i + 1);
        }
      }
    }
  }

  /**
   * Pull up on the max levels of the heap.  O(log n)
   * 
   * @param i the source of the pull-up
   * @return the final index
   */
  private int pullUpMax(int i) {  // precondition: at least one element exists
    T x = backingArray[i];
    // The parent pair of i starts at (i>>1)-1 rounded to an odd index; for example i = 9 gives j =
    // 3, and i = 3 gives j = 1. The loop stops at index 1, which holds the overall maximum.
    for (int j = (i >> 1) - 1 | 1; i > 1; j = (j >> 1) - 1 | 1) {  // pull up along the max elements of the ancestors
      T y = backingArray[j];
      if (less(y, x)) {
        backingArray[i] = y;
        i = j;
      } else {
        break;
      }
    }
    backingArray[i] = x;
    return i;
  }

  /**
   * Pull up on the min levels of the heap.  O(log n)
   * 
   * @param i the source of the pull-up
   * @return the final index
   */
  private int pullUpMin(int i) {  // precondition: at least one element exists
    T x = backingArray[i];
    // Same parent step as pullUpMax, rounded to an even index instead; for example i = 8 gives j =
    // 2, and i = 2 gives j = 0.
    for (int j = (i >> 1) - 1 & ~1; i > 0; j = (j >> 1) - 1 & ~1) {  // pull up along the min elements of the ancestors
      T y = backingArray[j];
      if (less(x, y)) {
        backingArray[i] = y;
        i = j;
      } else {
        break;
      }
    }
    backingArray[i] = x;
    return i;
  }

  /**
   * Pull up on the max levels of the heap, not above a given index.  O(log n)
   * 
   * @param i the source of the pull-up
   * @param from the lowest index the pull-up may reach
   * @return the final index
   */
  private int pullUpMax(int i, int from) {  // precondition: at least one element exists
    T x = backingArray[i];
    for (int j = (i >> 1) - 1 | 1; i > from; j = (j >> 1) - 1 | 1) {  // pull up along the max elements of the ancestors
      T y = backingArray[j];
      // A j below from lies in the part that is not yet heapified, so the climb stops there.
      if (j >= from && less(y, x)) {
        backingArray[i] = y;
        i = j;
      } else {
        break;
      }
    }
    backingArray[i] = x;
    return i;
  }

  /**
   * Pull up on the min levels of the heap, not above a given index.  O(log n)
   * 
   * @param i the source of the pull-up
   * @param from the lowest index the pull-up may reach
   * @return the final index
   */
  private int pullUpMin(int i, int from) {  // precondition: at least one element exists
    T x = backingArray[i];
    for (int j = (i >> 1) - 1 & ~1; i > from; j = (j >> 1) - 1 & ~1) {  // pull up along the min elements of the ancestors
      T y = backingArray[j];
      if (j >= from && less(x, y)) {
        backingArray[i] = y;
        i = j;
      } else {
        break;
      }
    }
    backingArray[i] = x;
    return i;
  }

  /**
   * Push down on max levels of the heap.  O(log n)
   * 
   * @param i the root of the push-down
   * @return the final index of the push-down, from which pull-up on the min level should begin
   */
  private int pushDownMax(int i) {  // precondition: size is a positive number
    T x = backingArray[i];
    // The children pairs of i start at 2i+1. When a child's odd max slot is past the end, the even
    // slot of that pair (size - 1) is used in its place.
    for (int j; size >= (j = (i << 1) + 1); i = j) {  // push down on max levels
      T y;  // max element of the left child pair
      if (j == size) {
        j = size - 1;
        y = backingArray[j];
      } else {
        y = backingArray[j];
        int j2 = j + 2;
        if (j2 <= size) {
          if (j2 == size) {
            j2 = size - 1;
          }
          T y2 = backingArray[j2];
          // The larger of the two child-pair maxima is chosen as the one to promote.
          if (less(y, y2)) {
            j = j2;
            y = y2;
          }
        }
      }
      if (less(x, y)) {
        backingArray[i] = y;
      } else {
        break;
      }
    }
    backingArray[i] = x;
    return i;
  }

  /**
   * Push down on min levels of the heap.  O(log n)
   * 
   * @param i the root of the push-down
   * @return the final index of the push-down, from which pull-up on the max level should begin
   */
  private int pushDownMin(int i) {  // precondition: an element exists
    T x = backingArray[i];
    // Child min slots are 2i+2 and 2i+4; the loop runs only while the first one exists.
    for (int j; size > (j = (i << 1) + 2); i = j) {  // push down on min levels
      T y = backingArray[j];  // min element of the left child pair
      int j2 = j + 2;
      if (j2 < size) {
        T y2 = backingArray[j2];
        if (less(y2, y)) {
          j = j2;
          y = y2;
        }
      }
      if (less(y, x)) {
        backingArray[i] = y;
      } else {
        break;
      }
    }
    backingArray[i] = x;
    return i;
  }

  public class Iter implements Iterator<T>, Cloneable {
    private int cursor;
    
    public Iter() {
      cursor = 0;
    }

    private Iter(int cursor) {
      this.cursor = cursor;
    }
    
    @Override
    public Iter clone() {
      return new Iter(cursor);
    }

    @Override
    public boolean hasNext() {
      // Iteration follows array order, not sorted order, and it reads the live size, so changes
      // made while iterating show up.
      return cursor < size;
    }

    @Override
    public T next() {
      return backingArray[cursor++];
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
