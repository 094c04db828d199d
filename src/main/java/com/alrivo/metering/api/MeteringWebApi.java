/*
 * Exposes metering queries and updates as JSON: each public method wraps one call to a shared
 * ApiProcessor in an ApiCall lambda and hands it to execute. execute creates the processor on
 * first use, runs the call, and converts the returned object into a Jackson tree through the
 * shared object mapper. A NoSuchElementException becomes a JSON null with a warning, while any
 * other failure is logged and rethrown as MeteringException. Several public methods differ only in
 * a flag or a null project id passed to the same processor method.
 */
package com.alrivo.metering.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.uuid.AuthToken;

import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeteringWebApi extends MeteringApi {
    
    private static final Logger logger = LogManager.getLogger(MeteringWebApi.class);
    /**
     * One processor per instance, shared by all calls made through it; made by the first call, so
     * that registering this API does not open the metering store.
     */
    private ApiProcessor processor;

    /**
     * Runs one wrapped processor call and returns its result as a JsonNode; every public method
     * funnels through here, so logging and error translation happen in one place.
     */
    private JsonNode execute(ApiCall apiCall) {
        try {
            // This must run before apiCall.execute(): each lambda reads the processor field only
            // when it runs, so it sees the instance made here, even on the very first call.
            if (processor == null) {
                processor = new ApiProcessor();
            }
            // ApiCall lets checked exceptions out of the processor call; they are caught below,
            // which a plain Supplier would not permit.
            Object result = apiCall.execute();
            // valueToTree maps the returned object to a tree of matching shape, for example a List
            // becomes an array node and a bean an object node.
            JsonNode jsonResult = ObjectMapperFactory.getInstance().valueToTree(result);

            return jsonResult;
        } catch (NoSuchElementException e) {
            logger.warn(e.getMessage());
            return NullNode.getInstance();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MeteringException(e);
        }
    }

    /**
     * Every public method has this shape: a lambda over one processor call with the caller's
     * arguments and token, run by execute; the token is passed through unchanged.
     */
    public JsonNode getProjects(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getProjects(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getApplications(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getApplications(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getAdapters(AuthToken authToken) {
        // getAdapters and getUsedAdapters share one processor method and differ only in the
        // boolean: false here, true for the used list.
        ApiCall apiCall = () -> {
            return processor.getAdapters(false, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getUsedAdapters(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getAdapters(true, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getComponents(AuthToken authToken) {
        // Same pairing as the adapters: false here, true from getActiveComponents.
        ApiCall apiCall = () -> {
            return processor.getComponents(false, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getActiveComponents(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getComponents(true, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getFeatureRates(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getFeatureRates(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getStorageRates(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getStorageRates(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getAdapterRates(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getAdapterRates(authToken);
        };
        return execute(apiCall);
    }

    /**
     * The JSON body is forwarded as given; the processor's return value, not the input, becomes
     * the response.
     */
    public JsonNode putAdapterRates(JsonNode adapterRates, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.putAdapterRates(adapterRates, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getSmsRate(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getSmsRate(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode putSmsRate(JsonNode smsRate, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.putSmsRate(smsRate, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getItemRate(Integer itemId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getItemRate(itemId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getBillingCycles(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getBillingCycles(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode putBillingCycles(JsonNode billingCycles, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.putBillingCycles(billingCycles, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getMeteringCycles(Long billingId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getMeteringCycles(billingId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getUsageSummaries(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getUsageSummaries(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getAppUsage(Long billingId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getAppUsage(billingId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getProjectUsage(Long billingId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getProjectUsage(billingId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getCycleUsage(String appId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getCycleUsage(appId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getCurrentUsage(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getCurrentUsage(authToken);
        };
        return execute(apiCall);
    }

    /**
     * This overload calls the processor's matching overload with the extra projectId; the two
     * differ only in that argument.
     */
    public JsonNode getCurrentUsage(String projectId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getCurrentUsage(projectId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getItemizedUsage(Long billingId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getItemizedUsage(billingId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getItemizedUsage(Long billingId, String projectId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getItemizedUsage(billingId, projectId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getAggregatedConsumption(Long consumptionId,
            Integer itemId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getAggregatedConsumption(consumptionId, itemId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getAggregatedConsumption(Long consumptionId,
            Integer itemId, String projectId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getAggregatedConsumption(consumptionId, itemId, projectId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getDrilledConsumption(Long consumptionId,
            String componentId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getDrilledConsumption(consumptionId, componentId, authToken);
        };
        return execute(apiCall);
    }

    /**
     * All four credit getters use one processor call: the first argument is the project id, or
     * null in the overloads without one, and the boolean is false for awarded and true for
     * remaining credits.
     */
    public JsonNode getAwardedCredits(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getCredits(null, false, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getAwardedCredits(String projectId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getCredits(projectId, false, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getRemainingCredits(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getCredits(null, true, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getRemainingCredits(String projectId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getCredits(projectId, true, authToken);
        };
        return execute(apiCall);
    }

    /**
     * Usage and consumption credit awards go to separate processor methods; both forward the JSON
     * credit unchanged.
     */
    public JsonNode putUsageCreditAward(JsonNode credit, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.putUsageCredit(credit, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode putConsumptionCreditAward(JsonNode credit, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.putConsumptionCredit(credit, authToken);
        };
        return execute(apiCall);
    }

    /**
     * Without a projectId, null is passed in the project position of getAppliedCredits.
     */
    public JsonNode getAppliedCredits(Long billingId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getAppliedCredits(billingId, null, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getAppliedCredits(Long billingId, String projectId,
            AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getAppliedCredits(billingId, projectId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getUsageCreditDepletions(Long creditId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getUsageCreditDepletions(creditId, authToken);
        };
        return execute(apiCall);
    }

    public JsonNode getConsumptionCreditDepletions(Long creditId, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getConsumptionCreditDepletions(creditId, authToken);
        };
        return execute(apiCall);
    }

    /**
     * Kafka settings are read and written through the same execute path, so a failure here also
     * surfaces as MeteringException.
     */
    public JsonNode getKafkaConfig(AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.getKafkaConfig(authToken);
        };
        return execute(apiCall);
    }

    public JsonNode putKafkaConfig(JsonNode kafkaConfig, AuthToken authToken) {
        ApiCall apiCall = () -> {
            return processor.putKafkaConfig(kafkaConfig, authToken);
        };
        return execute(apiCall);
    }

    /**
     * Functional interface behind every lambda above; its execute may throw any checked exception,
     * so processor methods need no local try blocks.
     */
    private interface ApiCall {
        Object execute() throws Exception;
    }
}
