package com.alrivo.runtime.compiler.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation class that marks that this methods of this custom function allows params to support wildcard 
 * (*) instead of an expression. Generation for this function, is still handled by default generator (unless 
 * the methods CustomFunction.translator returns a non null value) 

 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME) 
public @interface AcceptWildcard {

}
