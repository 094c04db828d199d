package com.alrivo.runtime.compiler.stmts;

import com.alrivo.classloading.WALoader;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

/**
 * Both the 'load jar' and the 'unload jar' statements can be represented by this class. That's why 
 * there is a 'boolean doLoad' member field
 */
public class LoadUnloadJarStmt extends Stmt
{
    public final String pathToJar;

    public final WALoader.JarType jarType;
    /**
     * whether to load or unload
     */
    public final boolean doLoad;
    /**
     * One class covers both directions, and doLoad picks whether the jar is loaded or unloaded.
     */
    public LoadUnloadJarStmt( String pathToJar, WALoader.JarType jarType, boolean doLoad){
       this.pathToJar = pathToJar;
       this.jarType = jarType;
        this.doLoad  = doLoad;
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException {
        // The same compiler entry point handles loading and unloading and reads doLoad to choose.
        return c.compileLoadOrUnloadJar(this);
    }
}
