/*
 * Holds a metering command with its subject and integer arguments, plus an optional auxiliary
 * subject and string arguments; on execution the compiler receives the statement and reads these
 * values back through the getters.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class MeteringStatement extends Stmt
{
    private String command;
    private String subject;
    /**
     * Integer arguments for the main subject, stored as the given list reference.
     */
    private List<Integer> args; 
    private String auxSubject;
    private List<String> auxArgs; 
    
    public MeteringStatement(String command, String subject, List<Integer> args, String auxSubject,
            List<String> auxArgs)
    {
        this.command = command;
        this.subject = subject;
        this.args = args;
        this.auxSubject = auxSubject;
        this.auxArgs = auxArgs;
    }
    
    /**
     * Short form for statements with no auxiliary part: getAuxSubject and getAuxArgs then return
     * null, so callers of those getters must handle null.
     */
    public MeteringStatement(String command, String subject, List<Integer> args)
    {
        this(command, subject, args, null, null);
    }

    @Override
    public Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException
    {
        return c.compileMeteringStatement(this);
    }
    
    public String getCommand()
    {
        return this.command;
    }
    
    public String getSubject()
    {
        return this.subject;
    }
    
    public List<Integer> getArgs()
    {
        return this.args;
    }

    public String getAuxSubject()
    {
        return this.auxSubject;
    }
    
    public List<String> getAuxArgs()
    {
        return this.auxArgs;
    }
}
