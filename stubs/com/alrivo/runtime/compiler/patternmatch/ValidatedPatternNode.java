package com.alrivo.runtime.compiler.patternmatch;

/**
 * Stands in for the query engine's pattern matcher, which this build does not hold: a node of a validated MATCH_PATTERN tree,
 * the type that the pattern generators name.
 */
public class ValidatedPatternNode {
}
