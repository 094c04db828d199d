package com.alrivo.runtime.compiler;

import java.util.ArrayList;
import java.util.List;

public class AST {

	public static <T> List<T> NewList(T first) {
		List<T> list = new ArrayList<>();
		list.add(first);
		return list;
	}
}
