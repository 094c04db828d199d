/*
 * Builds the STATUS help text, which shows the server and application forms with an example, and
 * prints it through the context's renderer.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class StatusCommandHelper {

  public static void showUsage(Context ctx) {
    StringBuilder sb = new StringBuilder();
    sb.append("STATUS command usages are as follows: \n");
    sb.append("  STATUS <servername>; \n");
    sb.append("  STATUS <appname>; \n");
    sb.append("    Ex: STATUS posapp; \n");
    CommandLineProcessor.printfln(sb.toString(), ctx.getRenderer());
  }
}
