/*
 * Boxes a primitive or passes an object through as an Object, with the overload picked at compile
 * time, and builds source text that wraps an expression in such a call.
 */
package com.alrivo.runtime.utils;

public class FieldToObject {

    public static Object convert(Object obj) {
        return obj;
    }	
    public static Object convert(final boolean obj) {
        return	obj;
    }	
    public static Object convert(final byte obj) {
        return	obj;
    }	
    public static Object convert(final char obj) {
        return	obj;
    }	
    public static Object convert(final short obj) {
        return	obj;
    }	
    public static Object convert(final long obj) {
        return	obj;
    }	
    public static Object convert(final int obj) {
        return	obj;
    }	
    public static Object convert(final float obj) {
        return	obj;
    }	
    public static Object convert(final double obj) {
        return	obj;
    }
    /**
     * Returns Java source text, e.g. arg "x.y" gives
     * "com.alrivo.runtime.utils.FieldToObject.convert(x.y)"; the overload is chosen by the
     * argument's static type when that text is compiled.
     */
    public static String genConvert(final String arg) {
        return  FieldToObject.class.getName() + ".convert(" + arg + ")";
    }
}
