/*
 * Prints a one-line help message for the GO command, which ends batch scripts, via the context's
 * renderer.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class GoCommandHelper
{
  public static void showUsage(Context ctx)
  {
    StringBuilder sb = new StringBuilder();

    sb.append("Ends batch scripts after batchmode. \n");

    CommandLineProcessor.printfln(sb.toString(),ctx.getRenderer());
  }
}
