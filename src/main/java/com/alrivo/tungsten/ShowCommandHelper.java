/*
 * Prints the SHOW command syntax help to a context's console renderer, one line per call, as
 * numbered command forms each followed by sample commands.
 */
package com.alrivo.tungsten;

import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.runtime.Context;

public class ShowCommandHelper {

    /**
     * Every line goes through the same renderer in the order written, so each form and its
     * examples appear together. A new form needs its lines added at the matching place in this
     * sequence.
     */
    public static void showUsage(Context context) {
        CommandLineProcessor.printfln("Show command usage is as follows", context.getRenderer());
        CommandLineProcessor.printfln("1. show <stream_name>;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show filterStream", context.getRenderer());

        // Forms 2 to 5 build on each other. They show LINEAGE alone, then with a LIMIT count, then
        // with optional -start, -end and -status filters, and finally with a trailing ASC or DESC
        // order.
        CommandLineProcessor.printfln("2. show <src/targetName> LINEAGE;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show fileSource LINEAGE", context.getRenderer());

        CommandLineProcessor.printfln("3. show <src/targetName> LINEAGE LIMIT <count>;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show fileSource LINEAGE LIMIT 10", context.getRenderer());

        CommandLineProcessor.printfln("4. show <src/targetName> LINEAGE LIMIT <count> <list_of_params>;", context.getRenderer());
        CommandLineProcessor.printfln("  List of params can be the following", context.getRenderer());
        CommandLineProcessor.printfln("    a. -start '2017-09-23'", context.getRenderer());
        CommandLineProcessor.printfln("    b. -end '2017-09-23'", context.getRenderer());
        CommandLineProcessor.printfln("    c. -status 'CREATED'", context.getRenderer());

        CommandLineProcessor.printfln("  Ex : show fileSource LINEAGE LIMIT 10 -start '2017-09-23';", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show fileSource LINEAGE LIMIT 10 -end '2017-09-23';", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show fileSource LINEAGE LIMIT 10 -status 'CREATED';", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show fileSource LINEAGE LIMIT 10 -start '2017-09-23' -end '2017-09-24' -status 'CREATED';", context.getRenderer());

        CommandLineProcessor.printfln("5. show <src/targetName> LINEAGE LIMIT <count> <list_of_params> <ASC/DESC>;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show fileSource LINEAGE LIMIT 10 -start '2017-09-23' -end '2017-09-24' -status 'CREATED' ASC;", context.getRenderer());

        // The OPENTRANSACTIONS examples show that -limit takes a number or all. They also show
        // that dump appears with or without a quoted path, and that -transactionid takes a
        // comma-separated list inside one quoted string.
        CommandLineProcessor.printfln("6. show <sourceName> OPENTRANSACTIONS -limit <count> -dump '<path/fileName>' -transactionid 'txnid1,txnid2';", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader OPENTRANSACTIONS;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader OPENTRANSACTIONS dump;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader OPENTRANSACTIONS -dump './fileName';", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader OPENTRANSACTIONS -limit 20;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader OPENTRANSACTIONS dump -transactionid '1.15.5836,9.6.6110';", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader OPENTRANSACTIONS -limit all -dump './fileName' -transactionid '1.15.5836';", context.getRenderer());

        // STATUS and MEMORY have no numbered form of their own. Their examples only show the bare
        // command and the optional details keyword.
        CommandLineProcessor.printfln("  Ex : show oracleReader STATUS;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader STATUS details;", context.getRenderer());

        CommandLineProcessor.printfln("  Ex : show oracleReader MEMORY;", context.getRenderer());
        CommandLineProcessor.printfln("  Ex : show oracleReader MEMORY details;", context.getRenderer());
    }
}
