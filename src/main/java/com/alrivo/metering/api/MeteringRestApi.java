/*
 * Serves metering data over HTTP under /metering. Each public handler builds a small lambda that
 * calls the shared ApiProcessor, then hands it to execute. execute reads the caller's auth token,
 * runs the lambda and returns the result as a JSON string body. GET handlers build ApiGetCall
 * lambdas that get only the token; POST handlers build ApiPostCall lambdas that also get the
 * request body parsed as a JSON tree. Query parameters are checked before the lambda is built, and
 * a bad combination becomes a lambda that calls the processor's exceptionIllegalArgument, so that
 * failure is raised inside execute like any other.
 */
package com.alrivo.metering.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.metering.api.dto.ErrorMessageDto;
import com.alrivo.metering.common.Configs;
import com.alrivo.rest.apiv2.Utility;
import com.alrivo.uuid.AuthToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Path("/metering")
@Consumes ({ "application/json", "text/plain" })
@Produces ({ "application/json", "text/plain" })
public class MeteringRestApi extends MeteringApi {

  private static final Logger logger = LogManager.getLogger(MeteringRestApi.class);

  // Single processor used by every handler of this instance. Handlers keep no state of their own
  // and pass the token into each processor call rather than storing it.
  private final ApiProcessor processor = new ApiProcessor();

  // Route list returned by apiBase when Configs.isSmsProduct() is false. It is descriptive text
  // only: routing comes from the JAX-RS annotations below. Adding, renaming or removing a handler
  // therefore needs a matching hand edit here, and every annotated route stays reachable whether
  // or not it is listed.
  private final String[] endpoints = new String[]{
      "GET  /metering",
      "POST /metering/cycle/billing",
      "GET  /metering/cycle/billing",
      "GET  /metering/cycle/metering?billingId={billingId}",
      "GET  /metering/usage/summary",
      "GET  /metering/usage/app?billingId={billingId}",
      "GET  /metering/usage/cycle?appId={appId}",
      "GET  /metering/usage/cycle?appName={appName}",
      "GET  /metering/usage/current",
      "GET  /metering/usage/current?appId={appId}",
      "GET  /metering/usage/current?appName={appName}",
      "GET  /metering/usage/itemized?billingId={billingId}",
      "GET  /metering/usage/itemized?billingId={billingId}&appId={appId}",
      "GET  /metering/usage/itemized?billingId={billingId}&appName={appName}",
      "GET  /metering/consumption/aggregated?billingId={billingId}&itemId={itemId}",
      "GET  /metering/consumption/aggregated?billingId={billingId}&itemId={itemId}&appId={appId}",
      "GET  /metering/consumption/aggregated?billingId={billingId}&itemId={itemId}&appName={appName}",
      "GET  /metering/consumption/drilled?billingId={billingId}&componentId={componentId}",
      "GET  /metering/consumption/drilled?billingId={billingId}&componentName={componentName}",
      "POST /metering/credit/awarded/usage",
      "POST /metering/credit/awarded/consumption",
      "GET  /metering/credit/awarded",
      "GET  /metering/credit/awarded?remaining=true",
      "GET  /metering/credit/applied?billingId={billingId}",
      "GET  /metering/credit/depletion?usageCreditId={creditId}",
      "GET  /metering/credit/depletion?consumptionCreditId={creditId}",
      "POST /metering/rate/plan",
      "POST /metering/rate/adapter",
      "GET  /metering/rate/adapter",
      "GET  /metering/rate/storage",
      "GET  /metering/rate/feature",
      "GET  /metering/rate/item?itemId={itemId}",
      "GET  /metering/list/application",
      "GET  /metering/list/adapter",
      "GET  /metering/list/adapter?used=true",
      "GET  /metering/list/component",
      "GET  /metering/list/component?active=true",
      "POST /metering/config/kafka",
      "GET  /metering/config/kafka"
  };

