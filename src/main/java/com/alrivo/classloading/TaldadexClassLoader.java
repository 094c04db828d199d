package com.alrivo.classloading;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.runtime.NodeStartUp;

/**
 * The server's context class loader. It loads the modules (adapter and processor jars) found in
 * the platform home's modules directory and the open processor jars users load; the services a
 * module declares under META-INF/services are the classes it offers.
 */
public class TaldadexClassLoader extends URLClassLoader {

	/**
	 * Made on first use: as the system class loader (bin/server.sh) this class is built before
	 * logging may ask for the system class loader.
	 */
	private static final class Logging {
		/**
		 * Logging must not start before the class loader is built.
		 */
		private static final Logger logger = LogManager.getLogger(TaldadexClassLoader.class);
	}

	private static final String SERVICES = "META-INF/services/";

	static {
		registerAsParallelCapable();
	}

	/**
	 * Keyed by canonical jar path, in the order modules were added. Guarded by synchronizing on
	 * the map itself.
	 */
	private final Map<String, List<Class<?>>> servicesByModule = new LinkedHashMap<String, List<Class<?>>>();

	public TaldadexClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	/**
	 * Adds every jar of the modules directory that is not loaded yet. A home without a modules
	 * directory has no modules.
	 */
	public void scanModulePath() throws IOException {
		File modulePath = new File(NodeStartUp.getPlatformHome(), "modules");
		if (!modulePath.exists()) {
			return;
		}
		File[] jars = modulePath.listFiles((dir, name) -> name.endsWith(".jar"));
		// Null for a path that exists means it is not a directory or cannot be read.
		if (jars == null) {
			throw new IOException("Cannot list the module path " + modulePath.getAbsolutePath());
		}
		// Sorted so modules are added, and their classes searched, in the same order every run.
		Arrays.sort(jars);
		for (File jar : jars) {
			addModule(jar);
		}
	}

	public Set<Class<?>> getAllServicesOfModules() {
		Set<Class<?>> result = new LinkedHashSet<Class<?>>();
		// Copied under the lock so callers iterate without holding it. The set drops a class named
		// by two modules and keeps module order.
		synchronized (servicesByModule) {
			for (List<Class<?>> services : servicesByModule.values()) {
				result.addAll(services);
			}
		}
		return result;
	}

	/**
	 * Adds the open processor jar at the path as a module and returns the name of the processor
	 * class it declares as its service.
	 */
	public String addProcessComponentModule(String pathToJar) throws IOException {
		File jar = new File(pathToJar);
		List<Class<?>> services = addModule(jar);
		// Also thrown when service names are listed but none can be loaded. A jar added before
		// returns the services it got then.
		if (services.isEmpty()) {
			throw new IOException(pathToJar + " declares no processor class under " + SERVICES);
		}
		// Only the first service counts, in the order its jar's service lines were read.
		return services.get(0).getName();
	}

	private List<Class<?>> addModule(File jar) throws IOException {
		// The canonical path makes the same jar, reached by another path, a single module.
		String key = jar.getCanonicalPath();
		synchronized (servicesByModule) {
			List<Class<?>> known = servicesByModule.get(key);
			if (known != null) {
				return known;
			}
			// Names are read before addURL, so a jar that cannot be read throws without joining
			// the class path.
			List<String> names = readServiceNames(jar);
			addURL(jar.toURI().toURL());
			List<Class<?>> services = new ArrayList<Class<?>>();
			for (String name : names) {
				try {
					// loadClass asks the parent first, so a class of the same name on the parent's
					// path wins over this jar's.
					services.add(loadClass(name));
				} catch (ClassNotFoundException | LinkageError e) {
					Logging.logger.warn("Module {} names service {} that cannot be loaded: {}", jar, name, e.toString());
				}
			}
			servicesByModule.put(key, services);
			Logging.logger.info("Loaded module {} with {} service(s)", jar, services.size());
			return services;
		}
	}

	private static List<String> readServiceNames(File jar) throws IOException {
		Set<String> names = new LinkedHashSet<String>();
		try (JarFile jarFile = new JarFile(jar)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				// Every file under META-INF/services is read, whatever interface it names.
				if (entry.isDirectory() || !entry.getName().startsWith(SERVICES)) {
					continue;
				}
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(jarFile.getInputStream(entry), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Text after '#' is a comment, and lines are trimmed. For example,
						// "com.x.P # main" gives "com.x.P", and blank lines give nothing.
						int hash = line.indexOf('#');
						String name = (hash >= 0 ? line.substring(0, hash) : line).trim();
						if (!name.isEmpty()) {
							names.add(name);
						}
					}
				}
			}
		}
		return new ArrayList<String>(names);
	}
}
