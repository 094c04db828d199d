package com.alrivo.classloading;

import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;

/**
 * A bundle: the classes generated for one object (namespace, kind and name), with the Javassist
 * pool they are built in. The uri names the bundle in the WALoader.
 */
public class BundleDefinition {

	/**
	 * What the classes of a bundle are generated for.
	 */
	public enum Type {
		type, keyFactory, streamExprProcessor
	}

	private final String nsName;
	private final Type type;
	private final String name;
	private final String uri;
	private final List<String> classNames = new ArrayList<String>();
	private final ClassPool pool;

	BundleDefinition(String nsName, Type type, String name, ClassPool pool) {
		this.nsName = nsName;
		this.type = type;
		this.name = name;
		this.uri = getUri(nsName, type, name);
		this.pool = pool;
	}

	/**
	 * For example, namespace "ns1", type keyFactory and name "Order" give "ns1:keyFactory:Order".
	 */
	static String getUri(String nsName, Type type, String name) {
		return nsName + ":" + type.name() + ":" + name;
	}

	String getNsName() {
		return nsName;
	}

	Type getType() {
		return type;
	}

	String getName() {
		return name;
	}

	String getUri() {
		return uri;
	}

	/**
	 * The list itself, not a copy. Callers add the bundle's class names to it.
	 */
	List<String> getClassNames() {
		return classNames;
	}

	ClassPool getPool() {
		return pool;
	}
}