  // Route list returned by apiBase when Configs.isSmsProduct() is true. It names project routes
  // and the SMS rate routes where the other list names application routes and the adapter, storage
  // and feature rate routes. Like the other list it only describes routes and must be kept in step
  // with the handlers by hand.
  private final String[] smsEndpoints = new String[]{
      "GET  /metering",
      "POST /metering/cycle/billing",
      "GET  /metering/cycle/billing",
      "GET  /metering/cycle/metering?billingId={billingId}",
      "GET  /metering/usage/summary",
      "GET  /metering/usage/project?billingId={billingId}",
      "GET  /metering/usage/cycle?projectId={projectId}",
      "GET  /metering/usage/cycle?projectName={projectName}",
      "GET  /metering/usage/current?projectId={projectId}",
      "GET  /metering/usage/current?projectName={projectName}",
      "GET  /metering/usage/itemized?billingId={billingId}&projectId={projectId}",
      "GET  /metering/usage/itemized?billingId={billingId}&projectName={projectName}",
      "GET  /metering/consumption/aggregated?billingId={billingId}&itemId={itemId}&projectId={projectId}",
      "GET  /metering/consumption/aggregated?billingId={billingId}&itemId={itemId}&projectName={projectName}",
      "GET  /metering/consumption/drilled?billingId={billingId}&componentId={componentId}",
      "GET  /metering/consumption/drilled?billingId={billingId}&componentName={componentName}",
      "POST /metering/credit/awarded/usage",
      "POST /metering/credit/awarded/consumption",
      "GET  /metering/credit/awarded?projectId={projectId}",
      "GET  /metering/credit/awarded?projectName={projectName}",
      "GET  /metering/credit/awarded?projectId={projectId}&remaining=true",
      "GET  /metering/credit/awarded?projectName={projectName}&remaining=true",
      "GET  /metering/credit/applied?billingId={billingId}&projectId={projectId}",
      "GET  /metering/credit/applied?billingId={billingId}&projectName={projectName}",
      "GET  /metering/credit/depletion?usageCreditId={creditId}",
      "GET  /metering/credit/depletion?consumptionCreditId={creditId}",
      "POST /metering/rate/plan",
      "POST /metering/rate/sms",
      "GET  /metering/rate/sms",
      "GET  /metering/list/project",
      "GET  /metering/list/adapter",
      "GET  /metering/list/adapter?used=true",
      "GET  /metering/list/component",
      "GET  /metering/list/component?active=true",
      "POST /metering/config/kafka",
      "GET  /metering/config/kafka"
  };

  // Reads the whole request body as a Jackson tree for POST calls. Jackson's parse errors are
  // IOException subclasses, so a malformed JSON body also lands in the catch below, not only a
  // stream failure.
  private JsonNode extractPayload(final HttpServletRequest request) {
    try {
      final InputStream is = request.getInputStream();
      return ObjectMapperFactory.getFullInstance().readTree(is);
    } catch (IOException e) {
      // Rethrowing as IllegalArgumentException makes execute answer an unreadable or malformed
      // body with 400 Bad Request instead of 500.
      throw new IllegalArgumentException(e);
    }
  }

