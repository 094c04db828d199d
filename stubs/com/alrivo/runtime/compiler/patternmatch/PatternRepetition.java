package com.alrivo.runtime.compiler.patternmatch;

/**
 * Stands in for the query engine's pattern matcher, which this build does not hold: the repetition bounds of a MATCH_PATTERN element,
 * the type that the pattern generators name.
 */
public class PatternRepetition {
}
