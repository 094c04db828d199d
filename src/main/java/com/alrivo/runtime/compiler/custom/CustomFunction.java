package com.alrivo.runtime.compiler.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to annotate methods of custom functions with the class responsible
 * for handling params/generation 
 * of the code.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME) 
public @interface CustomFunction {
    /**
     * Class that handles validation and code generation for the annotated method's calls, given as
     * a Class object.
     */
    java.lang.Class<?> translator();

}
