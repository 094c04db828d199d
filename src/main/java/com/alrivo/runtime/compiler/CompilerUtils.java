package com.alrivo.runtime.compiler;

import java.lang.reflect.Array;

public class CompilerUtils {

	public static Class<?> toArrayType(Class<?> componentType) {
		return Array.newInstance(componentType, 0).getClass();
	}
}
