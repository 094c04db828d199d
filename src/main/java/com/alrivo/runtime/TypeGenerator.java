package com.alrivo.runtime;

import com.alrivo.classloading.BundleDefinition;
import com.alrivo.classloading.ClassDefinition;
import com.alrivo.classloading.WALoader;
import com.alrivo.runtime.compiler.CompilerUtils;
import com.alrivo.runtime.compiler.TypeName;
import com.alrivo.runtime.meta.MetaInfo;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.Modifier;
import javassist.NotFoundException;

import javax.lang.model.SourceVersion;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Names of generated types, and the Java class of a type: a public, serializable class named by
 * the type's className, with a public field per field of the type and a public no-argument
 * constructor, kept in the type's bundle of the WALoader.
 */
public class TypeGenerator
{
	private final static Logger logger = LogManager.getLogger(TypeGenerator.class);

	private static final Set<String> PRIMITIVES = new HashSet<String>(Arrays.asList("int", "long", "double", "float",
			"boolean", "short", "byte", "char"));

	/**
	 * Type keys being resolved on this thread. classOf can recurse back here for the field types,
	 * so a key met twice means a type that contains itself, directly or through others.
	 */
	private static final ThreadLocal<Set<String>> inProgress = ThreadLocal.withInitial(HashSet::new);

	/**
	 * The name with each character that cannot stand in a Java identifier replaced by '_', and
	 * prefixed by '_' when it would start with a character that cannot start one or is a Java
	 * keyword; "order-id" gives "order_id", "1st" gives "_1st".
	 */
	public static String getValidJavaIdentifierName(String name)
	{
		// Null and empty give "_", so the result always has a first character to check.
		if (name == null || name.isEmpty())
			return "_";
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			sb.append(Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c) ? c : '_');
		}
		// The check runs on the built name, so "class" gives "_class" while "-x" gives "_x" and
		// gets no further prefix.
		if (!Character.isJavaIdentifierStart(sb.charAt(0)) || SourceVersion.isKeyword(sb))
			sb.insert(0, '_');
		return sb.toString();
	}

	/**
	 * The name of the type that a source makes for one of its tables: "ns.Source_Table", the table
	 * name made a valid identifier, so that a schema-qualified table such as "HR.EMP" gives
	 * "ns.Source_HR_EMP".
	 */
	public static String getTypeName(String nsName, String sourceName, String tableName)
	{
		return nsName + "." + sourceName + "_" + getValidJavaIdentifierName(tableName);
	}

	/**
	 * The class of each field of the type, by field name, as classOf gives it for the stored field
	 * type; a field whose type is another type named without namespace is of the type's namespace.
	 */
	public static Map<String, Class<?>> getFieldClasses(MetaInfo.Type type, Function<TypeName, Class<?>> classOf)
	{
		String key = type.getNsName() + "." + type.getName();
		if (!inProgress.get().add(key))
			throw new IllegalStateException("Type " + key + " contains itself");
		try
		{
			Map<String, Class<?>> classes = new LinkedHashMap<String, Class<?>>();
			for (Map.Entry<String, String> field : type.fields.entrySet())
			{
				String name = field.getValue();
				int dims = 0;
				// Each trailing "[]" counts one dimension: "sales.Order[][]" gives "sales.Order"
				// and 2.
				while (name.endsWith("[]"))
				{
					name = name.substring(0, name.length() - 2);
					dims++;
				}
				// A stored name without a dot that is not primitive names a type, so "Order" in
				// namespace "sales" becomes "sales.Order". java.lang names are stored already
				// qualified.
				if (name.indexOf('.') < 0 && !PRIMITIVES.contains(name))
					name = type.getNsName() + "." + name;
				classes.put(field.getKey(), classOf.apply(new TypeName(name, dims)));
			}
			return classes;
		}
		finally
		{
			// Removed in finally, so a failed resolution does not leave the type marked for later
			// calls on this thread.
			inProgress.get().remove(key);
		}
	}

	/**
	 * Generates the class of the type into its bundle and returns it loaded. A class of the same
	 * byte code already in the bundle stays as it is; other byte code replaces it.
	 */
	public static Class<?> generateTypeClass(MetaInfo.Type type, Map<String, Class<?>> fieldClasses)
	{
		WALoader wal = WALoader.get();
		String className = type.className;
		String bundleUri = wal.createIfNotExistsBundleDefinition(type.getNsName(), BundleDefinition.Type.type, type.getName());
		// The class lock is held from build to load, so two generations of one class cannot
		// interleave.
		wal.lockClass(className);
		try
		{
			ClassPool pool = wal.getBundlePool(bundleUri);
			byte[] byteCode;
			// The bundle's pool is shared, so building in it is serialized on the pool.
			synchronized (pool)
			{
				CtClass klass = pool.makeClass(className);
				try
				{
					klass.setModifiers(Modifier.PUBLIC);
					klass.addInterface(pool.get(Serializable.class.getName()));
					for (Map.Entry<String, Class<?>> field : fieldClasses.entrySet())
					{
						CtField f = new CtField(pool.get(field.getValue().getTypeName()), field.getKey(), klass);
						f.setModifiers(Modifier.PUBLIC);
						klass.addField(f);
					}
					klass.addConstructor(CtNewConstructor.defaultConstructor(klass));
					byteCode = klass.toBytecode();
				}
				finally
				{
					// toBytecode freezes the CtClass. Detaching it drops it from the pool, so the
					// next makeClass of this name builds a fresh one.
					klass.detach();
				}
			}
			// Checked before anything is added to the bundle, so invalid byte code never replaces
			// a class.
			String report = CompilerUtils.verifyBytecode(byteCode, wal);
			if (report != null)
				throw new IllegalStateException("Internal error: invalid bytecode for type " + type.getFullName() + "\n" + report);

			ClassDefinition existing = wal.getClassDefinition(className);
			// Fields come in map order, so the same fields in the same order give the same bytes
			// and the loaded class is kept.
			if (existing == null || !Arrays.equals(existing.getByteCode(), byteCode))
			{
				wal.addBundleClass(bundleUri, className, byteCode, true);
				logger.info("Generated class {} of type {}", className, type.getFullName());
			}
			return wal.loadClass(className);
		}
		catch (CannotCompileException | NotFoundException | IOException | ClassNotFoundException e)
		{
			throw new IllegalStateException("Cannot generate the class of type " + type.getFullName(), e);
		}
		finally
		{
			wal.unlockClass(className);
		}
	}
}
