/*
 * Builds the help text for the CONNECT command and prints it through the shared command-line
 * printer using the caller's renderer.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class ConnectCommandHelper
{
  public static void showUsage(Context ctx)
  {
    StringBuilder sb = new StringBuilder();

    sb.append("Connects as the user to the current cluster\n");
    sb.append("CONNECT command usages are as follows: \n");
    sb.append("1.  CONNECT <Cluster_Name> <Cluster_Name>; \n");
    sb.append("    Ex: CONNECT QA1 QA1; \n");

    // The whole text is assembled first, so the usage prints as one block.
    CommandLineProcessor.printfln(sb.toString(),ctx.getRenderer());
  }
  
  
}
