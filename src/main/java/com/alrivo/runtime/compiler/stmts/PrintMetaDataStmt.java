/*
 * Holds a print-metadata request's mode, type and command text; execution builds a
 * PrintMetaDataCommandManager from this statement and the compiler's context and returns its
 * result.
 */
package com.alrivo.runtime.compiler.stmts;

import com.taldadex.commands.executor.printmetadata.PrintMetaDataCommandManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrintMetaDataStmt extends Stmt
{
    String mode = "";
    String type = null;
    String command = "";

    public PrintMetaDataStmt(String mode, String type, String command)
    {
        // The mode is lowercased here so getMode returns it lowercased; a null mode throws
        // NullPointerException at construction.
        this.mode = mode.toLowerCase();
        this.type = type;
        this.command = command;
    }

    public String getMode()
    {
        return mode;
    }

    public String getType()
    {
        return type;
    }

    public String getCommand()
    {
        return command;
    }

    private static final Logger logger = LogManager.getLogger(PrintMetaDataStmt.class);

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException
    {
	return new PrintMetaDataCommandManager(this,c.getContext()).execute();
    }
}
