/*
 * Chooses which Oracle CDC metadata records apply when resuming from a restart point. filter
 * groups the records by table name and keeps, for each table, the record with the highest
 * dictionary begin offset below restartPoint. filter2 runs the same selection over the whole set
 * and returns a single record. Every input element must be an OracleCDCMetadataExtension, or the
 * cast throws.
 */
package com.alrivo.runtime.meta.cdc.filters;

import com.alrivo.analytics.utilities.MultiMap;
import com.alrivo.runtime.meta.cdc.CDCMetadataExtension;
import com.alrivo.runtime.meta.cdc.OracleCDCMetadataExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class OracleCDCMetadataFilter extends CDCMetadataFilter {

	/**
	 * Offsets strictly below this value qualify. It must be non-null whenever any record has a
	 * begin or end offset, because the comparisons unbox it.
	 */
	Long restartPoint;
	String parentComponent;

	public OracleCDCMetadataFilter(Long restartPoint) {
		this.restartPoint = restartPoint;
	}

	public OracleCDCMetadataFilter(Long restartPoint, String parentComponent) {
		this.restartPoint = restartPoint;
		this.parentComponent = parentComponent;

	}

	public String getParentComponent() {
		return parentComponent;
	}

	public Long getRestartPoint() {
		return restartPoint;
	}

	public Set<? extends CDCMetadataExtension> filter2(Set<CDCMetadataExtension> target) {
		// The LinkedHashSet keeps the target's iteration order, and that order decides the
		// fallback: when no record qualifies, the first one iterated is returned.
		Set<OracleCDCMetadataExtension> result = new LinkedHashSet<OracleCDCMetadataExtension>();
		for (CDCMetadataExtension e : target) {
			result.add((OracleCDCMetadataExtension) e);
		}

		HashMap<String, OracleCDCMetadataExtension> dict = new HashMap<>();

		OracleCDCMetadataExtension markedElementForBeg = null;
		OracleCDCMetadataExtension markedElementForEnd = null;

		for (OracleCDCMetadataExtension element : result) {

			Long beg = element.getDictBeginOffset();
			Long end = element.getDictEndOffset();
			if (markedElementForBeg == null) {
				markedElementForBeg = element;
			}
			if (markedElementForEnd == null) {
				markedElementForEnd = element;
			}
			if (beg != null && beg < restartPoint) {
				// Replaces the current pick when it has no begin offset, does not qualify, or has a
				// lower begin offset.
				Long best = markedElementForBeg.getDictBeginOffset();
				if (best == null || best >= restartPoint || beg > best) {
					markedElementForBeg = element;
				}
			}

			// The end pick starts at the first record and moves only when its own end offset is
			// non-null and lower. So it never moves if the first record's end is null, or at or
			// above restartPoint.
			if (end != null && end < restartPoint) {
				if (markedElementForEnd.getDictEndOffset() != null && end > markedElementForEnd.getDictEndOffset()) {
					markedElementForEnd = element;
				}
			}
		}
		OracleCDCMetadataExtension endResult = null;
		// Both branches return the begin pick, since the two picks are the same object in the
		// first branch; the end pick only decides whether the warning is logged. An empty target
		// leaves both picks null, which gives a set holding one null.
		if (markedElementForBeg == markedElementForEnd) {
			logger.warn("Same item so either one is OK");
			endResult = markedElementForEnd;
		} else {
			endResult = markedElementForBeg;
		}
		return Collections.singleton(endResult);

	}

	public Set<? extends CDCMetadataExtension> filter(Set<CDCMetadataExtension> target) {
		MultiMap<String, OracleCDCMetadataExtension> result = new MultiMap<String, OracleCDCMetadataExtension>();
		for (CDCMetadataExtension e : target) {
			result.add(e.getTableName(), (OracleCDCMetadataExtension) e);
		}

		HashMap<String, OracleCDCMetadataExtension> dict = new HashMap<>();

		for (Map.Entry<String, ArrayList<OracleCDCMetadataExtension>> entry : result.entrySet()) {

			OracleCDCMetadataExtension markedElementForBeg = null;
			OracleCDCMetadataExtension markedElementForEnd = null;

			// Example with restartPoint 500 and begin offsets 100, 300 and 600 in that order: 100
			// becomes the pick, 300 replaces it as higher, and 600 is skipped, so the table maps
			// to the record beginning at 300.
			for (OracleCDCMetadataExtension element : entry.getValue()) {
				Long beg = element.getDictBeginOffset();
				Long end = element.getDictEndOffset();
				if (markedElementForBeg == null) {
					markedElementForBeg = element;
				}
				if (markedElementForEnd == null) {
					markedElementForEnd = element;
				}
				if (beg != null && beg < restartPoint) {
					// A current pick with a null or non-qualifying offset is replaced by a
					// qualifying entry.
					Long best = markedElementForBeg.getDictBeginOffset();
					if (best == null || best.longValue() >= restartPoint.longValue()
							|| beg.longValue() > best.longValue()) {
						markedElementForBeg = element;
					}
				}

				if (end != null && end < restartPoint) {
					if (markedElementForEnd.getDictEndOffset() != null
							&& end.longValue() > markedElementForEnd.getDictEndOffset().longValue()) {
						markedElementForEnd = element;
					}
				}
			}
			OracleCDCMetadataExtension endResult = null;
			if (markedElementForBeg == markedElementForEnd) {
				logger.warn("Same item so either one is OK");
				endResult = markedElementForEnd;
			} else {
				endResult = markedElementForBeg;
			}
			// One record is kept per table name, so an empty target gives an empty set.
			dict.put(entry.getKey(), endResult);

		}

		return new HashSet<OracleCDCMetadataExtension>(dict.values());

	}

}
