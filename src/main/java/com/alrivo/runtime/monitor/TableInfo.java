/*
 * JSON object that also acts as a metric, though aggregating and rendering both return null and
 * compareTo treats every pair as equal.
 */
package com.alrivo.runtime.monitor;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class TableInfo extends JSONObject implements MetricInfo {



    @Override
    public MetricInfo aggregateMetric(final MetricInfo metricInfo) {
        return null;
    }

    @Override
    public String getRenderedMetric() {
        return null;
    }

    @Override
    public int compareTo(@NotNull final Object o) {
        return 0;
    }
}
