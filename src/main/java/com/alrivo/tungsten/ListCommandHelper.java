/*
 * Builds the help text for LIST, which lists metadata objects by type, and prints it with the
 * context's renderer.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class ListCommandHelper
{
  public static void showUsage(Context ctx)
  {
    StringBuilder sb = new StringBuilder();

    sb.append("List metadata objects by type.\n");
    sb.append("LIST command usages are as follows: \n");
    
    // Only one usage form is shown.
    sb.append("1.  LIST <OBJECTS>; \n");
    sb.append("    Ex: LIST roles; \n");

    CommandLineProcessor.printfln(sb.toString(),ctx.getRenderer());
  }
  
  
}
