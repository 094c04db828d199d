/*
 * JCommander binding for the upgrade command line; Parser reads each option through the getters
 * and passes them on to CommandExecuter.
 */
package com.alrivo.upgrade.runtime.commandparser;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;

/**
 * With separators set to "=", options are written as -a=forward or -n=mydb; unset options stay
 * null, and CommandExecuter fills the database values from configuration.
 */
@Parameters(separators = "=")
public class CLIParameters {
    @Parameter(names = "-h", help = true, description = "displays help information")
    private boolean help;

    /**
     * Matched against the Parser.activity names after lowercasing, so -a=Forward also selects
     * forward.
     */
    @Parameter(names = "-a", description = "activity. forward, undo, or info")
    private String activity;

    @Parameter(names = "-n", description = "database name")
    private String dbName;

    @Parameter(names = "-t", description = "database type")
    private String dbType;

    @Parameter(names = "-l", description = "database location")
    private String dbLoc;

    @Parameter(names = "-u", description = "database username")
    private String dbUname;

    @Parameter(names = "-p", description = "database Password")
    private String dbPass;

    @Parameter(names = "-m", description = "metering Username")
    private String meteringUsername;

    @Parameter(names = "-w", description = "metering Password")
    private String meteringPass;

    /**
     * Kept as text; Parser treats it as true only when it equals "true" ignoring case, and any
     * other value or its absence means false.
     */
    @Parameter(names = "-s", description = "is SaaS")
    private String isSaaS;

    public boolean isHelp() {
        return help;
    }

    public String getActivity() {
        return activity;
    }

    public String getDBName() {return dbName; }

    public String getDBType() {
        return dbType;
    }

    public String getDBLoc() {
        return dbLoc;
    }

    public String getDBUname() {
        return dbUname;
    }

    public String getDBPass() {
        return dbPass;
    }

    public String getMeteringUsername()
    {
        return meteringUsername;
    }

    public String getMeteringPass()
    {
        return meteringPass;
    }

    public String getIsSaaS() { return isSaaS; }

}
