/*
 * Builds the HISTORY help text, covering listing all session commands and re-running one by its
 * number, and prints it through the context's renderer.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class HistoryCommandHelper
{
  public static void showUsage(Context ctx)
  {
    StringBuilder sb = new StringBuilder();

    sb.append("[Prints all commands in this session] \n");
    sb.append("HISTORY command usages are as follows: \n");
    
    sb.append("1. Print all history in session: \n");
    sb.append("  Ex: HISTORY; \n");
    // The sample listing shows the numbering that the second form uses to pick a command.
    sb.append("      1. use admin;\n");
    sb.append("      2. help; \n");

    sb.append("2. Execute command at number x\n");
    sb.append("      Ex: history 2;\n");

    CommandLineProcessor.printfln(sb.toString(),ctx.getRenderer());
  }
}