  // Runs one handler's call and builds the HTTP response; it is the single place where results are
  // serialized and exceptions become statuses. The lambda's interface must match the request verb,
  // because the switch casts by verb. A GET route needs an ApiGetCall and a POST route an
  // ApiPostCall; a mismatch would throw ClassCastException and fall into the 500 branch.
  private Response execute(final ApiCall apiCall, final HttpServletRequest request) {
    try {
      // The token is read before the verb is examined, so it is read for every request, including
      // those whose parameters already failed validation. Any exception raised while reading it
      // goes through the same status mapping below.
      final AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
      // Upper-casing makes the comparison independent of the method string's case. Only GET and
      // POST have branches; any other verb reaches the default case and is answered with 400.
      final String verb = request.getMethod().toUpperCase();
      JsonNode jsonResult;
      switch (verb) {
      case "GET":
        // result is declared in this case and reused by the POST case below. This is legal because
        // all switch cases share one block scope and each case assigns the variable before reading
        // it.
        Object result = ((ApiGetCall) apiCall).execute(token);
        jsonResult = ObjectMapperFactory.getFullInstance().valueToTree(result);
        break;
      case "POST":
        // The body is parsed only for POST and only after the token was read, so if reading the
        // token throws, the body is never read.
        final JsonNode payload = extractPayload(request);
        result = ((ApiPostCall) apiCall).execute(payload, token);
        jsonResult = ObjectMapperFactory.getFullInstance().valueToTree(result);
        break;
      default:
        throw new IllegalArgumentException("Invalid HTTP Verb: " + verb);
      }
      // If the conversion yields null, for instance when the processor returned null, NullNode
      // keeps the toString call below from failing. The reply is then the literal JSON null with
      // status 200.
      if (jsonResult == null) {
        jsonResult = NullNode.getInstance();
      }
      // The body is sent as an already-serialized JSON string, built by the same
      // ObjectMapperFactory instance used for every route.
      return Response.ok(jsonResult.toString()).build();
    } catch (Exception e) {
      // The first matching instanceof branch decides the status. For example, an IOException from
      // a bad POST body arrives wrapped in IllegalArgumentException and gives 400, while a
      // NoSuchElementException from the processor gives 404.
      final Response.Status status;
      if (e instanceof NoSuchElementException) {
        // A lookup miss is logged at warn level without a stack trace. The other client-error
        // branches log at error level, also without a trace.
        logger.warn(e.getMessage());
        status = Response.Status.NOT_FOUND;
      } else if (e instanceof IllegalArgumentException) {
        logger.error(e.getMessage());
        status = Response.Status.BAD_REQUEST;
      } else if (e instanceof UnsupportedOperationException) {
        logger.error(e.getMessage());
        status = Response.Status.BAD_REQUEST;
      } else if (e instanceof com.alrivo.exception.SecurityException) {
        logger.error(e.getMessage());
        status = Response.Status.FORBIDDEN;
      } else {
        // Only failures outside the listed types log the full stack trace, and they answer 500.
        logger.error(e.getMessage(), e);
        status = Response.Status.INTERNAL_SERVER_ERROR;
      }
      // Every error reply carries the exception message in an ErrorMessageDto. The message can be
      // null when the exception was created without one.
      final ErrorMessageDto message = new ErrorMessageDto(e.getMessage());
      return Response.status(status).entity(message).build();
    }
  }

