package com.alrivo.runtime.compiler.patternmatch;

/**
 * Stands in for the query engine's pattern matcher, which this build does not hold: a variable of a MATCH_PATTERN,
 * the type that the pattern generators name.
 */
public class PatternVariable {
}
