/*
 * Builds the SPOOL help text, covering turning spooling on to a named file and turning it off, and
 * prints it through the context's renderer in a single printfln call.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class SpoolCommandHelper {

  public static void showUsage(Context ctx) {
    StringBuilder sb = new StringBuilder();
    sb.append("SPOOL is used to direct the output of any query to a server-side flat file.\n");
    sb.append("SPOOL command usages are as follows: \n");
    sb.append("1.  SPOOL ON TO FileName.FileExtension; \n");
    sb.append("    Ex: Enter something here.;\n");
    sb.append("2.  SPOOL OFF \n");
    sb.append("    Ex: SPOOL OFF; \n");
    CommandLineProcessor.printfln(sb.toString(), ctx.getRenderer());
  }
}
