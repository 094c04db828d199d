/*
 * Marker annotation for methods, with no elements; it is retained at runtime so reflection can
 * read it.
 */
package com.alrivo.runtime.segmentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Enterprise {

}
