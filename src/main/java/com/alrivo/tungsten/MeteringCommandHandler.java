/*
 * Answers METER commands by sending a command word, a subject, integer arguments, an auxiliary
 * subject and string arguments to one call on a metering API. The result is Jackson JSON for API
 * callers or formatted text for console callers. showMeteringReport picks the output form from the
 * caller. It then runs the report locally, or, when the process is a Hazelcast client member,
 * sends it inside a RemoteMeteringReport to another member. Both paths end in localMeteringReport
 * on a new handler, which creates only the API the chosen form needs, lowercases the words and
 * hands off to one of seven per-command methods that test argument shapes in order. A null result
 * from those methods becomes an IllegalArgumentException in showMeteringReport.
 */
package com.alrivo.tungsten;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.taldadex.commands.CommandLineProcessor;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metering.api.MeteringConsoleApi;
import com.alrivo.metering.api.MeteringWebApi;
import com.alrivo.metering.common.Configs;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.uuid.AuthToken;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * Report state lives in the two API fields, and every entry point shown builds a new instance for
 * each report, so no instance serves two reports.
 */
public class MeteringCommandHandler {

    /**
     * Set only by localMeteringReport when JSON output is wanted and left null otherwise, so it
     * may only be used on branches where returnJson is true.
     */
    private MeteringWebApi webApi;
    /**
     * Text-output counterpart of webApi, created only when returnJson is false; every dispatch
     * branch chooses between the two fields with the same flag that decided which one was created.
     */
    private MeteringConsoleApi consoleApi;

    /**
     * Help text for the general product, listing 27 command forms; the numbers are shown to users
     * only and play no part in dispatch.
     */
    private static final String usage = "1.  METER CYCLE -billing; \n"
            + "    List the billing cycles. \n" + "2.  METER CYCLE -metering <billingId>; \n"
            + "    List the metering cycles for the billing cycle billingId. \n" + "3.  METER USAGE -summary; \n"
            + "    List the usage summaries for all billing cycles. \n" + "4.  METER USAGE -byapp <billingId>; \n"
            + "    List the usage and consumptions for all applications in the billing cycle billingId. \n"
            + "5.  METER USAGE -bycycle -app <appId | appName>; \n"
            + "    List the usage and consumptions for the application appId/appName in all billing cycles. \n"
            + "6.  METER USAGE -current; \n"
            + "    List the usage and consumptions for all adapters in the current billing cycle. \n"
            + "7.  METER USAGE -current -app <appId | appName>; \n"
            + "    List the usage and consumptions for all adapters in the application appId/appName and the current billing cycle. \n"
            + "8.  METER USAGE -itemized <billingId>; \n"
            + "    List the usage and consumptions for all adapters in the billing cycle billingId. \n"
            + "9.  METER USAGE -itemized <billingId> -app <appId | appName>; \n"
            + "    List the usage and consumptions for all adapters in the application appId/appName and the billing cycle billingId. \n"
            + "10. METER CONSUMPTION -aggregated <billingId> <itemId>; \n"
            + "    List the consumptions for all components in the billing cycle billingId and the adapter itemId. \n"
            + "11. METER CONSUMPTION -aggregated <billingId> <itemId> -app <appId | appName>; \n"
            + "    List the consumptions for all components in the billing cycle billingId, the adapter itemId and the application appId/appName. \n"
            + "12. METER CONSUMPTION -drilled <billingId> -component <componentId | componentName>; \n"
            + "    List the consumptions for the component componentId/componentName in the billing cycle billingId drilled down to the metering cycles. \n"
            + "13. METER CREDIT -awarded; \n" + "    List the awarded usage and consumption credits. \n"
            + "14. METER CREDIT -remaining; \n" + "    List the remaining usage and consumption credits. \n"
            + "15. METER CREDIT -applied <billingId>; \n"
            + "    List the usage and consumption credits applied in the billing cycle billingId. \n"
            + "16. METER CREDIT -depletion <creditId> -usage; \n"
            + "    List the cycles where the usage credit creditId is used. \n"
            + "17. METER CREDIT -depletion <creditId> -consumption; \n"
            + "    List the cycles where the consumption credit creditId is used. \n"
            + "18. METER RATE -adapter; \n" + "    List the usage rates and accelerators for different adapter tiers. \n"
            + "19. METER RATE -storage; \n" + "    List the usage rates for storage consumptions. \n"
            + "20. METER RATE -feature; \n" + "    List the usage accelerators for the features. \n"
            + "21. METER RATE -item <itemId>; \n" + "    List the metering rate and unit for the usage item itemId. \n"
            + "22. METER LIST -app; \n" + "    List the metered applications. \n"
            + "23. METER LIST -adapter; \n" + "    List all adapters. \n"
            + "24. METER LIST -adapter -used; \n" + "    List the used and metered adapters. \n"
            + "25. METER LIST -component; \n" + "    List the metered components, active and dropped. \n"
            + "26. METER LIST -component -active; \n" + "    List the metered components, active only. \n"
            + "27. METER CONFIG -kafka; \n"
            + "    Describe the configuration of the internal Kafka Cluster used by Persistent Streams. \n";

