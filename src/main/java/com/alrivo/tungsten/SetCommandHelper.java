/*
 * Prints help for the SET command, showing how to pick the ad hoc query print format and how to
 * set log levels per class.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class SetCommandHelper {
	public static void showUsage(Context ctx){
		StringBuilder sb = new StringBuilder();
		sb.append("Set options such as: batchmode...etc\n");
		sb.append("SET command usages are as follows: \n");

		sb.append("1.  SET <PRINTFORMAT> \n");
		sb.append("    Ex: \n");
		sb.append("    Adhoc Query print format\n");
		sb.append("    set printformat=json\n");
		sb.append("    SET PRINTFORMAT = ROW_FORMAT\n");

		sb.append("2.  SET <LOGLEVEL> \n");
		// Keys are class names and values are level names, given as a brace-enclosed map.
		sb.append("    Ex: set loglevel = {'com.alrivo.runtime.lee.TargetLeeHelper':'debug'};\n");
		CommandLineProcessor.printfln(sb.toString(), ctx.getRenderer());
	}
}
