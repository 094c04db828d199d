/*
 * Compiles a list of router predicates with Javassist into a generated subclass of
 * StreamExprProcessor and returns its bytecode. routerForwardingCodeGen turns each predicate into
 * source through an ExprGenerator. It adds static and instance variable declarations, an optional
 * static initializer and a processRouterPredicates method returning one result per predicate in
 * list order. The two private helpers compile each piece into the class and append the same text
 * to a source buffer, which is printed when tracing asks for it. The bytecode is then taken, the
 * class detached from its pool, and the result verified before return.
 */
package com.alrivo.runtime;

import com.alrivo.classloading.BundleDefinition;
import com.alrivo.classloading.WALoader;
import com.alrivo.runtime.compiler.CompilerUtils;
import com.alrivo.runtime.compiler.ObjectName;
import com.alrivo.runtime.compiler.exprs.Predicate;
import com.alrivo.runtime.compiler.select.ExprGenerator;
import com.alrivo.runtime.compiler.select.Var;
import com.alrivo.runtime.utils.Factory;
import com.alrivo.runtime.utils.FieldToObject;

import java.io.PrintStream;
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

public class StreamExprCodeGen {
    
    private static final Logger logger = LogManager.getLogger(StreamExprCodeGen.class);
    /**
     * Compiles the method source against cc and adds it; the text is appended to src only after
     * compiling succeeds, and a compile error becomes a RuntimeException that carries the
     * offending source.
     */
    private static void makeMethod(String mCode, CtClass cc, StringBuilder src)
    {
        try{
            CtMethod m = CtNewMethod.make(mCode, cc);
            cc.addMethod(m);
            src.append("\n").append(mCode);
        }catch(CannotCompileException e){
            throw new RuntimeException("error in generated Java code\n" + mCode, e);
        }
    }
    
    private static void makeStaticInit(String code, CtClass cc, StringBuilder src) {
        try {
            // Gets the class's static initializer, and setBody replaces its whole body, so this is
            // meant to run once per class with all static code in one block.
            CtConstructor c = cc.makeClassInitializer();
            c.setBody(code);
            src.append("\nstatic \n").append(code);
        } catch (CannotCompileException e) {
            throw new RuntimeException("error in generated Java code\n" + code, e);
        }
    }

    /**
     * Generates the router forwarding expressions implementation.
     * Returns null if there are no predicates.
     */
    public static byte[] routerForwardingCodeGen(com.alrivo.runtime.compiler.Compiler compiler, ObjectName objectName,  List<Predicate> routerPredicateList, TraceOptions traceOptions) throws Exception {
        // Bail early if no exprs to return.
        if (routerPredicateList == null || routerPredicateList.isEmpty()) {
            return null;
        }
        
        // Create the stream expr processor class.
        WALoader wal = WALoader.get();
        // The bundle is found or created per namespace and name, and its pool is used so the
        // generated class resolves against that bundle's classes.
        String bundleUri = wal.createIfNotExistsBundleDefinition(objectName.getNamespace(), BundleDefinition.Type.streamExprProcessor, objectName.getName());
        ClassPool pool = wal.getBundlePool(bundleUri);
        // The name includes namespace and object name, e.g. namespace "ns" and name "r1" give
        // StreamExprProcessor_ns_r1.
        String className = "StreamExprProcessor_" + objectName.getNamespace() + "_" + objectName.getName();
        CtClass sup = pool.get(StreamExprProcessor.class.getName());
        CtClass classDef = pool.makeClass(className, sup);
        classDef.setModifiers(Modifier.PUBLIC);
        StringBuilder classCode = new StringBuilder();
        classCode.append("public class " + className + " extends " + sup.getName() + "\n{\n\n");
        
        // For each expression generate code to evaluate it.
        ExprGenerator exprGen = new ExprGenerator(compiler, false) {
            // Overridden to do nothing, so any call made during expression generation has no
            // effect here.
            @Override
            public void setPrevEventIndex(int index) {
                
            }
        };
        List<Pair<Var, String>> generatedExprsList = Factory.makeList();
        for(Predicate predicate: routerPredicateList){
            // Each pair holds the variable with the predicate's result and the code that computes
            // it; list order becomes the order of the result array.
            generatedExprsList.add(exprGen.genExpr(predicate));
        }
        // Declarations are generated after every expression, so they cover all variables the
        // expressions registered.
        exprGen.genStaticVarsDeclaration(classDef, classCode);
        exprGen.genVarsDeclaration(classDef, classCode);
        if (exprGen.getStaticInitExprs().size() > 0) {
            StringBuilder staticCode = new StringBuilder();
            // All static init expressions go into one brace block because setBody takes a single
            // block.
            staticCode.append("{\n");
            for (String expr : exprGen.getStaticInitExprs()) {
                staticCode.append(expr);
            }
            staticCode.append("}\n");
            makeStaticInit(staticCode.toString(), classDef, classCode);
        }
        
        StringBuilder methodCode = new StringBuilder();
        methodCode.append("public Object[] processRouterPredicates()\n{\n");
        // For two predicates this emits "new Object[2]", then expression 0's code and ret[0], then
        // expression 1's code and ret[1].
        methodCode.append("Object[] ret = new Object["+generatedExprsList.size()+"]; \n");
        for(int index=0;index<generatedExprsList.size();index++)
        {
        	Pair<Var, String> expr = generatedExprsList.get(index);
        	methodCode.append(expr.second);
        	// FieldToObject.genConvert gives the expression text that turns the result variable
        	// into a value for the Object array.
        	methodCode.append("\nret["+index+"] = " + FieldToObject.genConvert(expr.first.getName())+";\n\n");
        }
        methodCode.append("return ret;\n");
        methodCode.append("}\n");
        makeMethod(methodCode.toString(), classDef, classCode);
        classCode.append("}\n");
        
        // Bit value 4 of traceFlags turns on printing of the assembled source; flags 5 print it,
        // flags 2 do not.
        if (traceOptions != null && (traceOptions.traceFlags & 4) > 0) {
            PrintStream out = TraceOptions.getTraceStream(traceOptions);
            out.println(classCode);
        }
        
        byte[] byteCode = classDef.toBytecode();
        // Removes the class from the pool once its bytecode has been taken.
        classDef.detach();
        
        // Verify the byte code before returning.
        String report = CompilerUtils.verifyBytecode(byteCode, wal);
        // A non-null report means verification failed, and the report goes into the exception
        // message.
        if (report != null) {
            throw new RuntimeException("Internal error: invalid bytecode generated by routerForwardCodeGen\n" + report);
        }
        
        return byteCode;
        
    }
    

}