    /**
     * Help text for the SMS product, listing 21 forms that use -project and -byproject where the
     * general text uses -app and -byapp; dispatch does not check the product, so forms from either
     * text are matched either way.
     */
    private static final String smsUsage = "1.  METER CYCLE -billing; \n" + "    List the billing cycles. \n"
            + "2.  METER CYCLE -metering <billingId>; \n"
            + "    List the metering cycles for the billing cycle billingId. \n" + "3.  METER USAGE -summary; \n"
            + "    List the usage summaries for all billing cycles. \n" + "4.  METER USAGE -byproject <billingId>; \n"
            + "    List the usage and consumptions for all projects in the billing cycle billingId. \n"
            + "5.  METER USAGE -bycycle -project <projectId | projectName>; \n"
            + "    List the usage and consumptions for the project projectId/projectName in all billing cycles. \n"
            + "6.  METER USAGE -current -project <projectId | projectName>; \n"
            + "    List the usage and consumptions for all adapters in the project projectId/projectName and the current billing cycle. \n"
            + "7.  METER USAGE -itemized <billingId> -project <projectId | projectName>; \n"
            + "    List the usage and consumptions for all adapters in the project projectId/projectName and the billing cycle billingId. \n"
            + "8.  METER CONSUMPTION -aggregated <billingId> <itemId> -project <projectId | projectName>; \n"
            + "    List the consumptions for all components in the billing cycle billingId, the adapter itemId and the project projectId/projectName. \n"
            + "9.  METER CONSUMPTION -drilled <billingId> -component <componentId | componentName>; \n"
            + "    List the consumptions for the component componentId/componentName in the billing cycle billingId drilled down to the metering cycles. \n"
            + "10. METER CREDIT -awarded -project <projectId | projectName>; \n"
            + "    List the awarded usage and consumption credits for the project projectId/projectName. \n"
            + "11. METER CREDIT -remaining -project <projectId | projectName>; \n"
            + "    List the remaining usage and consumption credits for the project projectId/projectName. \n"
            + "12. METER CREDIT -applied <billingId> -project <projectId | projectName>; \n"
            + "    List the usage and consumption credits applied in the billing cycle billingId and the project projectId/projectName. \n"
            + "13. METER CREDIT -depletion <creditId> -usage; \n"
            + "    List the cycles where the usage credit creditId is used. \n"
            + "14. METER CREDIT -depletion <creditId> -consumption; \n"
            + "    List the cycles where the consumption credit creditId is used. \n"
            + "15. METER RATE -sms; \n" + "    List the usage rates for different SMS tiers. \n"
            + "16. METER LIST -project; \n" + "    List the SMS projects and applications. \n"
            + "17. METER LIST -adapter; \n" + "    List the SMS adapters. \n"
            + "18. METER LIST -adapter -used; \n" + "    List the metered adapters. \n"
            + "19. METER LIST -component; \n" + "    List the metered components, active and dropped. \n"
            + "20. METER LIST -component -active; \n" + "    List the metered components, active only. \n"
            + "21. METER CONFIG -kafka; \n"
            + "    Describe the configuration of the internal Kafka Cluster used by Persistent Streams. \n";

