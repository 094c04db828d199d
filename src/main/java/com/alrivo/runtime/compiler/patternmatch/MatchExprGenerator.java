package com.alrivo.runtime.compiler.patternmatch;

import com.alrivo.runtime.compiler.exprs.Predicate;
import com.alrivo.runtime.compiler.select.DataSet;

/**
 * Interface for use by passes on the completed MatchExpr tree
 * to generate their output.   

 */
public interface MatchExprGenerator { 
    /**
     * Each emit call is tied to the pattern node given by nodeId.
     */
    public void emitCondition(int nodeId, Predicate condition);
    public void emitVariable(int nodeId, Predicate condition, DataSet parms);
    /**
     * interval is the timer duration for the node.
     */
    public void emitCreateTimer(int nodeId, long interval);
    /**
     * timerId names a timer created earlier.
     */
    public void emitStopTimer(int nodeId, int timerId);
    public void emitWaitTimer(int nodeId, int timerId);
}
