/*
 * Table-write metric backed by a Jackson array. Aggregating two instances joins their arrays into
 * a new instance, and rendering pretty-prints the array as JSON.
 */
package com.alrivo.runtime.monitor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alrivo.event.ObjectMapperFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableWriteInfo implements MetricInfo {

    protected static Logger logger = LogManager.getLogger(TableWriteInfo.class);

    private final ArrayNode arrayNode;

    public TableWriteInfo(final ArrayNode arrayNode) {
        this.arrayNode = arrayNode;
    }

    @Override
    public MetricInfo aggregateMetric(MetricInfo metricInfo) {
        // The cast throws ClassCastException unless the other metric is a TableWriteInfo; neither
        // input array is modified because results go into a fresh array.
        final TableWriteInfo tableWriteInfo = (TableWriteInfo) metricInfo;
        final ArrayNode aggregatedMetric = ObjectMapperFactory.getInstance().createArrayNode();

        // This instance's elements come first, then the other's, with duplicates kept, so [a]
        // aggregated with [a,b] yields [a,a,b].
        aggregatedMetric.addAll(arrayNode);
        aggregatedMetric.addAll(tableWriteInfo.arrayNode);

        return new TableWriteInfo(aggregatedMetric);
    }

    @Override
    public String getRenderedMetric() {
        try {
            return ObjectMapperFactory.getInstance().writerWithDefaultPrettyPrinter().writeValueAsString(arrayNode);
        } catch (JsonProcessingException exception) {
            logger.error("There was an error while formatting the Table Write Info Mon Metric", exception);
            // Falls back to compact JSON so a formatting error still yields text instead of an
            // exception.
            return arrayNode.toString();
        }
    }

    @Override
    public String toString() {
        return getRenderedMetric();
    }

    /**
     * Every instance compares as equal to any object, so ordering among these metrics carries no
     * meaning.
     */
    @Override
    public int compareTo(Object o) {
        return 0;
    }

}