    /**
     * Prints one of the two help texts through the context's renderer, choosing the SMS text when
     * Configs.isSmsProduct() returns true.
     */
    public static void showUsage(Context ctx) {
        if (Configs.isSmsProduct()) {
            CommandLineProcessor.printfln(smsUsage, ctx.getRenderer());
        } else {
            CommandLineProcessor.printfln(usage, ctx.getRenderer());
        }
    }

    /**
     * Entry point for a METER command. The context supplies the output form, the renderer and the
     * auth token, and the other parameters are the parsed parts of the command. It returns a
     * Jettison JSONObject or JSONArray for API callers and the printed text for everyone else, and
     * it throws IllegalArgumentException when the command word is unknown or no report shape
     * matched.
     */
    public static Object showMeteringReport(String command, String subj, List<Integer> args, String auxSubj,
            List<String> auxArgs, Context ctx) throws JSONException {
        Object result = null;
        // JSON is produced only when the caller is the API and every other caller kind gets
        // console text; the flag is computed here once and travels with the remote call, so the
        // serving member builds the same form.
        boolean returnJson = (ctx.getCaller() == Context.Caller.API);

        // Client members run the report on a server member.
        if (HazelcastSingleton.isClientMember()) {
            // The report inputs, the flag and the caller's token are packed into a
            // RemoteMeteringReport that DistributedExecutionManager runs on any member of the
            // Hazelcast instance; whatever that member returns is handled below exactly like a
            // local result.
            result = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
                    new RemoteMeteringReport(command, subj, args, auxSubj, auxArgs, returnJson, ctx.getAuthToken()));
        } else {
            // Members that are not clients build a fresh handler and run the same local path that
            // RemoteMeteringReport.call uses.
            MeteringCommandHandler cmd = new MeteringCommandHandler();
            result = cmd.localMeteringReport(command, subj, args, auxSubj, auxArgs, returnJson, ctx.getAuthToken());
        }

