package com.alrivo.analytics.utilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class Functions {
	
	/**
	 * @param x
	 * @param y
	 * @param maxULPs
	 * @return true if x and y are within maxULPs units of least precision of each other
	 */
    public static boolean equals(double x, double y, int maxULPs) {
		// Raw IEEE bits are compared as integers, so adjacent doubles differ by 1.
		long xLong = Double.doubleToLongBits(x);
		long yLong = Double.doubleToLongBits(y);

		// Make xLong and yLong lexicographically ordered as a sign-magnitude integer
		if (xLong < 0)
			xLong = 0x8000000000000000L - xLong;
		if (yLong < 0)
			yLong = 0x8000000000000000L - yLong;
		return abs(xLong - yLong) <= maxULPs;
	}
    
    /**
     * Performs a branch free absolute value operation on a long
     * @param a
     * @return |a|
     */
    public static long abs(long a) {

        long m = a >>> 63; // m = 1 if a is negative
        // ~m + 1 is -m, which is a mask of all ones when a is negative. XOR with that mask plus 1
        // gives two's-complement negation, and Long.MIN_VALUE stays negative.
        return (a ^(~m + 1)) + m;
    }

    /**
     * @param A
     * @param B
     * @return |A - B| / max(|A|, |B|)
     */
    public static double relativeDifference(double A, double B) {
        double absA = Math.abs(A);
        double absB = Math.abs(B);
        double maxM = Math.max(absA, absB);
        // If both inputs are zero, the difference is defined as 0 to avoid 0/0.
        if (maxM == 0.0)
            return 0.0;
        else
            return Math.abs(A - B) / maxM;
    }

    /**
     * Rounds up to a power of two by smearing the highest set bit downward.
     * @param n a positive integer not exceeding the largest power of 2 that can be represented by an int
     * @return the smallest power of two that is not less than n
     */
    public static int nextPowerOfTwo(int n) {
        // n is decremented first, so exact powers map to themselves: 8 gives 7, which gives 8. An
        // input of 0 returns 1.
        if (n-- == 0)
            return 1;
        n |= (n >> 1);
        n |= (n >> 2);
        n |= (n >> 4);
        n |= (n >> 8);
        n |= (n >> 16);
        // Inputs above 2^30 overflow to a negative result.
        return n + 1;
    }

    /**
     * the largest k such that 2^k <= number
     * @param number
     * @return the binary logarithm of number, rounded down
     */
    public static int binaryLog(int number) {
        int answer = 0;
        // This is a binary search on the top bit; for example 40 gives 4 + 1 = 5. Inputs of 0 and
        // 1 both give 0.
        if ((number & 0xFFFF0000) != 0) {
            number >>>= 16;
            answer = 16;
        }
        if (number >= 0x100) {
            number >>>= 8;
            answer += 8;
        }
        if (number >= 0x10) {
            number >>>= 4;
            answer += 4;
        }
        if (number >= 0x4) {
            number >>>= 2;
            answer += 2;
        }
        return answer + (number >>> 1);
    }

    /**
     * @param <T>
     * @param list
     * @see Collections
     * @return true if list is sorted
     */
    public static <T extends Comparable<T>> boolean isSorted(List<T> list) {
        if (list.size() <= 1)
            return true;
        T current = list.get(0);
        // The first element is compared with itself, which is harmless and spares a special case.
        for (T t : list) {
            if (t.compareTo(current) < 0)
                return false;
            current = t;
        }
        return true;
    }

    /**
     * @param list
     * @see Collections
     * @return true if list is sorted according to comp
     */
    public static <T> boolean isSorted(List<T> list, Comparator<T> comp) {
        if (list.size() <= 1)
            return true;
        T current = list.get(0);
        for (T t : list) {
            if (comp.compare(t, current) < 0)
                return false;
            current = t;
        }
        return true;
    }

    /**
     * Swaps two elements of an array.
     * @param a array
     * @param ind1
     * @param ind2
     */
    public static <T> void swap(T[] a, int ind1, int ind2) {
        T temporary = a[ind1];
        a[ind1] = a[ind2];
        a[ind2] = temporary;
    }
    
    public static void swap(double[] a, int ind1, int ind2) {
        double temporary = a[ind1];
        a[ind1] = a[ind2];
        a[ind2] = temporary;
    }

    /**
     * Swap-delete the first matching element; the removal itself is O(1).
     * @param elem
     * @param list
     * @return whether the list was modified
     */
    public static <T> boolean swapRemove(T elem, ArrayList<T> list) {
    	int size = list.size();
    	if (size < 1)
    		return false;
        int ind = size - 1;
        // Checks the last element first, so it is removed without moving anything.
        if (list.get(ind).equals(elem)) {
            list.remove(ind);
            return true;
        }
        for (ind = 0; ind < size - 1; ++ind) {
            if (list.get(ind).equals(elem)) {
                // list.remove(size - 1) runs before set, so the removed tail element fills the
                // hole and the list shrinks by one.
                list.set(ind, list.remove(size - 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Swap-remove from a given location; achieves O(1).
     * @param index
     * @param list
     */
    public static <T> void swapRemove(int index, ArrayList<T> list) {
    	assert index >= 0 && index < list.size();
        if (index == list.size() - 1)
            list.remove(list.size() - 1);
        else
            list.set(index, list.remove(list.size() - 1));
    }

    /**
     * Repair a binary min-heap by pushing the root element down.
     * @param list
     * @return the new root
     */
    public static <T extends Comparable<? super T>> T siftDown(List<T> list) {
        int size = list.size(), leftChild;
        T replacement;
        for (int current = 0; (leftChild = (current << 1) + 1) < size;) {
            int rightChild = leftChild + 1;
            T left = list.get(leftChild), current_ = list.get(current);
            // With two children, this looks at the smaller one, the right child, when the left is
            // larger; it swaps only if the parent is larger still.
            if (rightChild < size && left.compareTo(replacement = list.get(rightChild)) > 0) {
                if (current_.compareTo(replacement) > 0) {  // right child exists and the left child is the larger child
                    list.set(current, replacement);  // current_ := right_child
                    list.set(current = rightChild, current_);  // right_child := current_
                } else
                    break;
            } else if (current_.compareTo(left) > 0) {  // no right child or it is not smaller than the left child
                list.set(current, replacement = left);  // then current_ := left_child
                list.set(current = leftChild, current_);  // then left_child := current_
            } else
                break;
        }
        return list.get(0);
    }

    /**
     * A string beginning with braces, given delimiters and ending with braces.
     * 
     * @param leftBrace
     * @param rightBrace
     * @param delimiter
     * @param list
     * @return the elements of list between the braces, separated by delimiter
     */
    public static <T> String listToString(String leftBrace, String rightBrace, String delimiter, Collection<T> list) {
        StringBuilder stringBuilder = new StringBuilder(leftBrace);
        // size is one less than the count, so the last element is added without a trailing
        // delimiter. An empty collection gives -1, and only the braces are output.
        int size = list.size() - 1;
        Iterator<T> iterator = list.iterator();
        for (int ind = 0; ind < size; ++ind) {
            stringBuilder.append(String.valueOf(iterator.next())).append(delimiter);
        }
        if (size >= 0) {
            stringBuilder.append(String.valueOf(iterator.next()));
        }
        return stringBuilder.append(rightBrace).toString();
    }

    /**
     * Solve the transpose upper triangular system TranU * b' = b.
     * @param U upper triangular matrix
     * @param b destination; U's column major indexing applied to vector b in <i>&Theta;</i>(<i>n</i><sup>2</sup>) time
     * @param dimen the square dimension of U
     */
    public static void solveTranU(double[] U, double[] b, int dimen) {
    	int ind, ind0, ind1, ind2;
    	double sum;
    	for (ind = 0; ind < dimen; ++ind) {
    		ind1 = 0;
    		// U is column major, so U[ind + k*dimen] walks row k of column ind, which is column
    		// ind of U transposed; this is forward substitution.
    		ind2 = ind0 = ind;
    		sum = b[ind0];
    		while (ind1 < ind0) {
    			sum -= U[ind2] * b[ind1];
    			ind1++;
    			ind2 += dimen;
    		}
    		// ind2 has reached the diagonal U[ind][ind]; a zero diagonal yields an infinity or
    		// NaN.
    		b[ind0] = sum / U[ind2];
    	}
    }

    /**
     * Solve the transpose upper triangular system TranU * B' = B destructively as RHS matrix B' converges to solution X in <i>&Theta;</i>(<i>n</i><sup>2</sup>p)
     * column major time.
     * @param U upper triangular matrix
     * @param b destination; U's column major indexing applied to vector b in <i>&Theta;</i>(<i>n</i><sup>2</sup>p) time
     * @param dimen the square dimension of U
     * @param p the right hand side free column dimension
     */
    public static void solveTranU(double[] U, double[] b, int dimen, int p) {
    	int ind0, ind1, ind2, 
    	offset, offsetB = 0;
    	double sum;
    	while (offsetB < p) {
    		offset = offsetB;
    		ind0 = 0;
    		while (ind0 < dimen) {
    			ind1 = offsetB;
    			ind2 = ind0;
    			sum = b[offset];
    			while (ind1 < offset) {
    				sum -= U[ind2] * b[ind1];
    				// b is row major with p columns, so stepping by p moves down one column of the
    				// right-hand side.
    				ind1 += p;
    				ind2 += dimen;
    			}
    			b[offset] = sum / U[ind2];
    			++ind0;
    			offset += p;
    		}
    		++offsetB;
    	}
    }
    
    /**
     * Solve the transpose upper triangular system TranU * B' = B destructively as RHS matrix B' converges to solution X in <i>&Theta;</i>(<i>n</i><sup>2</sup>p)
     * row major time.
     * @param U upper triangular matrix
     * @param b destination; U's column major indexing applied to vector b in <i>&Theta;</i>(<i>n</i><sup>2</sup>p) time
     * @param dimen the square dimension of U
     * @param rhsFreeDimen the right hand side free column dimension; an offset for each of dimen contiguous indices 
     */
    public static void solveTranUTranRHS(double[] U, double[] b, int dimen, int rhsFreeDimen) {
    	int n2 = dimen * rhsFreeDimen;
    	int ind, ind1, ind2, destOffset, offsetU;
    	double sum;
    	// Each block of dimen contiguous entries is an independent right-hand side, solved in
    	// place.
    	for (ind = 0; ind < n2; ind += dimen) {  // invariant: ind is a multiple of dimen
    		offsetU = destOffset = 0;
    		while (destOffset < dimen) {
    			ind1 = ind;
    			ind2 = destOffset;
    			sum = b[ind + destOffset];
    			while (ind1 < ind + destOffset) {
    				sum -= U[ind2] * b[ind1++];
    				ind2 += dimen;
    			}
    			b[ind + destOffset] = sum / U[offsetU + destOffset];
    			++destOffset;
    			offsetU += dimen;
    		}
    	}
    }

    public static double upperTriangularQuadraticForm(double[] U, double[] b, int dimen) {
    	int ind0, ind = 0, 
    	ind1, ind2;
    	double answer = 0., sum;
    	for (ind0 = 0; ind0 < dimen; ++ind0) {
    		ind2 = ind;
    		sum = 0.;
    		for (ind1 = ind0; ind1 < dimen; ++ind1) {
    			sum += U[ind2] * b[ind1];
    			++ind2;
    		}
    		answer += sum * sum;
    		// U is packed upper-triangular by rows: row ind0 holds dimen - ind0 entries starting
    		// after the previous row. This step moves to the diagonal of the next row.
    		ind = ind2 + 1 + ind0;
    	}
    	return answer;
    }
}
