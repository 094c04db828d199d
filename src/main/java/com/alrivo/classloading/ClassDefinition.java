package com.alrivo.classloading;

/**
 * One class of a bundle: its byte code and, once loaded, the class defined from it. Each
 * definition gets a class loader of its own under the WALoader, so that a class removed from its
 * bundle and added again with other byte code is defined anew.
 */
public class ClassDefinition {

	private final String bundleUri;
	private final String className;
	private final byte[] byteCode;
	private Class<?> definedClass;

	ClassDefinition(String bundleUri, String className, byte[] byteCode) {
		this.bundleUri = bundleUri;
		this.className = className;
		// Copied in, and out by getByteCode, so the bytes cannot change after the class may have
		// been defined.
		this.byteCode = byteCode.clone();
	}

	String getBundleUri() {
		return bundleUri;
	}

	public byte[] getByteCode() {
		return byteCode.clone();
	}

	/**
	 * No copy. Callers must not change the array.
	 */
	byte[] code() {
		return byteCode;
	}

	/**
	 * Synchronized, so the class is defined once per definition. A second defineClass of one name
	 * in one loader throws LinkageError.
	 */
	synchronized Class<?> getDefinedClass(WALoader parent) {
		if (definedClass == null) {
			definedClass = new DefinitionLoader(parent).define();
		}
		return definedClass;
	}

	private class DefinitionLoader extends ClassLoader {

		DefinitionLoader(WALoader parent) {
			super(parent);
		}

		Class<?> define() {
			return defineClass(className, byteCode, 0, byteCode.length);
		}

		/**
		 * The class's own name is answered from this loader before the parent is asked. References
		 * the class makes to itself then resolve to this definition, not to another class of that
		 * name.
		 */
		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (name.equals(className)) {
				synchronized (getClassLoadingLock(name)) {
					Class<?> c = findLoadedClass(name);
					if (c != null) {
						return c;
					}
				}
			}
			return super.loadClass(name, resolve);
		}
	}
}