        // A null result means the argument shape matched no branch of the per-command method, or
        // the chosen API call itself returned null; both end as an invalid-argument exception
        // naming the command.
        if (result != null) {
            if (returnJson) {
                // The cast expects the web API to return Jackson nodes, which are converted so
                // that API callers receive Jettison objects.
                return jackson2Jettison((JsonNode) result);
            } else {
                // Console text is printed here and also returned, so the caller gets the same
                // string that was shown.
                CommandLineProcessor.printfln((String) result, ctx.getRenderer());
                return result;
            }
        } else {
            throw new IllegalArgumentException("Invalid argument(s) for metering command: " + command);
        }
    }

    // Convert Jackson JSON objects to Jettison JSON objects.
    private static Object jackson2Jettison(JsonNode jackson) throws JSONException {
        // Conversion goes through text: the Jackson node is written out with toString and parsed
        // again by a JSONTokener. Object nodes become a JSONObject and array nodes a JSONArray,
        // while any other node kind, such as a plain value, keeps this initial JSONObject.NULL.
        Object jettison = JSONObject.NULL;
        if (jackson instanceof ObjectNode) {
            jettison = new JSONObject(new JSONTokener(jackson.toString()));
        } else if (jackson instanceof ArrayNode) {
            jettison = new JSONArray(new JSONTokener(jackson.toString()));
        }
        return jettison;
    }

    /**
     * Handles METER CYCLE. A branch matches only on an exact shape: which of args, auxSubj and
     * auxArgs are null, and how many elements the lists hold. Any other shape returns null. For
     * example, subj "metering" with args [7] and no auxiliary parts calls getMeteringCycles(7L,
     * token).
     */
    private Object getCycleReport(String subj, List<Integer> args, String auxSubj, List<String> auxArgs,
            boolean returnJson, AuthToken token) {
        Object result = null;

        // METER CYCLE -billing
        if (args == null && subj.equals("billing") && auxArgs == null && auxSubj == null) {
            // Each branch here and in the methods below calls the same-named method on either
            // webApi or consoleApi, so the two APIs must offer matching operations.
            if (returnJson) {
                result = webApi.getBillingCycles(token);
            } else {
                result = consoleApi.getBillingCycles(token);
            }
        }
        // METER CYCLE -metering <billingId>;
        else if (args != null && args.size() == 1 && subj.equals("metering") && auxArgs == null && auxSubj == null) {
            // The Integer argument is unboxed and widened to long for the billing id.
            long billingId = args.get(0);
            if (returnJson) {
                result = webApi.getMeteringCycles(billingId, token);
            } else {
                result = consoleApi.getMeteringCycles(billingId, token);
            }
        }

        return result;

    }

    /**
     * Handles METER USAGE. Branches are tried from top to bottom, and one subject can appear with
     * or without an auxiliary part. For example, "current" occurs alone, with "app" and with
     * "project", and the null and size checks on auxArgs let exactly one of those three branches
     * match a given input.
     */
    private Object getUsageReport(String subj, List<Integer> args, String auxSubj, List<String> auxArgs,
            boolean returnJson, AuthToken token) {
        Object result = null;

        // METER USAGE -summary
        if (args == null && subj.equals("summary") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getUsageSummaries(token);
            } else {
                result = consoleApi.getUsageSummaries(token);
            }
        }
        // METER USAGE -byapp <billingId>;
        else if (args != null && args.size() == 1 && subj.equals("byapp") && auxArgs == null && auxSubj == null) {
            // "byapp" and "byproject" both take one billing id and differ only in the API method
            // they reach.
            long billingId = args.get(0);
            if (returnJson) {
                result = webApi.getAppUsage(billingId, token);
            } else {
                result = consoleApi.getAppUsage(billingId, token);
            }
        }
        // METER USAGE -byproject <billingId>;
        else if (args != null && args.size() == 1 && subj.equals("byproject") && auxArgs == null && auxSubj == null) {
            long billingId = args.get(0);
            if (returnJson) {
                result = webApi.getProjectUsage(billingId, token);
            } else {
                result = consoleApi.getProjectUsage(billingId, token);
            }
        }
        // METER USAGE -bycycle -app <appId | appName>;
        else if (args == null && subj.equals("bycycle") && auxArgs != null && auxArgs.size() == 1 && auxSubj.equals("app")) {
            // The app id or name is passed through as given, with its case kept, because only the
            // command words and subjects are lowercased.
            String appId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getCycleUsage(appId, token);
            } else {
                result = consoleApi.getCycleUsage(appId, token);
            }
        }
        // METER USAGE -bycycle -project <projectId | projectName>;
        else if (args == null && subj.equals("bycycle") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("project")) {
            // Same call as the app branch above; the auxiliary subject only selects the branch,
            // and the single string reaches the same getCycleUsage overload.
            String projectId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getCycleUsage(projectId, token);
            } else {
                result = consoleApi.getCycleUsage(projectId, token);
            }
        }
        // METER USAGE -current;
        else if (args == null && subj.equals("current") && auxArgs == null && auxSubj == null) {
            // The bare "current" form needs all three other parts to be null, so "current" with an
            // auxiliary subject falls through to the app or project branches below.
            if (returnJson) {
                result = webApi.getCurrentUsage(token);
            } else {
                result = consoleApi.getCurrentUsage(token);
            }
        }
        // METER USAGE -current -app <appId | appName>;
        else if (args == null && subj.equals("current") && auxArgs != null && auxArgs.size() == 1 && auxSubj.equals("app")) {
            String appId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getCurrentUsage(appId, token);
            } else {
                result = consoleApi.getCurrentUsage(appId, token);
            }
        }
        // METER USAGE -current -project <projectId | projectName>;
        else if (args == null && subj.equals("current") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("project")) {
            // As with cycle usage, the project form uses the same one-string getCurrentUsage
            // overload as the app form.
            String projectId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getCurrentUsage(projectId, token);
            } else {
                result = consoleApi.getCurrentUsage(projectId, token);
            }
        }
        // METER USAGE -itemized <billingId>;
        else if (args != null && args.size() == 1 && subj.equals("itemized") && auxArgs == null && auxSubj == null) {
            long billingId = args.get(0);
            if (returnJson) {
                result = webApi.getItemizedUsage(billingId, token);
            } else {
                result = consoleApi.getItemizedUsage(billingId, token);
            }
        }
        // METER USAGE -itemized <billingId> -app <appId | appName>;
        else if (args != null && args.size() == 1 && subj.equals("itemized") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("app")) {
            // Worked case: subj "itemized", args [5], auxSubj "app" and auxArgs ["orders"] skip
            // the bare itemized branch because auxArgs is not null, match here, and call
            // getItemizedUsage(5L, "orders", token).
            long billingId = args.get(0);
            String appId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getItemizedUsage(billingId, appId, token);
            } else {
                result = consoleApi.getItemizedUsage(billingId, appId, token);
            }
        }
        // METER USAGE -itemized <billingId> -project <projectId | projectName>;
        else if (args != null && args.size() == 1 && subj.equals("itemized") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("project")) {
            long billingId = args.get(0);
            // The project form reaches the same two-argument getItemizedUsage overload as the app
            // form.
            String projectId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getItemizedUsage(billingId, projectId, token);
            } else {
                result = consoleApi.getItemizedUsage(billingId, projectId, token);
            }
        }

        return result;

    }

    /**
     * Handles METER CONSUMPTION. "aggregated" takes exactly two integers, and "drilled" takes one
     * integer plus the "component" auxiliary subject with one string; an argument count other than
     * the one a branch expects returns null.
     */
    private Object getConsumptionReport(String subj, List<Integer> args, String auxSubj, List<String> auxArgs,
            boolean returnJson, AuthToken token) {
        Object result = null;

        //  METER CONSUMPTION -aggregated <billingId> <itemId>;
        if (args != null && args.size() == 2 && subj.equals("aggregated") && auxArgs == null && auxSubj == null) {
            // Position decides meaning: args [12, 3] gives billing id 12L and item id 3, and
            // swapping them would ask for a different cycle and item.
            long billingId = args.get(0);
            int itemId = args.get(1);
            if (returnJson) {
                result = webApi.getAggregatedConsumption(billingId, itemId, token);
            } else {
                result = consoleApi.getAggregatedConsumption(billingId, itemId, token);
            }
        }
        // METER CONSUMPTION -aggregated <billingId> <itemId> -app <appId | appName>;
        else if (args != null && args.size() == 2 && subj.equals("aggregated") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("app")) {
            long billingId = args.get(0);
            // The item id stays an int, unlike the billing id, which is widened to long.
            int itemId = args.get(1);
            String appId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getAggregatedConsumption(billingId, itemId, appId, token);
            } else {
                result = consoleApi.getAggregatedConsumption(billingId, itemId, appId, token);
            }
        }
        // METER CONSUMPTION -aggregated <billingId> <itemId> -project <projectId | projectName>;
        else if (args != null && args.size() == 2 && subj.equals("aggregated") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("project")) {
            long billingId = args.get(0);
            int itemId = args.get(1);
            // The project form uses the same four-argument getAggregatedConsumption overload as
            // the app form.
            String projectId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getAggregatedConsumption(billingId, itemId, projectId, token);
            } else {
                result = consoleApi.getAggregatedConsumption(billingId, itemId, projectId, token);
            }
        }
        // METER CONSUMPTION -drilled <billingId> -component <componentId | componentName>;
        else if (args != null && args.size() == 1 && subj.equals("drilled") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("component")) {
            long billingId = args.get(0);
            // The component may be given by id or by name, and the string is handed over unchanged
            // for the API to resolve.
            String componentId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getDrilledConsumption(billingId, componentId, token);
            } else {
                result = consoleApi.getDrilledConsumption(billingId, componentId, token);
            }
        }

        return result;

    }

    /**
     * Handles METER CREDIT. "awarded" and "remaining" each come bare or with a project, "applied"
     * takes a billing id with or without a project, and "depletion" takes a credit id plus a
     * one-word auxiliary subject.
     */
    private Object getCreditReport(String subj, List<Integer> args, String auxSubj, List<String> auxArgs,
            boolean returnJson, AuthToken token) {
        Object result = null;

        // METER CREDIT -awarded
        if (args == null && subj.equals("awarded") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getAwardedCredits(token);
            } else {
                result = consoleApi.getAwardedCredits(token);
            }
        }
        // METER CREDIT -awarded -project <projectId | projectName>;
        else if (args == null && subj.equals("awarded") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("project")) {
            // Project-scoped credit forms are matched whatever the product, even though only the
            // SMS help text lists them.
            String projectId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getAwardedCredits(projectId, token);
            } else {
                result = consoleApi.getAwardedCredits(projectId, token);
            }
        }
        // METER CREDIT -remaining;
        else if (args == null && subj.equals("remaining") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getRemainingCredits(token);
            } else {
                result = consoleApi.getRemainingCredits(token);
            }
        }
        // METER CREDIT -remaining -project <projectId | projectName>;
        else if (args == null && subj.equals("remaining") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("project")) {
            String projectId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getRemainingCredits(projectId, token);
            } else {
                result = consoleApi.getRemainingCredits(projectId, token);
            }
        }
        // METER CREDIT -applied <billingId>;
        else if (args != null && args.size() == 1 && subj.equals("applied") && auxArgs == null && auxSubj == null) {
            // The billing id is an Integer argument widened to long, as elsewhere.
            long billingId = args.get(0);
            if (returnJson) {
                result = webApi.getAppliedCredits(billingId, token);
            } else {
                result = consoleApi.getAppliedCredits(billingId, token);
            }
        }
        // METER CREDIT -applied <billingId> -project <projectId | projectName>;
        else if (args != null && args.size() == 1 && subj.equals("applied") && auxArgs != null && auxArgs.size() == 1
                && auxSubj.equals("project")) {
            long billingId = args.get(0);
            String projectId = auxArgs.get(0);
            if (returnJson) {
                result = webApi.getAppliedCredits(billingId, projectId, token);
            } else {
                result = consoleApi.getAppliedCredits(billingId, projectId, token);
            }
        }
        // METER CREDIT -depletion <creditId> -usage;
        else if (args != null && args.size() == 1 && subj.equals("depletion") && auxArgs == null && "usage".equals(auxSubj)) {
            // In the depletion forms the auxiliary subject has no arguments, and the literal is
            // compared first, so a null auxSubj simply fails to match; the credit id is widened to
            // long.
            long creditId = args.get(0);
            if (returnJson) {
                result = webApi.getUsageCreditDepletions(creditId, token);
            } else {
                result = consoleApi.getUsageCreditDepletions(creditId, token);
            }
        }
        // METER CREDIT -depletion <creditId> -consumption;
        else if (args != null && args.size() == 1 && subj.equals("depletion") && auxArgs == null
                && "consumption".equals(auxSubj)) {
            // Same credit id handling as the usage branch, but the consumption word routes to the
            // consumption depletion call.
            long creditId = args.get(0);
            if (returnJson) {
                result = webApi.getConsumptionCreditDepletions(creditId, token);
            } else {
                result = consoleApi.getConsumptionCreditDepletions(creditId, token);
            }
        }

        return result;

    }

    /**
     * Handles METER LIST. The "-used" and "-active" modifiers arrive as the auxiliary subject with
     * no auxiliary arguments, and the plain "adapter" and "component" forms are tested before
     * them, so a null auxSubj is matched by those earlier branches.
     */
    private Object getListReport(String subj, List<Integer> args, String auxSubj, List<String> auxArgs,
            boolean returnJson, AuthToken token) {
        Object result = null;

        // METER LIST -project
        if (args == null && subj.equals("project") && auxArgs == null && auxSubj == null) {
            // The project and application lists come from separate calls; the help texts show
            // "project" only for SMS and "app" only for the general product.
            if (returnJson) {
                result = webApi.getProjects(token);
            } else {
                result = consoleApi.getProjects(token);
            }
        }
        // METER LIST -app
        else if (args == null && subj.equals("app") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getApplications(token);
            } else {
                result = consoleApi.getApplications(token);
            }
        }
        // METER LIST -adapter
        else if (args == null && subj.equals("adapter") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getAdapters(token);
            } else {
                result = consoleApi.getAdapters(token);
            }
        }
        // METER LIST -adapter -used
        else if (args == null && subj.equals("adapter") && auxArgs == null && auxSubj.equals("used")) {
            if (returnJson) {
                result = webApi.getUsedAdapters(token);
            } else {
                result = consoleApi.getUsedAdapters(token);
            }
        }
        // METER LIST -component
        else if (args == null && subj.equals("component") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getComponents(token);
            } else {
                result = consoleApi.getComponents(token);
            }
        }
        // METER LIST -component -active
        else if (args == null && subj.equals("component") && auxArgs == null && auxSubj.equals("active")) {
            if (returnJson) {
                result = webApi.getActiveComponents(token);
            } else {
                result = consoleApi.getActiveComponents(token);
            }
        }

        return result;

    }

    /**
     * Handles METER RATE. Only "item" takes an argument, one integer used as an int item id
     * without widening; the other four subjects need all argument parts to be null.
     */
    private Object getRateReport(String subj, List<Integer> args, String auxSubj, List<String> auxArgs,
            boolean returnJson, AuthToken token) {
        Object result = null;

        // METER RATE -feature
        if (args == null && subj.equals("feature") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getFeatureRates(token);
            } else {
                result = consoleApi.getFeatureRates(token);
            }
        }
        // METER RATE -storage
        else if (args == null && subj.equals("storage") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getStorageRates(token);
            } else {
                result = consoleApi.getStorageRates(token);
            }
        }
        // METER RATE -adapter
        else if (args == null && subj.equals("adapter") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getAdapterRates(token);
            } else {
                result = consoleApi.getAdapterRates(token);
            }
        }
        // METER RATE -item <itemId>;
        else if (args != null && args.size() == 1 && subj.equals("item") && auxArgs == null && auxSubj == null) {
            int itemId = args.get(0);
            if (returnJson) {
                result = webApi.getItemRate(itemId, token);
            } else {
                result = consoleApi.getItemRate(itemId, token);
            }
        }
        // METER RATE -sms
        else if (args == null && subj.equals("sms") && auxArgs == null && auxSubj == null) {
            // The SMS rate form is matched whatever the product, even though only the SMS help
            // text lists it.
            if (returnJson) {
                result = webApi.getSmsRate(token);
            } else {
                result = consoleApi.getSmsRate(token);
            }
        }

        return result;

    }

    /**
     * Handles METER CONFIG; only the "kafka" subject with no arguments or auxiliary parts matches,
     * and anything else returns null.
     */
    private Object getConfigReport(String subj, List<Integer> args, String auxSubj, List<String> auxArgs,
            boolean returnJson, AuthToken token) {
        Object result = null;

        // METER CONFIG -kafka
        if (args == null && subj.equals("kafka") && auxArgs == null && auxSubj == null) {
            if (returnJson) {
                result = webApi.getKafkaConfig(token);
            } else {
                result = consoleApi.getKafkaConfig(token);
            }
        }

        return result;

    }

    /**
     * Local execution shared by both paths in showMeteringReport: it is always called on a new
     * handler, so creating only the API that returnJson needs leaves the other field null for this
     * handler's whole life.
     */
    private Object localMeteringReport(String command, String subj, List<Integer> args, String auxSubj,
            List<String> auxArgs, boolean returnJson, AuthToken token) {
        if (returnJson) {
            webApi = new MeteringWebApi();
        } else {
            consoleApi = new MeteringConsoleApi();
        }
        // Lowercasing makes command words and subjects case-insensitive, so "USAGE" with "Current"
        // matches the lowercase literals. Argument lists pass through untouched, so app, project
        // and component names keep their case.
        command = command == null ? null : command.toLowerCase();
        subj = subj == null ? null : subj.toLowerCase();
        auxSubj = auxSubj == null ? null : auxSubj.toLowerCase();

        Object result;

        // Unknown command words throw here. Known words whose arguments fit no branch return null
        // from their method, and showMeteringReport turns that into its own exception.
        switch (command) {

        case "cycle":
            result = getCycleReport(subj, args, auxSubj, auxArgs, returnJson, token);
            break;
        case "usage":
            result = getUsageReport(subj, args, auxSubj, auxArgs, returnJson, token);
            break;
        case "consumption":
            result = getConsumptionReport(subj, args, auxSubj, auxArgs, returnJson, token);
            break;
        case "credit":
            result = getCreditReport(subj, args, auxSubj, auxArgs, returnJson, token);
            break;
        case "rate":
            result = getRateReport(subj, args, auxSubj, auxArgs, returnJson, token);
            break;
        case "list":
            result = getListReport(subj, args, auxSubj, auxArgs, returnJson, token);
            break;
        case "config":
            result = getConfigReport(subj, args, auxSubj, auxArgs, returnJson, token);
            break;
        default:
            throw new IllegalArgumentException("Invalid metering command: " + command);
        }
        return result;
    }

    /**
     * Carries a report request to another cluster member as a RemoteCall. Its fields hold inputs
     * already settled on the calling side, including the output form and the caller's token, so
     * the executing member never sees the caller's Context.
     */
    private static class RemoteMeteringReport implements RemoteCall<Object> {

        private String command;
        private String subj;
        private List<Integer> args;
        private String auxSubj;
        private List<String> auxArgs;
        /**
         * Output form decided on the calling member; this boxed value is unboxed when it is passed
         * to localMeteringReport.
         */
        private Boolean returnJson;
        /**
         * The caller's token is forwarded so that the API calls on the executing member are made
         * with the caller's identity rather than one of that member's own.
         */
        private AuthToken token;

        public RemoteMeteringReport(String command, String subj, List<Integer> args, String auxSubj,
                List<String> auxArgs, Boolean returnJson, AuthToken token) {
            this.command = command;
            this.subj = subj;
            this.args = args;
            this.auxSubj = auxSubj;
            this.auxArgs = auxArgs;
            this.returnJson = returnJson;
            this.token = token;
        }

        /**
         * Runs on the executing member. It builds a new handler, runs the same local dispatch, and
         * returns the raw JsonNode or text; conversion and printing happen back in
         * showMeteringReport on the calling side.
         */
        @Override
        public Object call() {
            MeteringCommandHandler cmd = new MeteringCommandHandler();
            return cmd.localMeteringReport(command, subj, args, auxSubj, auxArgs, returnJson, token);
        }

    }
}
