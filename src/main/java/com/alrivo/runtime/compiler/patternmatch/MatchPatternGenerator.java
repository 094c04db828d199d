package com.alrivo.runtime.compiler.patternmatch;

import java.util.List;

/**
 * Interface for use by passes on the validated PatternNode tree to generate their output 

 */
public interface MatchPatternGenerator {
    /**
     * Each method emits output for the node passed as start.
     */
    public void emitAnchor(ValidatedPatternNode start, int anchor);
    public void emitVariable(ValidatedPatternNode start, PatternVariable variable);
    /**
     * depends is the node that the repeated elements are built on.
     */
    public void emitRepetition(ValidatedPatternNode start, ValidatedPatternNode depends, PatternRepetition elements);
    public void emitAlternation(ValidatedPatternNode start, List<ValidatedPatternNode> groups);
    public void emitSequence(ValidatedPatternNode start, List<ValidatedPatternNode> elements);
}
