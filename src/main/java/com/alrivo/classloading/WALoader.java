package com.alrivo.classloading;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.LoaderClassPath;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class loader of code that the cluster adds while it runs: the classes of user-defined
 * function jars, held in memory per namespace and jar so that the jar file itself need not stay,
 * and the classes generated for types, key factories and stream expressions, held in bundles (one
 * per namespace, kind and name) and built with each bundle's Javassist pool. Its parent is the
 * TaldadexClassLoader that holds the modules (adapter and open processor jars), so that what it
 * loads, and the components that load through it, see the modules' classes.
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
		// Class loading locks per class name instead of on the whole loader, so threads loading
		// different classes do not block each other.
		registerAsParallelCapable();
	}

	/**
	 * Volatile is needed for the double-checked locking in get(); without it, another thread could
	 * see a loader that is not fully constructed.
	 */
	private static volatile WALoader instance;

	/**
	 * Class name to byte code of the classes of the loaded jars.
	 */
	private final Map<String, byte[]> classes = new LinkedHashMap<String, byte[]>();
	/**
	 * "namespace.jarName" to the classes that jar brought.
	 */
	private final Map<String, List<String>> jars = new LinkedHashMap<String, List<String>>();
	/**
	 * Class name to the loader of the jar that brought it; each jar has its own, so that unloading
	 * the jar lets its classes go.
	 */
	private final Map<String, JarLoader> jarLoaders = new LinkedHashMap<String, JarLoader>();

	/**
	 * Bundle uri to bundle, and class name to the definition of a bundle class; both guarded by
	 * bundles.
	 */
	private final Map<String, BundleDefinition> bundles = new LinkedHashMap<String, BundleDefinition>();
	private final Map<String, ClassDefinition> bundleClasses = new LinkedHashMap<String, ClassDefinition>();

	private final Map<String, ReentrantLock> bundleLocks = new ConcurrentHashMap<String, ReentrantLock>();
	private final Map<String, ReentrantLock> classLocks = new ConcurrentHashMap<String, ReentrantLock>();

	private final URLStreamHandler classHandler = new URLStreamHandler() {
		@Override
		protected URLConnection openConnection(URL u) {
			return new URLConnection(u) {
				@Override
				public void connect() {
				}

				@Override
				public InputStream getInputStream() throws IOException {
					// The URL "waclass:/a.b.C" has the path "/a.b.C"; dropping the leading slash
					// gives the class name.
					String className = getURL().getPath().substring(1);
					// The byte code is looked up when the stream is opened, not when the URL is
					// made. A class removed in between gives an IOException.
					byte[] code = getClassBytes(className);
					if (code == null) {
						throw new IOException("No class " + className);
					}
					return new ByteArrayInputStream(code);
				}
			};
		}
	};

	private WALoader(ClassLoader parent) {
		super(parent);
	}

	public static WALoader get() {
		if (instance == null) {
			synchronized (WALoader.class) {
				if (instance == null) {
					ClassLoader system = ClassLoader.getSystemClassLoader();
					instance = new WALoader(system instanceof TaldadexClassLoader ? system
							: new TaldadexClassLoader(WALoader.class.getClassLoader()));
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
		// The whole jar is read before any lock is taken. File I/O stays outside the lock, and a
		// jar that fails to read registers nothing.
		Map<String, byte[]> read = new LinkedHashMap<String, byte[]>();
		try (JarFile jarFile = new JarFile(pathToJar)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();
				// Directories, non-class resources and module descriptors, including versioned
				// ones under META-INF, are skipped.
				if (entry.isDirectory() || !entryName.endsWith(".class") || entryName.endsWith("module-info.class")) {
					continue;
				}
				// For example, "com/x/Foo.class" becomes "com.x.Foo".
				String className = entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.');
				try (InputStream in = jarFile.getInputStream(entry)) {
					read.put(className, readAll(in));
				}
			}
		}
		// Every check runs before the first put, so a refused jar leaves all three maps unchanged.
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
			// One loader serves all classes of the jar, so they are defined together and see each
			// other.
			JarLoader loader = new JarLoader(read);
			for (String className : read.keySet()) {
				jarLoaders.put(className, loader);
			}
		}
		logger.info("Loaded jar {} into namespace {} ({} classes)", name, ns, read.size());
	}

	/**
	 * Unloads the jar of that name from the namespace: its classes can no longer be loaded, and the
	 * jar may be loaded again. False when no such jar is loaded.
	 */
	public boolean removeJar(String ns, String name) {
		List<String> names;
		synchronized (classes) {
			names = jars.remove(ns + "." + name);
			if (names == null) {
				return false;
			}
			for (String className : names) {
				classes.remove(className);
				jarLoaders.remove(className);
			}
		}
		// The classes lock is released before bundles is taken. addBundleClass takes classes
		// inside bundles, so taking them the other way round could deadlock.
		synchronized (bundles) {
			for (String className : names) {
				// A pool may have cached the jar's version of the class through LoaderClassPath.
				forget(className);
			}
		}
		logger.info("Unloaded jar {} from namespace {}", name, ns);
		return true;
	}

	public String getBundleUri(String nsName, BundleDefinition.Type type, String name) {
		return BundleDefinition.getUri(nsName, type, name);
	}

	public boolean isExistingBundle(String bundleUri) {
		synchronized (bundles) {
			return bundles.containsKey(bundleUri);
		}
	}

	/**
	 * Adds an empty bundle; a bundle of that uri already present is refused with an
	 * IllegalStateException.
	 */
	public String addBundleDefinition(String nsName, BundleDefinition.Type type, String name) {
		String uri = getBundleUri(nsName, type, name);
		synchronized (bundles) {
			if (bundles.containsKey(uri)) {
				throw new IllegalStateException("Bundle " + uri + " already exists");
			}
			// Each bundle gets its own pool, so removing one bundle leaves the other pools
			// untouched.
			bundles.put(uri, new BundleDefinition(nsName, type, name, newPool()));
		}
		logger.debug("Added bundle {}", uri);
		return uri;
	}

	public String createIfNotExistsBundleDefinition(String nsName, BundleDefinition.Type type, String name) {
		String uri = getBundleUri(nsName, type, name);
		synchronized (bundles) {
			if (!bundles.containsKey(uri)) {
				bundles.put(uri, new BundleDefinition(nsName, type, name, newPool()));
				logger.debug("Added bundle {}", uri);
			}
		}
		return uri;
	}

	/**
	 * Removes the bundle with all its classes; classes already loaded stay with those who hold them.
	 */
	public void removeBundle(String nsName, BundleDefinition.Type type, String name) {
		String uri = getBundleUri(nsName, type, name);
		synchronized (bundles) {
			BundleDefinition bundle = bundles.remove(uri);
			if (bundle == null) {
				return;
			}
			for (String className : bundle.getClassNames()) {
				bundleClasses.remove(className);
				forget(className);
			}
		}
		logger.debug("Removed bundle {}", uri);
	}

	/**
	 * The Javassist pool of the bundle. It finds the classes of the server and those this loader
	 * holds.
	 */
	public ClassPool getBundlePool(String bundleUri) {
		return bundle(bundleUri).getPool();
	}

	public ClassDefinition getClassDefinition(String className) {
		synchronized (bundles) {
			return bundleClasses.get(className);
		}
	}

	/**
	 * Adds the byte code of a class to the bundle. A class of that name in another bundle or in a
	 * loaded jar is refused with an IllegalArgumentException; one in this bundle is replaced when
	 * replace is set and refused with an IllegalStateException otherwise.
	 */
	public void addBundleClass(String bundleUri, String className, byte[] byteCode, boolean replace) {
		synchronized (bundles) {
			BundleDefinition bundle = bundle(bundleUri);
			ClassDefinition existing = bundleClasses.get(className);
			if (existing != null && !existing.getBundleUri().equals(bundleUri)) {
				throw new IllegalArgumentException("Class " + className + " belongs to bundle " + existing.getBundleUri());
			}
			if (existing != null && !replace) {
				throw new IllegalStateException("Class " + className + " already exists in bundle " + bundleUri);
			}
			// Lock order is bundles, then classes. Never take bundles while holding classes.
			synchronized (classes) {
				if (classes.containsKey(className)) {
					throw new IllegalArgumentException("Class " + className + " is already loaded from a jar");
				}
			}
			bundleClasses.put(className, new ClassDefinition(bundleUri, className, byteCode));
			// When replacing, the name is already in the bundle's list; adding it again would list
			// it twice.
			if (existing == null) {
				bundle.getClassNames().add(className);
			}
			// The pools drop any cached version, so the next lookup reads the new byte code.
			forget(className);
		}
		logger.debug("Added class {} to bundle {}", className, bundleUri);
	}

	public void removeClass(String bundleUri, String className) {
		synchronized (bundles) {
			ClassDefinition existing = bundleClasses.get(className);
			if (existing == null || !existing.getBundleUri().equals(bundleUri)) {
				return;
			}
			bundleClasses.remove(className);
			BundleDefinition bundle = bundles.get(bundleUri);
			if (bundle != null) {
				bundle.getClassNames().remove(className);
			}
			forget(className);
		}
		logger.debug("Removed class {} from bundle {}", className, bundleUri);
	}

	public void lockBundle(String bundleUri) {
		// The lock of a uri is created on first use and stays in the map. It is reentrant, so each
		// lock needs a matching unlock.
		bundleLocks.computeIfAbsent(bundleUri, k -> new ReentrantLock()).lock();
	}

	public void unlockBundle(String bundleUri) {
		unlock(bundleLocks.get(bundleUri));
	}

	/**
	 * Serializes the making of one class (or of the type of that name) across threads.
	 */
	public void lockClass(String className) {
		classLocks.computeIfAbsent(className, k -> new ReentrantLock()).lock();
	}

	public void unlockClass(String className) {
		unlock(classLocks.get(className));
	}

	private static void unlock(ReentrantLock lock) {
		// An unlock with no lock by this thread, or for a name never locked, does nothing instead
		// of throwing IllegalMonitorStateException.
		if (lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	private BundleDefinition bundle(String bundleUri) {
		synchronized (bundles) {
			BundleDefinition bundle = bundles.get(bundleUri);
			if (bundle == null) {
				throw new IllegalArgumentException("Bundle " + bundleUri + " does not exist");
			}
			return bundle;
		}
	}

	private ClassPool newPool() {
		BundlePool pool = new BundlePool();
		// This loader is appended first, so the pool searches the classes of bundles and jars
		// before the system path.
		pool.appendClassPath(new LoaderClassPath(this));
		pool.appendSystemPath();
		return pool;
	}

	/**
	 * Drops what the pools remember of a class whose byte code changed.
	 */
	private void forget(String className) {
		// Callers must hold the bundles lock, since this walks bundles.values().
		for (BundleDefinition bundle : bundles.values()) {
			((BundlePool) bundle.getPool()).forget(className);
		}
	}

	private byte[] getClassBytes(String className) {
		synchronized (bundles) {
			// Bundle classes are looked up before jar classes.
			ClassDefinition def = bundleClasses.get(className);
			if (def != null) {
				return def.code();
			}
		}
		synchronized (classes) {
			return classes.get(className);
		}
	}

	/**
	 * Bundle classes come from their definitions, so that a class added again after its removal is
	 * the new one; everything else is loaded as usual.
	 */
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		ClassDefinition def = getClassDefinition(name);
		if (def != null) {
			return def.getDefinedClass(this);
		}
		JarLoader jar;
		synchronized (classes) {
			jar = jarLoaders.get(name);
		}
		// A jar class is defined by its jar's loader, so the returned Class belongs to that
		// JarLoader, not to WALoader.
		if (jar != null) {
			return jar.loadClass(name, resolve);
		}
		return super.loadClass(name, resolve);
	}

	/** Defines the classes of one jar; the others come from WALoader. */
	private final class JarLoader extends ClassLoader {

		private final Map<String, byte[]> code;

		JarLoader(Map<String, byte[]> code) {
			super(WALoader.this);
			this.code = code;
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			byte[] bytes = code.get(name);
			// Names outside this jar go to WALoader, which lets jar classes reach bundle classes,
			// other jars and the modules.
			if (bytes == null) {
				return super.loadClass(name, resolve);
			}
			// The check and the define run under the same per-name lock. Two threads cannot both
			// define the class, which would throw LinkageError.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				return c != null ? c : defineClass(name, bytes, 0, bytes.length);
			}
		}
	}

	@Override
	protected URL findResource(String name) {
		// Only .class resources are served, which is what the Javassist LoaderClassPath asks for.
		if (!name.endsWith(".class")) {
			return null;
		}
		String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
		if (getClassBytes(className) == null) {
			return null;
		}
		try {
			// The handler is passed in explicitly, so the "waclass" protocol needs no global
			// registration.
			return new URL(null, "waclass:/" + className, classHandler);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static class BundlePool extends ClassPool {

		BundlePool() {
			super();
		}

		void forget(String className) {
			// Drops the cached CtClass, so the next get reads the class again from the class path.
			removeCached(className);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		// With a non-empty buffer, read returns -1 at end of stream and otherwise at least one
		// byte, so "> 0" ends only at end of stream.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
