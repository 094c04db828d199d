package com.alrivo.runtime.memsize;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation to exclude fields / classes from calculating sizeof(object) by mem-size utility
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface MemSizeExclude {

}
