/*
 * Chooses index positions of representative points from a window of ordered values, keeping
 * per-interval extremes and the points around the largest deltas. deltaArr is read in step with
 * the window: delta i becomes window indices i and i+1, so it needs at least windowdata.size() - 1
 * entries. returnSampleIdx picks between a selectivity mode and a hard output cap. Both modes
 * split the data into fixed intervals, rank each interval's deltas with a descending argSort, and
 * take extremes from argMax and argMin.
 */
package com.alrivo.runtime.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class Sampler {

	/**
	 * A non-negative s selects by fraction and takes precedence over maxLimit; a negative s uses
	 * maxLimit, and when both are negative the result is null.
	 */
	public static <T extends Comparable<T>> List<Integer> returnSampleIdx(List<T> windowdata, List<T> deltaArr, double s, int maxLimit){
		if (s >= 0)
			return returnSampleIdxWithSelectivity(windowdata, deltaArr, s);
		else if (maxLimit>= 0)
			return returnSampleIdxWithMaxLimit(windowdata, deltaArr, maxLimit);
		return null;
	}
	
	
	/**
	 * The result is unordered and may hold duplicates: delta picks come first, then one max and
	 * one min per interval; an empty window yields an empty list.
	 */
	public static <T extends Comparable<T>> List<Integer> returnSampleIdxWithSelectivity(List<T> windowdata, List<T> deltaArr, double p) {

		int TOP_DELTA = 5, MIN_INTERVAL = 100;
		List<Integer> selectedIdx = new ArrayList<Integer>();
		int inputSize = windowdata.size();
		// The interval is floor(1/p) times 10, with a minimum of 100: p = 0.01 gives 1000, while p
		// = 0.5 gives 20 and is raised to 100.
		int interval = ((int) (1.0 / p)) * TOP_DELTA * 2;
		interval = Math.max(MIN_INTERVAL, interval);
		int idx = 0, deltaSize = inputSize - 1;
		List<Integer> selectedDeltaIdx = new ArrayList<Integer>();
		while (idx < deltaSize) {
			int end = Math.min(idx + interval, deltaSize);
			int sub_size = deltaArr.subList(idx, end).size();
			// Each chunk keeps half its fraction of deltas, since every picked delta adds two
			// points; a chunk of 100 deltas with p = 0.1 picks round(5) = 5 deltas, or 10 indices.
			int selected_size = (int) Math.round(sub_size * p / 2);
			List<Integer> sortIdx = argSort(deltaArr.subList(idx, end), false);
			for (int i = 0; i <  selected_size; i++){
				int id = (int) sortIdx.get(i) + idx;
				selectedDeltaIdx.add(id);
			} 		
			idx += interval;
		}
		for (int i: selectedDeltaIdx){
			selectedIdx.add(i);
			selectedIdx.add(i + 1);
		}
		idx = 0;
		// Extremes are taken over the full window length, so the last point also falls into a
		// chunk.
		while (idx < inputSize) {
			int end = Math.min(idx + interval, inputSize);
			selectedIdx.add((int) (argMax(windowdata.subList(idx, end)) + idx));
			selectedIdx.add((int) (argMin(windowdata.subList(idx, end)) + idx));
			idx += interval;
		}
		return selectedIdx;
	}		
	
	/**
	 * Output never exceeds maxLimit entries; each interval contributes up to TOP_K + 2 = 10
	 * distinct indices.
	 */
	public static <T extends Comparable<T>> List<Integer> returnSampleIdxWithMaxLimit(List<T> windowdata, List<T> deltaArr, int maxLimit) {

		int TOP_K = 8;
		int inputSize = windowdata.size();
		// The interval is sized so that the number of intervals times 10 roughly equals maxLimit;
		// 1000 points with maxLimit 100 give ceil(10000 / 100) = 100.
		int interval = (int) Math.ceil(inputSize*(TOP_K+2)*1.0/maxLimit);
		List<Integer> selectedIdx = new ArrayList<Integer>();
		int idx = 0, end = 0;
		int deltaSize = inputSize - 1;
		Integer lastIdx = -1; 
		while (idx < deltaSize) {
			HashSet<Integer> selectedIntervalIdx = new HashSet<Integer> ();
			end = Math.min(idx + interval, deltaSize);
			// Given the max and min value.
			selectedIntervalIdx.add((int) (argMax(windowdata.subList(idx, end+1)) + idx));
			selectedIntervalIdx.add((int) (argMin(windowdata.subList(idx, end+1)) + idx));
			
			List<Integer> sortIdx = argSort(deltaArr.subList(idx, end), false);
			// Adds both endpoints of each of the largest deltas until the set holds 10 indices or
			// the deltas run out.
			for (int i = 0; (selectedIntervalIdx.size() < TOP_K + 2) && (i != sortIdx.size()); i++){
				int id = (int) sortIdx.get(i) + idx;
				selectedIntervalIdx.add(id);
				selectedIntervalIdx.add(id + 1);
				// At the cap, the previous interval's largest index is dropped, which can only be
				// present here as the shared boundary point; if the set is still over the cap, the
				// just-added id+1 is removed.
				if (selectedIntervalIdx.size() >= TOP_K + 2){
					selectedIntervalIdx.remove(lastIdx);
				}
				if (selectedIntervalIdx.size() > TOP_K + 2){
					selectedIntervalIdx.remove(id+1);
				}
			} 		
			// Remembered for the next interval's boundary check.
			lastIdx = Collections.max(selectedIntervalIdx);
			idx += interval;
			for (Integer e : selectedIntervalIdx) {
				// HashSet iteration order, not index order, decides which entries survive the
				// global cap.
				if (selectedIdx.size() < maxLimit) selectedIdx.add(e);
			}
		}
		return selectedIdx;
	}			
	
	/**
	 * Returns the index of the first largest element; the list must be non-empty because get(0)
	 * fails otherwise.
	 */
	public static <T extends Comparable<T>> int argMax (List<T> arr){
	       int maxArg = 0;
	       T maxVal = arr.get(0);
	       for (int i=0; i< arr.size(); i++) {
	           if ((arr.get(i)).compareTo(maxVal) > 0) {
	               maxVal = arr.get(i);
	               maxArg = i;
	           }
	       }
	       return maxArg;		
	}
	
	public static <T extends Comparable<T>> int argMin (List<T> arr){
	       int minArg = 0;
	       T minVal = arr.get(0);
	       for (int i=0; i< arr.size(); i++) {
	           if ((arr.get(i)).compareTo(minVal) < 0) {
	               minVal = arr.get(i);
	               minArg = i;
	           }
	       }
	       return minArg;		
	}

	/**
	 * Returns positions of in sorted by their values, ascending unless false is passed;
	 * Collections.sort is stable, so equal values keep their original index order, and passing
	 * more than one flag throws.
	 */
	public static <T extends Comparable<T>> List<Integer> argSort (final List<T> in, Boolean ... ascending)
	{
		ArrayList<Integer> index =  new ArrayList<Integer>();
		boolean isAscending = true;
		if (ascending.length > 1)
			throw new IllegalArgumentException("Wrong Arguments Length for argSort! ");
    	else if (ascending.length > 0){
    		isAscending = ascending[0].booleanValue();
    	}
    	for (int i=0; i<in.size(); i++)
    	    index.add(i);
    	if (isAscending)
    		Collections.sort(index, new Comparator<Integer>() {
    				@Override
    				public int compare(final Integer idx1, final Integer idx2) {
    					return in.get(idx1).compareTo(in.get(idx2));}
    		});
    	else
    		Collections.sort(index, new Comparator<Integer>() {
    				@Override
    				public int compare(final Integer idx1, final Integer idx2) {
    					return - in.get(idx1).compareTo(in.get(idx2));}
    		});
    	return index;
	}	
	
}
