/*
 * One alert as a metric, a comparator and a value, with optional delivery settings; usable only
 * nested, as PropertyTemplate's alertTemplates.
 */
package com.alrivo.anno;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface AlertTemplate {
	String name();

	String metric();

	String comparator();

	String value();

	String medium() default "";

	String address() default "";

	String message() default "";

	String snoozeSec() default "";

	String enabled() default "true";
}
