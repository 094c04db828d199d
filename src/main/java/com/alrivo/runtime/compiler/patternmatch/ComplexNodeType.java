package com.alrivo.runtime.compiler.patternmatch;

/**
 * Enumerates possible node types in a PatternNode 
 */
public enum ComplexNodeType {
    /**
     * Kinds of composite node in a match pattern.
     */
    ALTERNATION, COMBINATION, SEQUENCE
}
