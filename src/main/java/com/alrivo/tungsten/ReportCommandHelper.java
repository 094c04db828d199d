/*
 * Prints help for the REPORT command family, which covers starting and stopping reporting on an
 * application, latency, and End-to-End Lag (LEE) between sources and targets.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class ReportCommandHelper {

	
	/**
	 * Print the usage of the command.
	 */
	public static void showUsage(Context ctx){
		// The whole text is built in one builder and printed once through the caller's renderer,
		// so it appears as a single block.
		StringBuilder sb = new StringBuilder();
		sb.append("Get precise details about what an application has been doing.\n");
		sb.append("REPORT command usages are as follows: \n");

		sb.append("1.  REPORT START <appname> \n");
		sb.append("    Ex: REPORT START PosApp \n");

		sb.append("2.  REPORT STOP <appname> \n");
		sb.append("    Ex: REPORT STOP PosApp \n");

		sb.append("3.  REPORT LATENCY <appname> \n");
		sb.append("    Ex: REPORT LATENCY PosApp \n");
		
		// Adding ALL to the latency form gives a second usage with the same application argument.
		sb.append("4.  REPORT LATENCY <appname> ALL \n");
		sb.append("    Ex : REPORT LATENCY PosApp ALL \n");

		// Namespaces are optional on each name, and the LEE forms shown here end with a semicolon.
		sb.append("5.  REPORT LEE [<namespace>.]<source> [<namespace>.]<target>; \n");
		sb.append("    Reports End-to-End Lag (LEE) between a pair of a source and a target, if a path exists between them. \n");
		sb.append("    Ex: REPORT LEE oraSrc kfkTgt; \n");

		// Each "+" form shares the number of the base form it extends and adds statistics from the
		// most recent data.
		sb.append("5+. REPORT LEE+ [<namespace>.]<source> [<namespace>.]<target>; \n");
		sb.append("    Same as before with additional statistics from most recent data.. \n");

		// "*" in place of the source means every source with a path to the target, and "*" in
		// place of the target means every target reachable from the source.
		sb.append("6.  REPORT LEE * [<namespace>.]<target>; \n");
		sb.append("    Lists LEE from all sources that have paths to a given target. \n");
		sb.append("    Ex: REPORT LEE * kfkTgt; \n");

		sb.append("6+. REPORT LEE+ * [<namespace>.]<target>; \n");
		sb.append("    Same as before with additional statistics from most recent data.. \n");

		sb.append("7.  REPORT LEE [<namespace>.]<source> *; \n");
		sb.append("    Lists LEE from a given source to all targets with a path from it. \n");
		sb.append("    Ex: REPORT LEE oraSrc *; \n");

		sb.append("7+. REPORT LEE+ [<namespace>.]<source> *; \n");
		sb.append("    Same as before with additional statistics from most recent data.. \n");

		sb.append("8.  REPORT LEE; \n");
		sb.append("    Lists LEE from all sources to all targets in this deployment, where a path exists between them. \n");
		sb.append("    Ex: REPORT LEE; \n");

		sb.append("8+. REPORT LEE+; \n");
		sb.append("    Same as before with additional statistics from most recent data.. \n");

		sb.append("9.  REPORT LEE APPLICATION [<namespace>.]<appname>; \n");
		sb.append("    Lists LEE for all targets defined within the application. The sources may reside in any application. \n");
		sb.append("    Ex: REPORT LEE APPLICATION PosApp; \n");

		sb.append("9+. REPORT LEE+ APPLICATION [<namespace>.]<appname>; \n");
		sb.append("    Same as before with additional statistics from most recent data.. \n");

		// The optional -START, -END and -ROLLUPINTERVAL values are quoted and bound the time
		// series and its rollup, as in the example with '10:00', '12:00' and '1h'.
		sb.append("10. REPORT LEE STATS [<namespace>.]<source> [<namespace>.]<target> [-START '<startTime>'] [-END '<endTime>'] [-ROLLUPINTERVAL '<rollupInterval>']; \n");
		sb.append("    Time series LEE statistics for a pair of a source and a target. \n");
		sb.append("    Ex: REPORT LEE STATS oraSrc kfkTgt -START '10:00' -END '12:00' -ROLLUPINTERVAL '1h'; \n");

		CommandLineProcessor.printfln(sb.toString(), ctx.getRenderer());

	}
}
