package com.alrivo.classloading;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Loads one module, the jars of one directory, apart from the other modules, so that modules
 * bringing different versions of the same library do not meet.
 */
public class ModuleClassLoader extends URLClassLoader {

	static {
		// Lets the loader lock per class name instead of on the whole loader, so threads loading
		// different classes do not wait on each other.
		registerAsParallelCapable();
	}

	public ModuleClassLoader(File moduleDir, ClassLoader parent) throws IOException {
		super(jarsOf(moduleDir), parent);
	}

	private static URL[] jarsOf(File moduleDir) throws IOException {
		// Only jars directly in the directory. Null means it is no directory or cannot be read.
		File[] jars = moduleDir.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			throw new IOException("No module jars in " + moduleDir.getAbsolutePath());
		}
		// listFiles gives no fixed order. Sorting keeps the search order the same every run, so a
		// class found in two jars comes from the first by name.
		Arrays.sort(jars);
		URL[] urls = new URL[jars.length];
		for (int i = 0; i < jars.length; i++) {
			urls[i] = jars[i].toURI().toURL();
		}
		return urls;
	}
}
