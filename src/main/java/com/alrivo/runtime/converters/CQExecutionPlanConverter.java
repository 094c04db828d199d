/*
 * Specializes the Java-serialization column converter for CQExecutionPlan values.
 */
package com.alrivo.runtime.converters;

import com.alrivo.runtime.meta.CQExecutionPlan;

public class CQExecutionPlanConverter extends JavaDefaultConverter<CQExecutionPlan>
{
	public static final long serialVersionUID = 2740988897548956781L;
	
}
