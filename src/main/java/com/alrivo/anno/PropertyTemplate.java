/*
 * Runtime-visible class annotation declaring an adapter: its name, kind and properties, with input
 * and output types that default to NotSet, as RowSource's outputType of Item shows.
 */
package com.alrivo.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropertyTemplate {
	String name();

	AdapterType type();

	PropertyTemplateProperty[] properties();

	Class<?> inputType() default NotSet.class;

	Class<?> outputType() default NotSet.class;

	boolean requiresParser() default false;

	boolean requiresFormatter() default false;

	String version() default "0.0.0";

	boolean isParallelizable() default false;

	AlertTemplate[] alertTemplates() default {};
}
