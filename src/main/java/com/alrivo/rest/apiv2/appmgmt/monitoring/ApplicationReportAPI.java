/*
 * Serves a GET endpoint that returns rolled-up monitoring time series for one application or
 * component as JSON. The handler resolves the caller from the request's token and splits the path
 * value into a namespace and a name. It then searches each entity type for a matching metadata
 * object and turns the start time, end time and rollup interval into a filter map. An application
 * gets one report entry per source and per target component, built by
 * createSourceOrTargetReportJSON; any other object is reported on its own. Both paths use
 * populateTimeSeriesData to merge per-metric series into rows, and failures map to 400, 401, 404
 * or 500 responses carrying a ResponseMessage.
 */
package com.alrivo.rest.apiv2.appmgmt.monitoring;

import com.alrivo.exception.InvalidTokenException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.rest.apiv2.ResponseMessage;
import com.alrivo.rest.apiv2.Utility;
import com.alrivo.runtime.Pair;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.MonitorReportUtility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/applications/monitoring")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({MediaType.APPLICATION_JSON, "text/csv"})
public class ApplicationReportAPI {

	// Obtained when the resource instance is created and used only to resolve the request token to
	// a user.
	private WASecurityManager securityManager = WASecurityManager.get();
	private static final Logger logger = LogManager.getLogger(ApplicationReportAPI.class);

