package com.alrivo.classloading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class loader of code that the cluster adds while it runs: the classes of user-defined
 * function jars, held in memory per namespace and jar so that the jar file itself need not stay.
 */
public class WALoader extends ClassLoader {

	private static final Logger logger = LogManager.getLogger(WALoader.class);

	/**
	 * What a LOAD or UNLOAD statement loads.
	 */
	public enum JarType {
		UDF, OPENPROCESSOR
	}

	static {
		registerAsParallelCapable();
	}

	private static volatile WALoader instance;

	/**
	 * Class name to byte code of the classes of the loaded jars.
	 */
	private final Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
	/**
	 * "namespace.jarName" to the classes that jar brought.
	 */
	private final Map<String, List<String>> jars = new LinkedHashMap<String, List<String>>();

	private WALoader(ClassLoader parent) {
		super(parent);
	}

	public static WALoader get() {
		if (instance == null) {
			synchronized (WALoader.class) {
				if (instance == null) {
					instance = new WALoader(WALoader.class.getClassLoader());
				}
			}
		}
		return instance;
	}

	/**
	 * Reads the classes of the jar at pathToJar and makes them loadable. A jar of that name already
	 * loaded in the namespace, or a class that another loaded jar already holds, is refused with an
	 * IllegalArgumentException.
	 */
	public void addJar(String ns, String pathToJar, String name) throws IOException {
		String key = ns + "." + name;
		Map<String, byte[]> read = new LinkedHashMap<String, byte[]>();
		try (JarFile jarFile = new JarFile(pathToJar)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				if (entry.isDirectory() || !entryName.endsWith(".class") || entryName.endsWith("module-info.class")) {
					continue;
				}
				String className = entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.');
				try (InputStream in = jarFile.getInputStream(entry)) {
					read.put(className, readAll(in));
				}
			}
		}
		synchronized (classes) {
			if (jars.containsKey(key)) {
				throw new IllegalArgumentException("Jar " + name + " is already loaded in namespace " + ns);
			}
			for (String className : read.keySet()) {
				if (classes.containsKey(className)) {
					throw new IllegalArgumentException("Class " + className + " of jar " + name
							+ " is already loaded from another jar");
				}
			}
			classes.putAll(read);
			jars.put(key, new ArrayList<String>(read.keySet()));
		}
		logger.info("Loaded jar {} into namespace {} ({} classes)", name, ns, read.size());
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] code;
		synchronized (classes) {
			code = classes.get(name);
		}
		if (code == null) {
			throw new ClassNotFoundException(name);
		}
		return defineClass(name, code, 0, code.length);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
