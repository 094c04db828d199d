/*
 * One property of a PropertyTemplate: its name, type, whether it is required and its default
 * written as a string; usable only nested.
 */
package com.alrivo.anno;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PropertyTemplateProperty {
	String name();

	Class<?> type();

	boolean required();

	String defaultValue();

	String label() default "";

	String description() default "";

	Class<?> uiconfig() default NotSet.class;

	String visibility() default "";

	String group() default "";

	int viewWeight() default 0;
}
