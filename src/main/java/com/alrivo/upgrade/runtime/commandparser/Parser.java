/*
 * Parses the upgrade arguments with JCommander, sets the global SaaS flag, and dispatches the
 * chosen activity to CommandExecuter with the raw database and metering values. Parse errors, a
 * missing activity and an unknown activity name print the usage text instead of failing; other
 * exceptions are logged and rethrown.
 */
package com.alrivo.upgrade.runtime.commandparser;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.alrivo.upgrade.runtime.Utility.UpgradeUtility;
import com.alrivo.upgrade.runtime.commandexecuter.CommandExecuter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Parser {
    /**
     * Names are lowercase so they match the lowercased -a value through valueOf.
     */
    public enum activity {
        info,
        forward,
        undo
    }

    /**
     * One CLIParameters per Parser; JCommander fills it in place during parse.
     */
    CLIParameters cliPrameters = new CLIParameters();
    private static Logger logger = LogManager.getLogger(Parser.class);

    public void handleInputArgs(String... args) throws Exception
    {
        JCommander jCommander = new JCommander(cliPrameters);
        jCommander.setProgramName("upgrade");
        try {
            jCommander.parse(args);
            String dbName = cliPrameters.getDBName();
            String dbType = cliPrameters.getDBType();
            String dbLoc = cliPrameters.getDBLoc();
            String dbUname = cliPrameters.getDBUname();
            String dbPass = cliPrameters.getDBPass();
            String meteringUsername = cliPrameters.getMeteringUsername();
            String meteringPass = cliPrameters.getMeteringPass();
            // Set before dispatch because CommandExecuter.getMDRProvider reads it to decide
            // whether metering has its own credentials; for example -s=TRUE gives true and -s=yes
            // gives false.
            UpgradeUtility.isSaaS = cliPrameters.getIsSaaS() == null ? false : "true".equalsIgnoreCase(cliPrameters.getIsSaaS());
            if (UpgradeUtility.isSaaS) logger.info("Upgrade is running in SaaS.");
            if (cliPrameters.getActivity() != null && !cliPrameters.getActivity().isEmpty()) {
                // An activity name outside the enum, such as -a=migrate, makes valueOf throw
                // IllegalArgumentException, which is caught below and shows usage.
                switch (activity.valueOf(cliPrameters.getActivity().toLowerCase())) {
                    case forward:
                        CommandExecuter.forwardMigration(dbType, dbName, dbLoc,
                                dbUname, dbPass, meteringUsername, meteringPass);
                        break;

                    case info:
                        CommandExecuter.info(dbType, dbName, dbLoc, dbUname, dbPass,
                                meteringUsername, meteringPass);
                        break;

                    case undo:
                        CommandExecuter.undo(dbType, dbName, dbLoc, dbUname, dbPass,
                                meteringUsername, meteringPass);
                        break;

                    default:
                        showUsage(jCommander);
                }
            } else {
                showUsage(jCommander);
            }
        }
        catch (ParameterException exception) {
            showUsage(jCommander);
        }
        catch (IllegalArgumentException exception) {
            showUsage(jCommander);
        }
        catch (Exception exception) {
            // Errors other than parsing failures and unknown activity names are logged with their
            // message and passed on to the caller.
            logger.error("There is an error in parsing the parameters. "+exception.getMessage(), exception);
            throw exception;
        }
    }

    public void showUsage(JCommander jCommander) {
        jCommander.usage();
    }




}
