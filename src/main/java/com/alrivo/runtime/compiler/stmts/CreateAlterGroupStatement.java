/*
 * Describes creating or altering a group: its name, display options, description and a list of
 * applications. execute passes it to the compiler's compileAlterGroupStatement.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.util.List;

public class CreateAlterGroupStatement extends Stmt
{
    public final String name;
    public final Boolean collapsed;
    public final Integer orderNumber;
    /**
     * Unlike the other fields it is not final, so it can be set after construction.
     */
    public String description;
    public final List<String> applications;
    /**
     * A boxed Boolean, so besides true and false it may also be null.
     */
    public final Boolean add_or_remove;

    /**
     * Membership-only form: collapsed and orderNumber are set to null, and description keeps its
     * default of null.
     */
    public CreateAlterGroupStatement(String name, List<String> applications, Boolean add_or_remove)
    {
            this.name = name;
            this.applications = applications;
            this.collapsed = null;
            this.orderNumber = null;
            this.add_or_remove = add_or_remove;
    }           
    
    public CreateAlterGroupStatement(String name, Boolean collapsed,
                    Integer orderNumber, String description, List<String> applications, Boolean add_or_remove)
    {
            this.name = name;
            this.collapsed = collapsed;
            this.orderNumber = orderNumber;
            this.description = description;
            this.applications = applications;
            this.add_or_remove = add_or_remove;
    }
    
    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException
    {
        return c.compileAlterGroupStatement(this);
    }
}
