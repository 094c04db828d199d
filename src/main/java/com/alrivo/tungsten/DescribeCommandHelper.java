/*
 * Builds the DESCRIBE help text, listing three usage forms, and prints it with the context's
 * renderer.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class DescribeCommandHelper
{
  public static void showUsage(Context ctx)
  {
    StringBuilder sb = new StringBuilder();

    sb.append("DESCRIBE command usages are as follows: \n");
    
    // Each usage form is followed by an indented example line, the pattern used throughout these
    // help helpers.
    sb.append("1.  Describe metadata objects by given name e.g. \"DESCRIBE typename\" \n");
    sb.append("    Ex: DESCRIBE PosApp; \n");
    sb.append("2.  DESCRIBE <SERVER> \n");
    sb.append("    Ex: DESCRIBE Server; \n");
    sb.append("3.  DESCRIBE <ANY OBJECTS> \n");
    sb.append("    Ex: DESCRIBE anything; \n");

    CommandLineProcessor.printfln(sb.toString(),ctx.getRenderer());
  }
  
  
}
