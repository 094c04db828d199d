/*
 * Holds the app names and the load level to apply to them; execute passes the statement to the
 * compiler's compileSetLoadLevelStmt and returns its result.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class CreateSetLoadLevelStmt extends Stmt {


    private final List<String> appNames;
    private final MetaInfo.Flow.LoadLevel loadLevel;

    public CreateSetLoadLevelStmt(List<String> appNames, MetaInfo.Flow.LoadLevel loadLevel) {
        // The list is held as given, not copied, so later changes by its creator show here.
        this.appNames = appNames;
        this.loadLevel = loadLevel;
    }

    public List<String> getAppNames() {
        return appNames;
    }

    public MetaInfo.Flow.LoadLevel getLoadLevel() {
        return loadLevel;
    }

    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException {
        return c.compileSetLoadLevelStmt(this);
    }
}