	/**
	 * 
	 * @param appOrComponentName
	 *            Specify the namespace of the application/component and the
	 *            name of the application/component separated by a '.'
	 * @param startTime
	 *            Specify the start time of the window
	 * @param endTime
	 *            Specify the end time of the window
	 * @param rollupInterval
	 *            Can be 15m, 30m or 1h. If not specified defaults to 15m
	 */
	@GET
	@Path("/report/{apporcomponentname}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response getApplicationReport(@PathParam("apporcomponentname") String appOrComponentName,
			@QueryParam("starttime") String startTime, @QueryParam("endtime") String endTime,
			@QueryParam("rollupinterval") String rollupInterval, @Context HttpServletRequest request) {

		String responseData = "";
		try {
			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
			MetaInfo.User user = securityManager.getAuthenticatedUser(token);
			// A token that resolves to no user gets a 401 here, and an InvalidTokenException
			// thrown while resolving it is turned into a 401 by the catch at the end.
			if (user == null) {
				String errorMessage = "No valid User found for token: " + token;
				logger.error("Failure in processing the request " + request + " No valid User found for the supplied token");
				return Response.status(Response.Status.UNAUTHORIZED).entity(new ResponseMessage().message(errorMessage))
						.build();
			} else {
				logger.info("Request for Application Report received from user: {}", user.getFullName());
				MetaInfo.MetaObject applicationOrComponentMetaObject = null;
				String fullyQualifiedAppOrComponentName = appOrComponentName;
				String namespace = "";
				String name = "";
				// The dot is escaped because split takes a regex. For example, "ns.app" gives
				// ["ns","app"], while "ns.app.x" gives three parts and "ns." gives only ["ns"],
				// since trailing empty strings are dropped, so both are rejected with a 400 below.
				String[] appNameParts = fullyQualifiedAppOrComponentName.split("\\."); // special
																						// character
																						// hence
																						// requires
																						// regex

				if (appNameParts.length == 2) { // Fully qualified name as per
												// our convention is
												// namespace.appname

					namespace = appNameParts[0];
					name = appNameParts[1];

					// Each entity type is tried in enum declaration order, and the first match
					// wins, so a name that exists under several types resolves to the earliest
					// type.
					for (EntityType entityType : EntityType.values()) {
						applicationOrComponentMetaObject = MetadataRepository.getINSTANCE().getMetaObjectByName(entityType,
								namespace, name, null, token);
						if (applicationOrComponentMetaObject != null)
							break;
					}
					if (applicationOrComponentMetaObject != null) {
						Long startTimestamp = null, endTimestamp = null;
						// A missing or empty time leaves its timestamp null, which leads to the
						// 400 response further down.
						if (startTime != null && !startTime.isEmpty())
							startTimestamp = MonitorReportUtility.convertToTimestamp(startTime);
						if (endTime != null && !endTime.isEmpty())
							endTimestamp = MonitorReportUtility.convertToTimestamp(endTime);

						// Both bounds must be present; this method does not check that start comes
						// before end.
						if (startTimestamp != null && endTimestamp != null) {
							// 15 * 60 * 1000 = 900000 ms is used only when the query parameter is
							// absent; an empty string is not absent and still goes through
							// getRollupIntervalInMillis.
							Integer rollupIntervalInMillis = 15 * 60 * 1000; // default
																				// value
							if (rollupInterval != null) {
								rollupIntervalInMillis = MonitorReportUtility.getRollupIntervalInMillis(rollupInterval);
								// A null result is treated as an unrecognised interval, and the
								// request is rejected before any summary is fetched.
								if (rollupIntervalInMillis == null) {
									String errorMessage = "Invalid rollupInterval specified. Accepted values are 15m, 30m and 1h";
									return Response.status(Response.Status.BAD_REQUEST)
											.entity(new ResponseMessage().message(errorMessage)).build();
								}
							}
							// The same fields and filter are passed to every getEntitySummary call
							// in this request, so all components share one window and one
							// interval.
							String[] fields = { "time-series" };
							Map<String, Object> filter = new HashMap<>();
							filter.put("start-time", startTimestamp);
							filter.put("end-time", endTimestamp);
							filter.put("do-rollups", true);
							filter.put("rollupinterval", rollupIntervalInMillis);

							JSONObject applicationReportObject, componentReportObject;
							// The type is compared by enum name, ignoring case; only APPLICATION
							// objects are cast to Flow, and every other type takes the
							// single-component branch.
							if (applicationOrComponentMetaObject.getType().name()
									.equalsIgnoreCase(EntityType.APPLICATION.name())) {
								MetaInfo.Flow applicationFlow = (MetaInfo.Flow) applicationOrComponentMetaObject;
								Map<EntityType, LinkedHashSet<UUID>> applicationComponentsMap = applicationFlow
										.getObjects();

								applicationReportObject = new JSONObject();
								applicationReportObject.put("Application Name", fullyQualifiedAppOrComponentName);

								JSONArray sourcesReportArray, targetReportArray;
								// If the flow has no SOURCE entry, the "Sources Report" key is
								// left out rather than written as an empty array; the same holds
								// for targets.
								LinkedHashSet<UUID> sourceComponents = applicationComponentsMap.get(EntityType.SOURCE);
								if (sourceComponents != null) {
									Iterator<UUID> sourceComponentsIterator = sourceComponents.iterator();
									sourcesReportArray = new JSONArray();
									// Each pass calls next() once inside
									// createSourceOrTargetReportJSON, and that call is what moves
									// the loop forward.
									while (sourceComponentsIterator.hasNext()) {
										createSourceOrTargetReportJSON(sourceComponentsIterator, sourcesReportArray,
												fields, filter, "Source Name");
									}
									applicationReportObject.put("Sources Report", sourcesReportArray);
								}

								LinkedHashSet<UUID> targetComponents = applicationComponentsMap.get(EntityType.TARGET);
								if (targetComponents != null) {
									Iterator<UUID> targetComponentsIterator = targetComponents.iterator();
									targetReportArray = new JSONArray();
									while (targetComponentsIterator.hasNext()) {
										createSourceOrTargetReportJSON(targetComponentsIterator, targetReportArray,
												fields, filter, "Target Name");
									}
									applicationReportObject.put("Targets Report", targetReportArray);
								}
								responseData = applicationReportObject.toString();
							} else { // Component
								componentReportObject = new JSONObject();
								componentReportObject.put("Component Name", fullyQualifiedAppOrComponentName);

								// A component is summarised directly through its own UUID, with no
								// Flow lookup.
								Map<String, Object> sourceOrTargetSummary = MonitorReportUtility
										.getEntitySummary(applicationOrComponentMetaObject.getUuid(), fields, filter);
								JSONArray sourceOrTargetTimeSeriesData = new JSONArray();

								@SuppressWarnings("unchecked")
								Map<String, List<Pair<?, ?>>> timeSeriesDataMap = (HashMap<String, List<Pair<?, ?>>>) sourceOrTargetSummary
										.get("time-series-data");

								// When there is no data, a message string replaces the array, so
								// clients must handle either an array or a string under "Time
								// Series Data".
								if (timeSeriesDataMap != null && !timeSeriesDataMap.isEmpty()) {
									populateTimeSeriesData(sourceOrTargetTimeSeriesData, timeSeriesDataMap);
									componentReportObject.put("Time Series Data", sourceOrTargetTimeSeriesData);
								} else
									componentReportObject.put("Time Series Data",
											"No time-series data available for this request yet");
								responseData = componentReportObject.toString();
							}
							return Response.ok().entity(responseData).build();
						} else {
							String errorMessage = "Please ensure both start and end time are specified and are in the right format.";
							return Response.status(Response.Status.BAD_REQUEST)
									.entity(new ResponseMessage().message(errorMessage)).build();
						}
					} else {
						String errorMessage = "Specified application/component " + fullyQualifiedAppOrComponentName
								+ " is not found. Please check if specified application or component name is correct";
						logger.error("Failure in processing the request " + request + " " + errorMessage);
						return Response.status(Response.Status.NOT_FOUND)
								.entity(new ResponseMessage().message(errorMessage)).build();
					}
				} else {
					String errorMessage = "Specified application/component name " + fullyQualifiedAppOrComponentName
							+ " is not in the format namespace.apporcomponentname";
					logger.error("Failure in processing the request " + request + " " + errorMessage);
					return Response.status(Response.Status.BAD_REQUEST)
							.entity(new ResponseMessage().message(errorMessage)).build();
				}
			}
		} catch (InvalidTokenException e) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(new ResponseMessage().message(e.getMessage())).build();
		} catch (Exception e) {
			// Any other failure, including errors from the summary, conversion or JSON calls, is
			// logged with its stack trace and returned as a 500 with the exception message.
			logger.error("Failure in processing the request " + request, e);
			return Response.status(500).entity(new ResponseMessage().message(e.getMessage())).build();
		}
	}

	// Takes the next UUID from the caller's iterator, so the caller must check hasNext first. It
	// fetches that entity's summary, builds an object holding its full name and time series, and
	// appends that object to the given array.
	private void createSourceOrTargetReportJSON(Iterator<UUID> sourceOrTargetComponentIterator,
			JSONArray sourceOrTargetReportArray, String[] fields, Map<String, Object> filter, String sourceOrTargetKey)
			throws Exception {
		JSONObject sourceOrTargetReportObject;
		Map<String, Object> sourceOrTargetSummary = MonitorReportUtility
				.getEntitySummary(sourceOrTargetComponentIterator.next(), fields, filter);

		sourceOrTargetReportObject = new JSONObject();
		sourceOrTargetReportObject.put(sourceOrTargetKey, sourceOrTargetSummary.get("full-name"));

		JSONArray sourceOrTargetTimeSeriesData = new JSONArray();
		@SuppressWarnings("unchecked")
		Map<String, List<Pair<?, ?>>> timeSeriesDataMap = (HashMap<String, List<Pair<?, ?>>>) sourceOrTargetSummary
				.get("time-series-data");

		if (timeSeriesDataMap != null && !timeSeriesDataMap.isEmpty()) {
			populateTimeSeriesData(sourceOrTargetTimeSeriesData, timeSeriesDataMap);
			sourceOrTargetReportObject.put("Time Series Data", sourceOrTargetTimeSeriesData);
		} else
			sourceOrTargetReportObject.put("Time Series Data", "No time-series data available for this request yet");

		sourceOrTargetReportArray.put(sourceOrTargetReportObject);
	}

	// Merges each metric's list of (timestamp, value) pairs into rows by list position, so row i
	// holds one field per metric. For example, with two metric types whose lists hold 2 and 1
	// pairs, row 0 gets both fields and row 1 gets only the first type's field. The timestamp is
	// written only when a row is created, so later metrics are placed by position and assumed to
	// share the timestamps at the same index.
	private void populateTimeSeriesData(JSONArray sourceOrTargetTimeSeriesData,
			Map<String, List<Pair<?, ?>>> timeSeriesDataMap) throws Exception {
		for (Map.Entry<String, List<Pair<?, ?>>> typeAndValues : timeSeriesDataMap.entrySet()) {
			String type = typeAndValues.getKey();
			// The map key is looked up as a MonitorEvent.Type, so that type's renderer formats the
			// values.
			MonitorEvent.Type<?> eventType = MonitorEvent.Type.valueOf(type);
			List<Pair<?, ?>> pairValues = typeAndValues.getValue();
			Iterator<Pair<?, ?>> pairValuesIterator = pairValues.iterator();
			int index = 0; // For bookkeeping while adding to the list
			while (pairValuesIterator.hasNext()) {
				Pair<?, ?> pairValue = pairValuesIterator.next();
				JSONObject timeSeriesValue;
				// JSONArray.isNull is also true for an index past the end of the array, which is
				// how a new row is detected.
				if (sourceOrTargetTimeSeriesData.isNull(index)) { // Add new
																	// element
					timeSeriesValue = new JSONObject();
					// Timestamps are always formatted with LATEST_ACTIVITY's renderer, whatever
					// the metric type.
					timeSeriesValue.put("Timestamp", MonitorEvent.Type.LATEST_ACTIVITY.render(pairValue.first));
					if (pairValue.second != null)
						timeSeriesValue.put(type, eventType.render(pairValue.second));
					else
						timeSeriesValue.put(type, JSONObject.NULL);
				} else { // Get existing element from array
					timeSeriesValue = sourceOrTargetTimeSeriesData.getJSONObject(index);
					if (pairValue.second != null)
						timeSeriesValue.put(type, eventType.render(pairValue.second));
					else
						timeSeriesValue.put(type, JSONObject.NULL);
				}
				// Writing at an index equal to the array's length appends a row, while a smaller
				// index replaces the existing row with its updated object.
				sourceOrTargetTimeSeriesData.put(index, timeSeriesValue);
				index++;
			}
		}
	}
}
