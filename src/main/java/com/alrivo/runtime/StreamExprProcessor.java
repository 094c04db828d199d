/*
 * Holds the current stream event set through setRow and returns its data as dataset 0, the only
 * input, to expression evaluation; subclasses supply the router predicate results.
 */
package com.alrivo.runtime;

import com.alrivo.runtime.containers.WAEvent;

import java.io.Serializable;

public abstract class StreamExprProcessor extends ExprEvalLibrary implements Serializable {
    public abstract Object[] processRouterPredicates();
    private WAEvent waRow;

    public void setRow(WAEvent ev) {
        waRow = ev;
    }


    @Override
    public Object getRowData(int ds) {
        assert (ds == 0);    // single input stream

        Object result = waRow.data;

        if (result != null)
            return result;

        // setRow must be called first; an event whose data is null fails here.
        throw new RuntimeException(
                "StreamExprProcessor: null data in dataset <" + ds + ">");
    }
}
