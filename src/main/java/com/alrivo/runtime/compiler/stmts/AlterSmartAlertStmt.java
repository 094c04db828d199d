/*
 * Pairs an alert name with a payload string and passes itself to the compiler's
 * compileAlterSmartAlertStmt.
 */
package com.alrivo.runtime.compiler.stmts;

public class AlterSmartAlertStmt extends Stmt
{
    public final String alertName;
    public final String payload;

    public AlterSmartAlertStmt(String alertName, String payload)
    {
        this.alertName = alertName;
        this.payload = payload;
        
    }
    
    /**
     * This override declares no checked exceptions.
     */
    @Override
    public Object execute(com.alrivo.runtime.compiler.Compiler c)
    {
        return c.compileAlterSmartAlertStmt(this);
    }
}