  @GET
  @javax.ws.rs.Produces({ "application/json" })
  public Response apiBase(@Context final HttpServletRequest request) {
    // The list is chosen on each request from the product setting, not once at construction.
    final String[] messages = Configs.isSmsProduct() ? smsEndpoints : endpoints;
    // The chosen array travels with the token to the processor, which builds the base reply from
    // it.
    final ApiGetCall apiCall = (token) -> processor.getApiBaseMessage(messages, token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/list/project")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getProjects(@Context final HttpServletRequest request) {
    // Listed only in smsEndpoints, yet served in both modes, since nothing here checks the product
    // setting.
    final ApiGetCall apiCall = (token) -> processor.getProjects(token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/list/application")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getApplications(@Context final HttpServletRequest request) {
    // Listed only in endpoints, yet reachable in SMS mode as well, because routing ignores the
    // product setting.
    final ApiGetCall apiCall = (token) -> processor.getApplications(token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/list/adapter")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getAdapters(@Context final HttpServletRequest request,
      @DefaultValue("false") @QueryParam("used") final Boolean used)
  {
    // With @DefaultValue("false"), an absent used parameter becomes false. The text is converted
    // as Boolean parses strings, so only a case-insensitive "true" yields true: ?used=yes gives
    // false rather than an error.
    final ApiGetCall apiCall = (token) -> processor.getAdapters(used, token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/list/component")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getComponents(@Context final HttpServletRequest request,
      @DefaultValue("false") @QueryParam("active") final Boolean active)
  {
    // Same conversion as the used flag: a missing or non-"true" active value filters nothing and
    // passes false.
    final ApiGetCall apiCall = (token) -> processor.getComponents(active, token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/rate/feature")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getFeatureRates(@Context final HttpServletRequest request) {
    // The feature, storage and adapter rate routes appear only in the non-SMS list, but they are
    // registered unconditionally.
    final ApiGetCall apiCall = (token) -> processor.getFeatureRates(token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/rate/storage")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getStorageRates(@Context final HttpServletRequest request) {
    final ApiGetCall apiCall = (token) -> processor.getStorageRates(token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/rate/adapter")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getAdapterRates(@Context final HttpServletRequest request) {
    final ApiGetCall apiCall = (token) -> processor.getAdapterRates(token);
    return execute(apiCall, request);
  }

  @POST
  @Path("/rate/adapter")
  @javax.ws.rs.Produces({ "application/json" })
  @Consumes({ "application/json", "text/plain" })
  public Response putAdapterRates(@Context final HttpServletRequest request) {
    // Shares its path with the GET handler above; the verb alone decides which handler runs, and
    // therefore which lambda shape execute must receive.
    final ApiPostCall apiCall = (payload, token) -> processor.putAdapterRates(payload, token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/rate/sms")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getSmsRate(@Context final HttpServletRequest request) {
    final ApiGetCall apiCall = (token) -> processor.getSmsRate(token);
    return execute(apiCall, request);
  }

  @POST
  @Path("/rate/sms")
  @javax.ws.rs.Produces({ "application/json" })
  @Consumes({ "application/json", "text/plain" })
  public Response putSmsRate(@Context final HttpServletRequest request) {
    // The SMS rate routes are listed only in smsEndpoints. The POST body reaches the processor as
    // a parsed JSON tree, never as raw text.
    final ApiPostCall apiCall = (payload, token) -> processor.putSmsRate(payload, token);
    return execute(apiCall, request);
  }

  @POST
  @Path("/rate/plan")
  @javax.ws.rs.Produces({ "application/json" })
  @Consumes({ "application/json", "text/plain" })
  public Response putPlanRates(@Context final HttpServletRequest request) {
    // The plan-rate POST is listed in both route lists.
    final ApiPostCall apiCall = (payload, token) -> processor.putPlanRates(payload, token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/cycle/billing")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getBillingCycles(@Context final HttpServletRequest request) {
    final ApiGetCall apiCall = (token) -> processor.getBillingCycles(token);
    return execute(apiCall, request);
  }

  @POST
  @Path("/cycle/billing")
  @javax.ws.rs.Produces({ "application/json" })
  @Consumes({ "application/json", "text/plain" })
  public Response putBillingCycles(@Context final HttpServletRequest request) {
    // The same path also answers GET through getBillingCycles; only this POST form reads a body.
    final ApiPostCall apiCall = (payload, token) -> processor.putBillingCycles(payload, token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/rate/item")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getItemRate(@Context final HttpServletRequest request,
      @QueryParam("itemId") final Integer itemId)
  {
    final ApiGetCall apiCall;
    // A missing itemId is not rejected here. The error is deferred into the lambda so it is raised
    // inside execute and answered through the same mapping and ErrorMessageDto as processor
    // errors. A non-numeric itemId never reaches this method: JAX-RS fails the Integer conversion
    // first, which the specification answers with 404.
    if (itemId == null) {
      // The explicit <Object> type argument fixes the generic method's return type, so the lambda
      // matches ApiGetCall's Object result.
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: itemId");
    } else {
      apiCall = (token) -> processor.getItemRate(itemId, token);
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/cycle/metering")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getMeteringCycles(@Context final HttpServletRequest request,
      @QueryParam("billingId") final Long billingId)
  {
    final ApiGetCall apiCall;
    // Same deferred missing-parameter handling as getItemRate; a valid billingId goes straight to
    // the processor with the token.
    if (billingId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: billingId");
    } else {
      apiCall = (token) -> processor.getMeteringCycles(billingId, token);
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/usage/summary")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getUsageSummaries(@Context final HttpServletRequest request) {
    final ApiGetCall apiCall = (token) -> processor.getUsageSummaries(token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/usage/app")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getAppUsage(@Context final HttpServletRequest request,
      @QueryParam("billingId") final Long billingId)
  {
    final ApiGetCall apiCall;
    if (billingId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: billingId");
    } else {
      // /usage/app and /usage/project have the same shape, but each appears in only one route
      // list. Both stay registered in either mode.
      apiCall = (token) -> processor.getAppUsage(billingId, token);
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/usage/project")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getProjectUsage(@Context final HttpServletRequest request,
      @QueryParam("billingId") final Long billingId)
  {
    final ApiGetCall apiCall;
    if (billingId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: billingId");
    } else {
      apiCall = (token) -> processor.getProjectUsage(billingId, token);
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/usage/cycle")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getCycleUsage(@Context final HttpServletRequest request,
      @QueryParam("projectId") final String projectId,
      @QueryParam("projectName") final String projectName,
      @QueryParam("appId") final String appId,
      @QueryParam("appName") final String appName)
  {
    final ApiGetCall apiCall;
    // Exactly one of the four identifiers must be present: none gives the missing-parameter error,
    // and two or more fall to the conflicting branch. Example: ?projectName=p reaches the fourth
    // test, while ?projectId=a&appName=b matches no single-identifier test and ends in the final
    // else.
    if (projectId == null && appId == null && projectName == null && appName == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: projectId/projectName/appId/appName");
    } else if (projectId != null && appId == null && projectName == null && appName == null) {
      // All four single-identifier branches call the same one-string overload. The processor
      // receives the value without knowing which parameter carried it, so an id and a name with
      // equal text reach it identically.
      apiCall = (token) -> processor.getCycleUsage(projectId, token);
    } else if (projectId == null && appId != null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getCycleUsage(appId, token);
    } else if (projectId == null && appId == null && projectName != null && appName == null) {
      apiCall = (token) -> processor.getCycleUsage(projectName, token);
    } else if (projectId == null && appId == null && projectName == null && appName != null) {
      apiCall = (token) -> processor.getCycleUsage(appName, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameters: projectId/projectName/appId/appName");
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/usage/current")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getCurrentUsage(@Context final HttpServletRequest request,
      @QueryParam("projectId") final String projectId,
      @QueryParam("projectName") final String projectName,
      @QueryParam("appId") final String appId,
      @QueryParam("appName") final String appName)
  {
    final ApiGetCall apiCall;
    // Unlike /usage/cycle, supplying no identifier is valid here and selects the token-only
    // overload. Otherwise the same one-of-four rule applies, with the same conflicting-parameter
    // error.
    if (projectId == null && appId == null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getCurrentUsage(token);
    } else if (projectId != null && appId == null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getCurrentUsage(projectId, token);
    } else if (projectId == null && appId != null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getCurrentUsage(appId, token);
    } else if (projectId == null && appId == null && projectName != null && appName == null) {
      apiCall = (token) -> processor.getCurrentUsage(projectName, token);
    } else if (projectId == null && appId == null && projectName == null && appName != null) {
      apiCall = (token) -> processor.getCurrentUsage(appName, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameters: projectId/projectName/appId/appName");
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/usage/itemized")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getItemizedUsage(@Context final HttpServletRequest request,
      @QueryParam("billingId") final Long billingId,
      @QueryParam("projectId") final String projectId,
      @QueryParam("projectName") final String projectName,
      @QueryParam("appId") final String appId,
      @QueryParam("appName") final String appName)
  {
    final ApiGetCall apiCall;
    // billingId is checked first, so a request missing it gets that message even if its
    // identifiers also conflict. Once billingId is known to be non-null, longValue inside the
    // lambdas cannot throw NullPointerException.
    if (billingId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: billingId");
    } else if (projectId == null && appId == null && projectName == null && appName == null) {
      // No identifier selects the billing-only overload. Each single identifier goes to the
      // overload that also takes the raw string, as in getCycleUsage.
      apiCall = (token) -> processor.getItemizedUsage(billingId.longValue(), token);
    } else if (projectId != null && appId == null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getItemizedUsage(billingId.longValue(), projectId, token);
    } else if (projectId == null && appId != null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getItemizedUsage(billingId.longValue(), appId, token);
    } else if (projectId == null && appId == null && projectName != null && appName == null) {
      apiCall = (token) -> processor.getItemizedUsage(billingId.longValue(), projectName, token);
    } else if (projectId == null && appId == null && projectName == null && appName != null) {
      apiCall = (token) -> processor.getItemizedUsage(billingId.longValue(), appName, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameters: projectId/projectName/appId/appName");
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/consumption/aggregated")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getAggregatedConsumption(@Context final HttpServletRequest request,
      @QueryParam("billingId") final Long billingId,
      @QueryParam("itemId") final Integer itemId,
      @QueryParam("projectId") final String projectId,
      @QueryParam("projectName") final String projectName,
      @QueryParam("appId") final String appId,
      @QueryParam("appName") final String appName)
  {
    final ApiGetCall apiCall;
    // billingId and itemId are both required and reported together in one message. For example,
    // ?billingId=7 alone fails here before any project or app identifier is examined.
    if (billingId == null || itemId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: billingId/itemId");
    } else if (projectId == null && appId == null && projectName == null && appName == null) {
      // Both boxed values are unboxed inside the lambda. The null check above guarantees they are
      // set, so no NullPointerException can arise here.
      apiCall = (token) -> processor.getAggregatedConsumption(billingId.longValue(), itemId.intValue(), token);
    } else if (projectId != null && appId == null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getAggregatedConsumption(
          billingId.longValue(), itemId.intValue(), projectId, token);
    } else if (projectId == null && appId != null && projectName == null && appName == null) {
      apiCall = (token) -> processor.getAggregatedConsumption(
          billingId.longValue(), itemId.intValue(), appId, token);
    } else if (projectId == null && appId == null && projectName != null && appName == null) {
      apiCall = (token) -> processor.getAggregatedConsumption(
          billingId.longValue(), itemId.intValue(), projectName, token);
    } else if (projectId == null && appId == null && projectName == null && appName != null) {
      apiCall = (token) -> processor.getAggregatedConsumption(
          billingId.longValue(), itemId.intValue(), appName, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameters: projectId/projectName/appId/appName");
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/consumption/drilled")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getDrilledUsage(@Context final HttpServletRequest request,
      @QueryParam("billingId") final Long billingId,
      @QueryParam("componentId") final String componentId,
      @QueryParam("componentName") final String componentName)
  {
    final ApiGetCall apiCall;
    // The checks run in order: billingId, then whether any component identifier is present, then
    // exclusivity. So ?billingId=1&componentId=c&componentName=n gives the conflicting message,
    // while the same pair without billingId gives the billingId message.
    if (billingId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: billingId");
    } else if (componentId == null && componentName == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: componentId/componentName");
    } else if (componentId != null && componentName == null) {
      // billingId is passed as the boxed Long here, unlike the itemized and aggregated handlers,
      // which unbox it first.
      apiCall = (token) -> processor.getDrilledConsumption(billingId, componentId, token);
    } else if (componentId == null && componentName != null) {
      apiCall = (token) -> processor.getDrilledConsumption(billingId, componentName, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameter: componentId/componentName");
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/credit/awarded")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getCredits(@Context final HttpServletRequest request,
      @QueryParam("projectId") final String projectId,
      @QueryParam("projectName") final String projectName,
      @DefaultValue("false") @QueryParam("remaining") final Boolean remain)
  {
    final ApiGetCall apiCall;
    if (projectId == null && projectName == null) {
      // With no project identifier, an explicit null goes to the processor instead of a separate
      // overload. remaining defaults to false, like the list flags.
      apiCall = (token) -> processor.getCredits(null, remain, token);
    } else if (projectId != null && projectName == null) {
      // Id and name both reach the same parameter, so the processor sees only the string, not
      // which query parameter supplied it.
      apiCall = (token) -> processor.getCredits(projectId, remain, token);
    } else if (projectId == null && projectName != null) {
      apiCall = (token) -> processor.getCredits(projectName, remain, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameter: projectId/projectName");
    }
    return execute(apiCall, request);
  }

  @POST
  @Path("/credit/awarded/usage")
  @javax.ws.rs.Produces({ "application/json" })
  @Consumes({ "application/json", "text/plain" })
  public Response putAwardedUsageCredit(@Context final HttpServletRequest request) {
    // Usage and consumption credits are posted to separate paths, and each lambda forwards the
    // whole parsed body unchanged.
    final ApiPostCall apiCall = (payload, token) -> processor.putUsageCredit(payload, token);
    return execute(apiCall, request);
  }

  @POST
  @Path("/credit/awarded/consumption")
  @javax.ws.rs.Produces({ "application/json" })
  @Consumes({ "application/json", "text/plain" })
  public Response putAwardedConsumptionCredit(@Context final HttpServletRequest request) {
    final ApiPostCall apiCall = (payload, token) -> processor.putConsumptionCredit(payload, token);
    return execute(apiCall, request);
  }

  @GET
  @Path("/credit/applied")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getAppliedCredits(@Context final HttpServletRequest request,
      @QueryParam("billingId") final Long billingId,
      @QueryParam("projectId") final String projectId,
      @QueryParam("projectName") final String projectName)
  {
    final ApiGetCall apiCall;
    // billingId is mandatory here. Project filtering follows the same null-for-none convention as
    // getCredits, with the same conflict error when both id and name are given.
    if (billingId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: billingId");
    } else if (projectId == null && projectName == null) {
      apiCall = (token) -> processor.getAppliedCredits(billingId, null, token);
    } else if (projectId != null && projectName == null) {
      apiCall = (token) -> processor.getAppliedCredits(billingId, projectId, token);
    } else if (projectId == null && projectName != null) {
      apiCall = (token) -> processor.getAppliedCredits(billingId, projectName, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameter: projectId/projectName");
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/credit/depletion")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getCreditDepletions(@Context final HttpServletRequest request,
      @QueryParam("usageCreditId") final Long usageCreditId,
      @QueryParam("consumptionCreditId") final Long consumptionCreditId)
  {
    final ApiGetCall apiCall;
    // The two credit kinds are mutually exclusive: exactly one id must be present, and it decides
    // which depletion query runs. Both ids are Long, so a non-numeric value is rejected by JAX-RS
    // before this method runs.
    if (usageCreditId == null && consumptionCreditId == null) {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Missing query parameter: usageCreditId/consumptionCreditId");
    } else if (usageCreditId != null && consumptionCreditId == null) {
      apiCall = (token) -> processor.getUsageCreditDepletions(usageCreditId, token);
    } else if (usageCreditId == null && consumptionCreditId != null) {
      apiCall = (token) -> processor.getConsumptionCreditDepletions(consumptionCreditId, token);
    } else {
      apiCall = (token) -> processor.<Object>exceptionIllegalArgument(
          "Conflicting query parameters: usageCreditId/consumptionCreditId");
    }
    return execute(apiCall, request);
  }

  @GET
  @Path("/config/kafka")
  @javax.ws.rs.Produces({ "application/json" })
  public Response getKafkaConfig(@Context final HttpServletRequest request) {
    // GET and POST share /config/kafka; the request verb alone selects the handler and, in
    // execute, the lambda shape.
    final ApiGetCall apiCall = (token) -> processor.getKafkaConfig(token);
    return execute(apiCall, request);
  }

  @POST
  @Path("/config/kafka")
  @javax.ws.rs.Produces({ "application/json" })
  @Consumes({ "application/json", "text/plain" })
  public Response putKafkaConfig(@Context final HttpServletRequest request) {
    // The Kafka settings body is parsed by extractPayload, so malformed JSON is answered with 400
    // before the processor is called.
    final ApiPostCall apiCall = (payload, token) -> processor.putKafkaConfig(payload, token);
    return execute(apiCall, request);
  }

  // Marker type that lets execute accept both lambda shapes. It declares no method, so execute
  // must cast to the concrete interface chosen by the request verb.
  private interface ApiCall { }

  // Shape for GET routes. Only the token is passed, so any input must be captured by the lambda
  // from query parameters. It may throw any exception, and execute maps each one to a status.
  private interface ApiGetCall extends ApiCall {
    Object execute(AuthToken authToken) throws Exception;
  }

  // Shape for POST routes. It receives the body parsed by extractPayload together with the token,
  // and may throw like the GET shape.
  private interface ApiPostCall extends ApiCall {
    Object execute(final JsonNode payload, AuthToken authToken) throws Exception;
  }

}
