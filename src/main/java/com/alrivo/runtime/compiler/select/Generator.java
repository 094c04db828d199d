/*
 * Abstract base for objects that build a CQExecutionPlan and may throw any exception.
 */
package com.alrivo.runtime.compiler.select;

import com.alrivo.runtime.meta.CQExecutionPlan;

public abstract class Generator {

	public abstract CQExecutionPlan generate() throws Exception;

}
