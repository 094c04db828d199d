/*
 * Generates and loads, at runtime, subclasses of KeyFactory whose makeKey turns an event object
 * into a RecordKey built from an Object array. The key values come either from partition
 * expressions compiled through ExprGenerator or from named fields read directly off a known event
 * class. Both generators write Java source as text, compile it into a Javassist class in the
 * bundle's ClassPool, optionally print that source to a trace stream, and return verified
 * bytecode. loadKeyFactory registers the bytecode under a class name derived from the namespace
 * and name, then instantiates it. createKeyFactory chains generation and loading, and
 * removeKeyFactory drops the bundle while holding its lock.
 */
package com.alrivo.runtime;

import com.alrivo.classloading.BundleDefinition;
import com.alrivo.classloading.ClassDefinition;
import com.alrivo.classloading.WALoader;
import com.alrivo.runtime.compiler.CompilerUtils;
import com.alrivo.runtime.compiler.ObjectName;
import com.alrivo.runtime.compiler.exprs.ValueExpr;
import com.alrivo.runtime.compiler.select.ExprGenerator;
import com.alrivo.runtime.compiler.select.SourceExprCompiler;
import com.alrivo.runtime.compiler.select.Var;
import com.alrivo.runtime.utils.Factory;
import com.alrivo.runtime.utils.FieldToObject;
import com.alrivo.runtime.utils.NamePolicy;
import com.alrivo.utility.Utility;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyFactoryUtils
{
	private final static Logger logger = LogManager.getLogger(KeyFactoryUtils.class);

	/**
	 * Compiles one method into cc and appends the same text to src, so the traced listing matches
	 * what was compiled; a compile error becomes a RuntimeException carrying the offending source.
	 */
	private static void makeMethod(String code, CtClass cc, StringBuilder src)
	{
		try
		{
			CtMethod m = CtNewMethod.make(code,cc);
			cc.addMethod(m);
			src.append("\n").append(code).append("\n");
		}
		catch(CannotCompileException e)
		{
			throw new RuntimeException("error in generated Java code\n"+code,e);
		}
	}

	/**
	 * Sets cc's static initializer body, which must be a braced block, as genKeyFactory builds it.
	 */
	private static void makeStaticInit(String code, CtClass cc,
			StringBuilder src)
	{
		try
		{
			CtConstructor c = cc.makeClassInitializer();
			c.setBody(code);
			src.append("\nstatic \n").append(code);
		}
		catch(CannotCompileException e)
		{
			throw new RuntimeException("error in generated Java code\n"+code,e);
		}
	}

	/**
	 * Returns null when there are no expressions, which makes loadKeyFactory return null too; each
	 * expression is validated against the stream and replaced in place, so the caller's list is
	 * modified.
	 */
	public static  byte[] genKeyFactory(final com.alrivo.runtime.compiler.Compiler compiler, ObjectName objectName, 
			List<ValueExpr> partitionExprs, TraceOptions traceOpts) throws Exception
	{
		if(partitionExprs == null || partitionExprs.isEmpty()) return null;

		String streamName = objectName.getName();
		SourceExprCompiler exprCompiler = new SourceExprCompiler(compiler,traceOpts);
		exprCompiler.validateStream(streamName,null);

		for(int index = 0; index < partitionExprs.size(); index++)
		{
			ValueExpr validatedExpr = exprCompiler.validateValueExpr(partitionExprs.get(index));
			partitionExprs.set(index, validatedExpr);
		}

		WALoader wal = WALoader.get();					 
		
		
		String bundleUri = wal.createIfNotExistsBundleDefinition(objectName.getNamespace(), BundleDefinition.Type.keyFactory, objectName.getName());		
		ClassPool pool = wal.getBundlePool(bundleUri);
		
		// The class name depends only on namespace and name, so it matches the name loadKeyFactory
		// looks up for the same object.
		String klassName = "KeyFactory_"+objectName.getNamespace()+"_"+objectName.getName();		
		CtClass sup = pool.get(KeyFactory.class.getName());
		CtClass klass = pool.makeClass(klassName,sup);
		klass.setModifiers(Modifier.PUBLIC);
		StringBuilder klassCode = new StringBuilder();
		klassCode.append("public class "+klassName+" extends "+sup.getName()+"\n{\n\n");
		// The anonymous subclass turns setPrevEventIndex into a no-op and otherwise uses
		// ExprGenerator unchanged.
		ExprGenerator exprGen = new ExprGenerator(compiler,false) {
			public void setPrevEventIndex(int index) {}
		};		
		List<Pair<Var,String>> generatedExprs = Factory.makeList();
		for(ValueExpr expr: partitionExprs)
		{				
			// Each genExpr returns the Var holding the result plus the statements that compute it;
			// variable declarations are emitted only after this loop, once every expression has
			// registered its variables.
			generatedExprs.add(exprGen.genExpr(expr));
		}

		exprGen.genStaticVarsDeclaration(klass, klassCode);		
		exprGen.genVarsDeclaration(klass, klassCode);
		
		// A static initializer is added only when generation produced static init statements.
		if (exprGen.getStaticInitExprs().size() > 0) {
			StringBuilder staticCode = new StringBuilder();
			staticCode.append("{\n");
			
			for (String expr : exprGen.getStaticInitExprs())
				staticCode.append(expr);
	
			staticCode.append("}\n");
			makeStaticInit(staticCode.toString(), klass, klassCode);
		} 
		
		StringBuilder methodCode = new StringBuilder();
		// The generated makeKey returns null for null input and calls setRow before the expression
		// statements so they read this row; for two expressions it builds new Object[2] and fills
		// key[0] and key[1] in list order.
		methodCode.append("public "+RecordKey.class.getName()+" makeKey(Object obj)\n{\n");
		methodCode.append("if (obj == null) return null;\n");		
		methodCode.append("setRow(obj);\n");
		methodCode.append("Object[] key = new Object["+generatedExprs.size()+"];\n\n");
		for(int i=0; i < generatedExprs.size(); i++)
		{
			Pair<Var,String> expr = generatedExprs.get(i);
			methodCode.append(expr.second);
			methodCode.append("key["+i+"] = "+expr.first.getName()+";\n\n");
		}
		String factory = RecordKey.getObjArrayKeyFactory();
		methodCode.append("return "+factory+"(key);\n");
		methodCode.append("}\n");
		makeMethod(methodCode.toString(),klass,klassCode);
		klassCode.append("}//end of "+klassName+"\n");
			
		// Bit value 4 in traceFlags prints the whole generated class source.
		if (traceOpts != null && (traceOpts.traceFlags & 4) > 0)
		{
			PrintStream out = TraceOptions.getTraceStream(traceOpts);
			out.println(klassCode);
		}
	
		// detach removes the CtClass from the pool after its bytecode is taken, so a later
		// generation can make a class with the same name.
		byte[] byteCode = klass.toBytecode();
		klass.detach();
		// A non-null report means verification failed, and the bytecode is rejected.
		String report = CompilerUtils.verifyBytecode(byteCode, wal);

		if (report != null)
			throw new RuntimeException("Internal error: invalid bytecode\n"	+ report);

		return byteCode;		
	}	

	/**
	 * Field-based variant that also returns null for an empty list; the bundle definition is added
	 * under a double-checked lock, testing existence again after locking so concurrent callers add
	 * it only once.
	 */
	public static byte[] genKeyFactory(ObjectName objectName, 
									Class<?> eventType, List<String> partitionFields, TraceOptions traceOpts) throws Exception
	{
		
		if(partitionFields == null || partitionFields.isEmpty()) return null;

		WALoader wal = WALoader.get();	
		String bundleUri = wal.getBundleUri(objectName.getNamespace(),BundleDefinition.Type.keyFactory,objectName.getName());
		long b = System.currentTimeMillis();
		if(! wal.isExistingBundle(bundleUri)) {
		
			try
			{
				wal.lockBundle(bundleUri);
				if(! wal.isExistingBundle(bundleUri)) {
	
					wal.addBundleDefinition(objectName.getNamespace(), BundleDefinition.Type.keyFactory, objectName.getName());
				}
			}
			finally
			{
				wal.unlockBundle(bundleUri);
			}		
		}

		long e = System.currentTimeMillis();

		ClassPool pool = wal.getBundlePool(bundleUri);
		
		String klassName = "KeyFactory_"+objectName.getNamespace()+"_"+objectName.getName();		
		CtClass sup = pool.get(KeyFactory.class.getName());
		CtClass klass = pool.makeClass(klassName,sup);
		klass.setModifiers(Modifier.PUBLIC);
		StringBuilder klassCode = new StringBuilder();
		klassCode.append("public class "+klassName+" extends "+sup.getName()+"\n{\n\n");
		
		String inputEvent = "inputEvent";
		StringBuilder methodCode = new StringBuilder();
		methodCode.append("public "+RecordKey.class.getName() +" makeKey(Object obj)\n{\n");
		methodCode.append("if (obj == null) return null;\n");
		// The generated code casts obj to eventType, so makeKey fails with a ClassCastException
		// for objects of another type.
		methodCode.append(eventType.getName()+" "+inputEvent+" = ("+eventType.getName()+") obj;\n");
						
		// The key is an array initializer built from the conversion expression genConvert returns
		// for each field; fields a and b give {conv(inputEvent.a), conv(inputEvent.b)}, with sep
		// adding commas only between entries.
		methodCode.append("Object[] key = {");
		String sep = "";
				
		// A field that cannot be found is logged with the type's declared fields and the build
		// fails, so the key always has one slot per listed field.
		for(String fieldName: partitionFields) {
			Field f;
			try {
				f = NamePolicy.getField(eventType, fieldName);
				
					methodCode.append(sep);
					// The access uses the name of the Field that NamePolicy resolved, not the
					// listed name.
					methodCode.append(FieldToObject.genConvert(inputEvent+"."+ f.getName()));
					sep = ", ";
				}

				catch (NoSuchFieldException | com.alrivo.exception.SecurityException e1) {
				logger.error("Could not obtain field "+fieldName+" from "+eventType.getName(),e1);
				java.lang.reflect.Field[] fs = eventType.getDeclaredFields();
				logger.error("Fields are: "+Arrays.toString(fs));	
				throw e1;
			}
		}
		methodCode.append("};\n") ;
		String factory = RecordKey.getObjArrayKeyFactory();
		methodCode.append("return " +factory+"(key);\n");
		methodCode.append("}\n");
		makeMethod(methodCode.toString(),klass,klassCode);		
		klassCode.append("}//end of "+klassName+"\n");

		
		if (traceOpts != null && (traceOpts.traceFlags & 4) > 0)
		{
			PrintStream out = TraceOptions.getTraceStream(traceOpts);
			out.println(klassCode);
		}
		
		byte[] byteCode = klass.toBytecode();
		klass.detach();
		String report = CompilerUtils.verifyBytecode(byteCode, wal);

		if (report != null)
			throw new RuntimeException("Internal error: invalid bytecode\n"	+ report);

		return byteCode;	
	}
	
	/**
	 * Null bytecode yields null. A stored class with identical bytes is reused as is; different
	 * bytes replace it before loading, and the instance is made through the no-argument
	 * constructor.
	 */
	public static KeyFactory loadKeyFactory(ObjectName objectName,byte[] byteCode) throws Exception
	{
		if(byteCode == null) return null;
		
		WALoader wal = WALoader.get();
		String bundleUri = wal.createIfNotExistsBundleDefinition(objectName.getNamespace(),BundleDefinition.Type.keyFactory, objectName.getName());
		String klassName = "KeyFactory_"+objectName.getNamespace()+"_"+objectName.getName();
		
		// The class is looked up by its derived name; a missing class is added to the bundle
		// fresh.
		ClassDefinition klassDef = wal.getClassDefinition(klassName);
		if(klassDef == null)
		{			
			wal.addBundleClass(bundleUri,klassName,byteCode,false);
		}
		else
		{
			if(! Arrays.equals(byteCode,klassDef.getByteCode()))
			{
				wal.removeClass(bundleUri, klassName);
				wal.addBundleClass(bundleUri,klassName,byteCode,false);
			}
		}			
		Class<?> klass =  wal.loadClass(klassName);		
		KeyFactory keyFactory = (KeyFactory)klass.newInstance();			
		return keyFactory;		
	}

	/**
	 * Splits the qualified name into domain and name and delegates.
	 */
	public static KeyFactory loadKeyFactory(String qualName,byte[] byteCode) throws Exception
	{
		ObjectName objectName = ObjectName.makeObjectName(Utility.splitDomain(qualName),Utility.splitName(qualName));
		return loadKeyFactory(objectName,byteCode);

	}
	
	/**
	 * Generates from expressions, then loads; null results propagate when the list is empty.
	 */
	public static KeyFactory createKeyFactory(final com.alrivo.runtime.compiler.Compiler compiler, ObjectName objectName, 
			List<ValueExpr> partitionExprs, TraceOptions traceOpts) throws Exception
	{
		byte[] keyFactory = genKeyFactory(compiler,objectName,partitionExprs,traceOpts);
		return loadKeyFactory(objectName,keyFactory);
	}

	public static KeyFactory createKeyFactory(ObjectName objectName, 
			Class<?> eventType, List<String> partitionFields, TraceOptions traceOpts) throws Exception
	{
		byte[] keyFactory = genKeyFactory(objectName,eventType,partitionFields, traceOpts);
		return loadKeyFactory(objectName,keyFactory);
	}	
	
	/**
	 * Removes the whole key factory bundle while holding its lock, releasing it in finally even
	 * when removal throws.
	 */
	public static void removeKeyFactory(ObjectName objectName) throws Exception
	{
		WALoader wal = WALoader.get();		
		String bundleuri = wal.getBundleUri(objectName.getNamespace(),BundleDefinition.Type.keyFactory,objectName.getName());
		long b = System.currentTimeMillis();
		try
		{
			wal.lockBundle(bundleuri);
			wal.removeBundle(objectName.getNamespace(),BundleDefinition.Type.keyFactory,objectName.getName());			
		}
		finally
		{
			wal.unlockBundle(bundleuri);
			long e = System.currentTimeMillis();		
		}
	}
	
	/**
	 * Splits the qualified name into domain and name before removal.
	 */
	public static void removeKeyFactory(String qualName) throws Exception
	{
		ObjectName objectName = ObjectName.makeObjectName(Utility.splitDomain(qualName),Utility.splitName(qualName));
		removeKeyFactory(objectName);
	}

}
