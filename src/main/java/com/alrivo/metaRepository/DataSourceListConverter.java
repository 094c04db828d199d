/*
 * Reuses the generic Java default converter for CQExecutionPlan data source values and adds
 * nothing of its own.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.converters.JavaDefaultConverter;
import com.alrivo.runtime.meta.CQExecutionPlan;

public class DataSourceListConverter extends JavaDefaultConverter<CQExecutionPlan.DataSource> {
}
