/*
 * Passes the command-line arguments to a Parser and then exits the JVM with status zero.
 */
package com.alrivo.upgrade.runtime.commandrunner;

import com.alrivo.upgrade.runtime.commandparser.Parser;

public class CommandLineInterface
{
    public static void main(String[] args) throws Exception
    {
        Parser parser = new Parser();
        parser.handleInputArgs(args);
        System.exit(0);
    }
}
