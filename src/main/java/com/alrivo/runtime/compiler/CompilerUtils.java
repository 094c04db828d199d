package com.alrivo.runtime.compiler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javassist.bytecode.ClassFile;

import com.alrivo.classloading.WALoader;

public class CompilerUtils {

	public static Class<?> toArrayType(Class<?> componentType) {
		// An array of length 0 is made only to get its class, e.g. String gives String[] and int
		// gives int[].
		return Array.newInstance(componentType, 0).getClass();
	}

	/**
	 * Defines the class apart, in a loader of its own under the given one (which resolves the
	 * classes it refers to), and links it, so that the JVM verifies it. Returns null when the
	 * byte code verifies, else what is wrong with it.
	 */
	public static String verifyBytecode(byte[] byteCode, WALoader loader) {
		String className;
		try {
			// Only the class name is read here; defineClass needs it to match the name inside the
			// bytes.
			className = new ClassFile(new DataInputStream(new ByteArrayInputStream(byteCode))).getName();
		} catch (IOException | RuntimeException e) {
			return "Not a class file: " + e;
		}
		try {
			// A new loader each call, because one loader cannot define the same class name twice.
			new VerifyLoader(loader).verify(className, byteCode);
			return null;
		} catch (LinkageError e) {
			return className + ": " + e;
		}
	}

	/**
	 * Parent-first, except that classes this loader has already defined are returned first.
	 */
	private static class VerifyLoader extends ClassLoader {

		VerifyLoader(ClassLoader parent) {
			super(parent);
		}

		void verify(String className, byte[] byteCode) {
			// Reflecting on the members makes the JVM link the class, and so verify it;
			// defineClass alone does not.
			Class<?> c = defineClass(className, byteCode, 0, byteCode.length);
			c.getDeclaredMethods();
			c.getDeclaredFields();
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Checked before delegating, so the class under test resolves to itself and not to a
			// copy of the same name in the parent.
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c != null) {
					return c;
				}
			}
			return super.loadClass(name, resolve);
		}
	}
}
