package com.alrivo.runtime.compiler.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class that keeps the state of an aggregate function, created per aggregate and
 * driven through its incAggValue and decAggValue methods.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AggHandlerDesc {
	/**
	 * Kept at run time, so the handler class can be read from the method by reflection.
	 */
	Class<?> handler();
}
